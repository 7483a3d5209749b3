/*
 * Base for helpers that draw onto a SegmentsView and receive its touch events, holding that view
 * plus touchable and visible flags that both start true. Subclasses override the empty draw and
 * touch hooks they need.
 */
package travel.ozon.mobile.view.start.segments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;

abstract class BaseManager {

    protected SegmentsView mSegmentsView;

    /**
     * Only stored and returned here; nothing in this class checks it before the touch hooks.
     */
    private boolean mToucheable = true;

    private boolean mVisible = true;

    BaseManager(SegmentsView segmentsView) {
        mSegmentsView = segmentsView;
    }

    void setToucheable(boolean toucheable) {
        mToucheable = toucheable;
    }

    boolean isToucheble() {
        return mToucheable;
    }

    boolean isVisible() {
        return mVisible;
    }

    void setVisibility(boolean visible) {
        mVisible = visible;
        // Invalidating the view makes the next draw pass reflect the new flag.
        redraw();
    }

    void redraw() {
        mSegmentsView.invalidate();
    }

    /**
     * While the visible flag is false, draw is skipped entirely.
     */
    void redraw(Canvas canvas) {
        if (mVisible)
            draw(canvas);
    }

    void draw(Canvas canvas) {
    }

    void onSingleTap(int posX, int posY, int pointerId) {
    }

    void onTouchDown(int posX, int posY, int pointerId) {
    }

    void onLongPress(int posX, int posY, int pointerId) {
    }

    void onMove(int posX, int posY, int pointerId) {
    }

    void onTouchUpOrCancel(int posX, int posY, int pointerId, boolean isCancel) {
    }

    void postUpdateAfterAnimationsEnded() {
    }

    void clear() {
    }

    Resources getResources() {
        return mSegmentsView.getResources();
    }

    Context getContext() {
        return mSegmentsView.getContext();
    }

    SegmentsView getSegmentsView() {
        return mSegmentsView;
    }
}
