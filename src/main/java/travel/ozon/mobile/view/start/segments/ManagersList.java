/*
 * Sends each gesture from the segments view to every manager in the list, in list order, skipping
 * managers that are not touchable or not visible. Each entry point first stores the event's
 * pointer index, pointer id and integer position in shared fields. It then passes these values to
 * the matching manager callback, and no manager can keep the others from receiving the event.
 */
package travel.ozon.mobile.view.start.segments;

import android.view.MotionEvent;

import java.util.ArrayList;

import travel.ozon.mobile.view.utils.TouchUtils;

public class ManagersList extends ArrayList<BaseManager> {

    private SegmentsView mSegmentsView;

    private int mPointerIndex;
    private int mPtointerId;
    private int mPosX;
    private int mPosY;

    ManagersList(SegmentsView segmentsView) {
        mSegmentsView = segmentsView;
    }

    /**
     * Position is read at the pointer index that TouchUtils gives and is truncated to whole
     * pixels, so 120.7 becomes 120. Every event overwrites these fields.
     */
    private void setParameters(MotionEvent event) {
        mPointerIndex = TouchUtils.getPointerIndex(event);
                mPtointerId = TouchUtils.getPointerId(event);
                mPosX = (int) event.getX(mPointerIndex);
                mPosY = (int) event.getY(mPointerIndex);
    }

    void onSingleTap(MotionEvent event) {
        setParameters(event);
        for (BaseManager baseManager : this) {
            if (baseManager.isToucheble() && baseManager.isVisible()) {
                baseManager.onSingleTap(mPosX, mPosY, mPtointerId);
            }
        }
    }

    void onTouchDown(MotionEvent event) {
        setParameters(event);
        for (BaseManager baseManager : this) {
            if (baseManager.isToucheble() && baseManager.isVisible()) {
                baseManager.onTouchDown(mPosX, mPosY, mPtointerId);
            }
        }
    }

    void onLongPress(MotionEvent event) {
        setParameters(event);
        for (BaseManager baseManager : this) {
            if (baseManager.isToucheble() && baseManager.isVisible()) {
                baseManager.onLongPress(mPosX, mPosY, mPtointerId);
            }
        }
    }

    void onMove(MotionEvent event) {
        setParameters(event);
        for (BaseManager segmentsManager : this) {
            if (segmentsManager.isToucheble() && segmentsManager.isVisible()) {
                segmentsManager.onMove(mPosX, mPosY, mPtointerId);
            }
        }
    }

    /**
     * isCancel passes through unchanged, which lets managers tell a cancelled gesture from a lift.
     */
    void onTouchUpOrCancel(MotionEvent event, boolean isCancel) {
        setParameters(event);
        for (BaseManager baseManager : this) {
            if (baseManager.isToucheble() && baseManager.isVisible()) {
                baseManager.onTouchUpOrCancel(mPosX, mPosY, mPtointerId, isCancel);
            }
        }
    }
}
