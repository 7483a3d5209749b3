/*
 * Handles a drag that starts away from any bubble and strikes out the bubbles and arcs it crosses.
 * Each accepted move adds a point, then marks whatever bubble and arc the path intersects as
 * removing and records them in sets. Touch up or cancel deletes every marked arc and bubble, then
 * clear resets the flags, sets and path.
 */
package travel.ozon.mobile.view.start.segments;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.HashSet;
import java.util.Set;

import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.MathUtils;

class RemoveManager extends PathsManagerBase {
    private final Set<Bubble> mRemovingBubbles = new HashSet<>();
    private final Set<Arc> mRemovingArcs = new HashSet<>();

    private final Paint mPaint;
    private final PathRemove mPath;

    RemoveManager(SegmentsView segmentsView) {
        super(segmentsView);

        setVisibility(false);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(segmentsView.getResources().getColor(R.color.segments_remove_path));
        // Half opacity over the color set just above.
        mPaint.setAlpha(128);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(segmentsView.getResources().getDimensionPixelSize(R.dimen.segments_remove_path_width));

        mPath = new PathRemove(this);
    }


    boolean isEmpty() {
        return mPath.isEmpty();
    }

    @Override
    void onTouchDown(int posX, int posY, int pointerId) {
        final Bubble bubble = mBubblesManager.isBubbleTouched(posX, posY);
        // Touches that land on a bubble start no removal path.
        if (bubble != null)
            return;

        updateLastPos(posX, posY);

        mPath.touchDown(posX, posY, pointerId);
        mPath.setStart(new Point(posX, posY));

        mSegmentsView.stopFakes();

        redraw();
    }

    @Override
    void onMove(int posX, int posY, int pointerId) {
        if (mPath.getPointerId() != pointerId || MathUtils.distanceSquared(mLastPosX, mLastPosY, posX, posY) < mPathPrecisionDistance * mPathPrecisionDistance) {
            return;
        }

        mPath.addPoint(new Point(posX, posY));

        // At least one bubble always stays
        final Bubble bubble = mBubblesManager.intersects(mPath);
        // Because the set ignores duplicates, crossing the same bubble twice counts once; with
        // four bubbles at most three are marked.
        if (bubble != null && mRemovingBubbles.size() < mBubblesManager.getBubbles().size() - 1) {
            bubble.setRemoving(true);
            mRemovingBubbles.add(bubble);
        }

        // Arcs have no cap; each crossed arc is marked.
        final Arc arc = mArcsManager.intersects(mPath);
        if (arc != null) {
            arc.setRemoving(true);
            mRemovingArcs.add(arc);
        }

        redraw();

        updateLastPos(posX, posY);
    }

    @Override
    void onTouchUpOrCancel(int posX, int posY, int pointerId, boolean isCancel) {
        if (mPath.getPointerId() != pointerId) {
            return;
        }

        // isCancel is not checked, so a cancelled gesture also deletes what it marked; arcs go
        // first, then bubbles.
        mArcsManager.removeRemovingArcs();
        mBubblesManager.removeRemovingBubbles();

        // Runs after the deletions, resetting the flags on the remaining items and emptying both
        // sets.
        clear();
        mPath.touchUp();

        redraw();
    }

    void touchUp() {
        mPath.touchUp();
    }

    @Override
    void draw(Canvas canvas) {
        mPath.draw(canvas, mPaint);
    }

    @Override
    void clear() {
        mPath.clear();
        for (Bubble bubble : mBubblesManager.getBubbles())
            bubble.setRemoving(false);
        for (Arc arc : mArcsManager.getArcs())
            arc.setRemoving(false);
        mRemovingBubbles.clear();
        mRemovingArcs.clear();
    }
}
