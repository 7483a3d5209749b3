/*
 * Holds the vertical position of the bottom recycle bar and animates it between hidden (top equals
 * view height) and shown (top is height minus bar height). setBarShown cancels any running
 * animation, updates the flag, and runs a 200 ms 0→1 animation. Its listener moves mBarTop from
 * where it was toward the new target and requests a redraw each frame.
 */
package travel.ozon.mobile.view.start.segments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import travel.ozon.mobile.view.utils.UpdateListener;
import travel.ozon.mobile.view.utils.ValueAnimatorWithData;

public class RecycleBar extends VisualObject {
    private ValueAnimatorWithData mAnimator;

    private int mBarTop;
    private boolean mShown;

    private RecycleBarManager mRecycleBarManager;

    RecycleBar(RecycleBarManager recycleBarManager) {
        mRecycleBarManager = recycleBarManager;
        // mShown is still false here, so a new bar starts hidden just below the view's bottom
        // edge.
        mBarTop = getTargetBarTop();
    }

    void setBarShown(boolean shown) {
        // Cancelling first stops the old listener from writing mBarTop; the new listener starts
        // from the current, possibly half-moved, position.
        stopAnimator();

        mShown = shown;

        // The listener is created after mShown changes, so its offset is measured to the new
        // target.
        mAnimator = ValueAnimatorWithData.ofFloat(200L, new UpdatePositionListener(), 0f, 1f);
        mAnimator.start();
    }

    boolean isShown() {
        return mShown;
    }

    int getBarTop() {
        return mBarTop;
    }

    private int getTargetBarTop() {
        // Recomputed on every call, so a change in view height during the slide is followed.
        return mRecycleBarManager.getSegmentsView().getHeight() + (mShown ? -mRecycleBarManager.getBarHeight(): 0);
    }

    @Override
    boolean isAnimationStarted() {
        return mAnimator != null && mAnimator.isStarted();
    }

    private void stopAnimator() {
        if (mAnimator != null)
            mAnimator.cancel();
    }

    @Override
    void stopAnimators() {
        stopAnimator();
    }


    void draw(
            Canvas canvas,
            Paint paintBar,
            Paint paintCircle,
            Paint paintBin,
            Bitmap binBitmap) {
        final int mWidth = mRecycleBarManager.getSegmentsView().getWidth();
        final int mBarHeight = mRecycleBarManager.getBarHeight();

        // The bar spans the full width; the circle and bitmap are centered horizontally and
        // vertically within it.
        canvas.drawRect(0, mBarTop, mWidth, mBarTop + mBarHeight, paintBar);
        canvas.drawCircle(mWidth / 2, mBarTop + mBarHeight / 2, mRecycleBarManager.getBinRadius(), paintCircle);
        canvas.drawBitmap(
                binBitmap,
                (mWidth - mRecycleBarManager.getBinBitmapWidth()) / 2,
                mBarTop + mBarHeight / 2 - mRecycleBarManager.getBinBitmapHeight() / 2,
                paintBin);
    }


    private class UpdatePositionListener extends UpdateListener {
        /**
         * Fixed when the animation starts; for example, hiding from top 1700 in a 1920 px view
         * gives target 1920 and an offset of -220.
         */
        private final int mDy = mBarTop - getTargetBarTop();

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            final float dt = (Float) animation.getAnimatedValue();

            // dt 0 gives the start position and dt 1 the target; with the example above, dt 0.5
            // gives 1920 - 110 = 1810.
            mBarTop = getTargetBarTop() + (int) (mDy * (1f - dt));

            mRecycleBarManager.redraw();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Only a slide that ran to the end posts the follow-up update; one cancelled by a
            // newer setBarShown does not.
            if (!isCancelled()) {
                mRecycleBarManager.postUpdateAfterAnimationsEnded();
            }
        }
    }
}
