/*
 * Holds state shared by the drag managers: the bubble and arc managers, injected after
 * construction, and the last accepted touch position. It also keeps two dp thresholds converted
 * once to pixels; subclasses use mPathPrecisionDistance to drop move events that are too close
 * together.
 */
package travel.ozon.mobile.view.start.segments;

import travel.ozon.mobile.utils.CommonUtils;

abstract class PathsManagerBase extends BaseManager {
    protected BubblesManager mBubblesManager;
    protected ArcsManager mArcsManager;

    /**
     * Minimum spacing of 10 dp between recorded points; the 6 dp projection distance is only
     * exposed through its getter.
     */
    protected final int mPathPrecisionDistance;
    protected final int mPathPrecisionProjDistance;

    protected int mLastPosX;
    protected int mLastPosY;

    PathsManagerBase(SegmentsView segmentsView) {
        super(segmentsView);

        mPathPrecisionDistance = CommonUtils.dpToPx(segmentsView.getContext(), 10f);
        mPathPrecisionProjDistance = CommonUtils.dpToPx(segmentsView.getContext(), 6f);
    }

    int getPathPrecisionProjDistance() {
        return mPathPrecisionProjDistance;
    }

    void setBubblesManager(BubblesManager bubblesManager) {
        mBubblesManager = bubblesManager;
    }

    void setArcsManager(ArcsManager arcsManager) {
        mArcsManager = arcsManager;
    }

    protected void updateLastPos(int posX, int posY) {
        mLastPosX = posX;
        mLastPosY = posY;
    }
}
