/*
 * Draws one stroked circular arc around a point given relative to the view centre, and animates
 * the arc's sweep angle. ArcsManager creates and holds the arcs, supplies the paint chosen by each
 * arc's index, and redraws the view. prepareForAnimation builds the sweep animator, its update
 * listener writes mDeltaAngle each frame, and draw reads that value.
 */
package travel.ozon.mobile.view.start.splash_animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

import travel.ozon.mobile.view.utils.UpdateListener;
import travel.ozon.mobile.view.utils.ValueAnimatorWithData;

public class Arc
{
    private final int mIndex;
    /**
     * Square bounds of the circle the arc lies on, fixed at construction in view coordinates.
     */
    private final RectF mOvalRect = new RectF();
    private final Point mPos;
    private final ArcsManager mArcsManager;
    private float mStartAngle;
    /**
     * Sweep angle passed to drawArc, written on each frame by UpdateArcListener.
     */
    private float mDeltaAngle;
    private Animator mAnimator;


    Arc(ArcsManager arcsManager, Point pos, float radius, int index)
    {
        mArcsManager = arcsManager;
        mPos = new Point(pos);
        // pos is copied first because translateToViewCenter shifts the point in place. Example:
        // pos (10, 0), view centre (200, 300) and radius 50 give centre (210, 300) and bounds from
        // 160,250 to 260,350.
        mArcsManager.translateToViewCenter(mPos);
        mOvalRect.left = mPos.x - radius;
        mOvalRect.top = mPos.y - radius;
        mOvalRect.right = mPos.x + radius;
        mOvalRect.bottom = mPos.y + radius;
        mIndex = index;
    }


    void animate(long duration, float startAngle, float fromDeltaAngle, float toDeltaAngle, SplashAnimationView.AnimationEndListener animationEndListener)
    {
        prepareForAnimation(duration, startAngle, fromDeltaAngle, toDeltaAngle, true, animationEndListener)
                .start();
    }


    /**
     * Sets the start angle at once but only builds the sweep animator, which the caller must
     * start. With isRedrawAllowed false the sweep still updates, but this arc never invalidates
     * the view.
     */
    Animator prepareForAnimation(long duration, float startAngle, float fromDeltaAngle, float toDeltaAngle, boolean isRedrawAllowed, SplashAnimationView.AnimationEndListener animationEndListener)
    {
        mStartAngle = startAngle;
        mAnimator = ValueAnimatorWithData.ofFloat(duration, new UpdateArcListener(isRedrawAllowed, animationEndListener),
                new float[]{fromDeltaAngle, toDeltaAngle}).getAnimator();
        return mAnimator;
    }


    void stopAnimators()
    {
        if (mAnimator != null) mAnimator.cancel();
    }


    void draw(Canvas canvas)
    {
        canvas.drawArc(mOvalRect, mStartAngle, mDeltaAngle, false, mArcsManager.getArcPaint(mIndex));
    }


    private class UpdateArcListener extends UpdateListener
    {
        private final boolean mIsRedrawAllowed;
        private final SplashAnimationView.AnimationEndListener mAnimationEndListener;


        UpdateArcListener(boolean isRedrawAllowed, SplashAnimationView.AnimationEndListener animationEndListener)
        {
            mIsRedrawAllowed = isRedrawAllowed;
            mAnimationEndListener = animationEndListener;
        }


        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
            mDeltaAngle = (float) animation.getAnimatedValue();
            if (mIsRedrawAllowed) mArcsManager.redraw();
        }


        @Override
        public void onAnimationEnd(Animator animation)
        {
            // The end listener is optional and is skipped when the run was cancelled.
            if (mAnimationEndListener != null && !isCancelled()) mAnimationEndListener.onAnimationEnd();
        }
    }
}
