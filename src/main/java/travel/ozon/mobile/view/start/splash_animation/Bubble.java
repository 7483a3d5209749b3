/*
 * Draws one filled circle and animates its radius and position, taking target points relative to
 * the view centre. Appearance and disappearance run a radius animator and a position animator
 * together in one AnimatorSet and report when it ends. Translation and rotation only build
 * animators for the caller to combine and start. Every listener writes the shared mPos or mRadius,
 * draw reads them, and the redraw flag decides which listeners invalidate the view.
 * animateAppearance must run first, because it is what sets mPos.
 */
package travel.ozon.mobile.view.start.splash_animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.view.animation.AccelerateInterpolator;

import travel.ozon.mobile.view.utils.UpdateListener;
import travel.ozon.mobile.view.utils.ValueAnimatorWithData;

public class Bubble
{
    private final BubblesManager mBubblesManager;
    /**
     * Starts at the manager's first-look radius and is changed only by UpdateRadiusListener.
     */
    private float mRadius;
    private Point mPos;
    private Animator mAnimator;


    Bubble(BubblesManager bubblesManager)
    {
        mBubblesManager = bubblesManager;
        mRadius = bubblesManager.getBubbleFirstLookRadius();
    }


    void animateAppearance(long duration, Point fromPos, Point toPos, SplashAnimationView.AnimationEndListener animationEndListener)
    {
        mPos = new Point(fromPos);
        mBubblesManager.translateToViewCenter(mPos);

        // The radius passes through three values, for example 0, 20 dp and 16 dp with the
        // manager's sizes, so the bubble overshoots and then settles. This listener never redraws;
        // the position animator's redraws show each new radius.
        ValueAnimatorWithData radiusAnimator = ValueAnimatorWithData.ofFloat(duration, new UpdateRadiusListener(),
                new float[]{mRadius, mBubblesManager.getBubbleBounceRadius(), mBubblesManager.getBubbleRadius()});

        animateAppearanceDisappearanceStaff(duration, toPos, radiusAnimator, animationEndListener);
    }


    void animateDisappearance(long duration, Point toPos, SplashAnimationView.AnimationEndListener animationEndListener)
    {
        // Shrinks from the current radius to zero while the bubble moves to toPos.
        ValueAnimatorWithData radiusAnimator = ValueAnimatorWithData.ofFloat(duration, new UpdateRadiusListener(),
                new float[]{mRadius, 0});

        animateAppearanceDisappearanceStaff(duration, toPos, radiusAnimator, animationEndListener);
    }


    private void animateAppearanceDisappearanceStaff(long duration, Point toPos, ValueAnimatorWithData radiusAnimator,
                                                     SplashAnimationView.AnimationEndListener animationEndListener)
    {
        // Copied so that translating to view coordinates leaves the caller's point unchanged.
        toPos = new Point(toPos);
        mBubblesManager.translateToViewCenter(toPos);
        // The position listener captures the offset from mPos here, so mPos must already hold the
        // start point.
        ValueAnimatorWithData positionAnimator = getPositionAnimator(duration, toPos, true);

        AnimatorSet animatorSet = new AnimatorSet();
        mAnimator = animatorSet;
        animatorSet.playTogether(radiusAnimator.getAnimator(), positionAnimator.getAnimator());
        animatorSet.addListener(new UpdateBubbleListener(animationEndListener));
        animatorSet.start();
    }


    /**
     * Only builds the animator and stores it for stopAnimators; the caller starts it.
     */
    Animator prepareForTranslationAnimation(long duration, Point toPos, boolean isRedrawAllowed)
    {
        toPos = new Point(toPos);
        mBubblesManager.translateToViewCenter(toPos);

        ValueAnimatorWithData animatorWithData = getPositionAnimator(duration, toPos, isRedrawAllowed);
        mAnimator = animatorWithData.getAnimator();
        return mAnimator;
    }


    private ValueAnimatorWithData getPositionAnimator(long duration, Point toPos, boolean isRedrawAllowed)
    {
        ValueAnimatorWithData positionAnimator = ValueAnimatorWithData.ofFloat(duration, new UpdatePositionListener(toPos, isRedrawAllowed), new float[]{0, 1});
        positionAnimator.setInterpolator(new AccelerateInterpolator());
        return positionAnimator;
    }


    /**
     * Rotates about the view centre, starting from mPos as it is when this is called; angle is in
     * degrees.
     */
    ValueAnimatorWithData prepareForRotationAnimation(long duration, float angle, boolean isRedrawAllowed)
    {
        return ValueAnimatorWithData.ofFloat(duration, new UpdateRotationListener(isRedrawAllowed), new float[]{0, angle});
    }


    void stopAnimators()
    {
        if (mAnimator != null) mAnimator.cancel();
    }


    void draw(Canvas canvas)
    {
        canvas.drawCircle(mPos.x, mPos.y, mRadius, mBubblesManager.getPaintBubble());
    }


    private class UpdateRadiusListener extends UpdateListener
    {
        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
            mRadius = (float) animation.getAnimatedValue();
        }
    }


    private class UpdatePositionListener extends UpdateListener
    {
        private final Point mPosTarget;
        private final boolean mIsRedrawAllowed;
        /**
         * Offset from the target taken at build time; the animated fraction scales it from full
         * down to zero.
         */
        private final int mDx;
        private final int mDy;


        UpdatePositionListener(Point posTarget, boolean isRedrawAllowed)
        {
            mPosTarget = posTarget;
            mIsRedrawAllowed = isRedrawAllowed;

            mDx = mPos.x - mPosTarget.x;
            mDy = mPos.y - mPosTarget.y;
        }


        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
            float delta = (float) animation.getAnimatedValue();
            // Example: start (100, 50) and target (40, 20) give offsets 60 and 30. At fraction 0.5
            // the bubble is at (70, 35), and at 1 it is on the target. The int cast truncates, and
            // the accelerating interpolator makes the motion start slowly.
            mPos.x = mPosTarget.x + (int) (mDx * (1 - delta));
            mPos.y = mPosTarget.y + (int) (mDy * (1 - delta));
            if (mIsRedrawAllowed) mBubblesManager.redraw();
        }
    }


    private class UpdateRotationListener extends UpdateListener
    {
        private final boolean mIsRedrawAllowed;
        private final Point mPosInitial;
        private final Point mPosViewCenter;
        private final Matrix mMatrix = new Matrix();


        UpdateRotationListener(boolean isRedrawAllowed)
        {
            mIsRedrawAllowed = isRedrawAllowed;
            // Each frame rotates this fixed start point by the full current angle, so rounding
            // does not build up across frames.
            mPosInitial = new Point(mPos);
            mPosViewCenter = mBubblesManager.getPosViewCenter();
        }


        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
            float angle = (float) animation.getAnimatedValue();
            float[] points = new float[2];
            // Example: a start point r to the right of the centre, at angle 90, maps to r below
            // the centre, since screen y grows downward.
            mMatrix.setRotate((angle), mPosViewCenter.x, mPosViewCenter.y);
            points[0] = mPosInitial.x;
            points[1] = mPosInitial.y;
            mMatrix.mapPoints(points);
            mPos.x = (int) points[0];
            mPos.y = (int) points[1];

            if (mIsRedrawAllowed) mBubblesManager.redraw();
        }
    }


    private class UpdateBubbleListener extends UpdateListener
    {
        private final SplashAnimationView.AnimationEndListener mAnimationEndListener;


        UpdateBubbleListener(SplashAnimationView.AnimationEndListener animationEndListener)
        {
            mAnimationEndListener = animationEndListener;
        }


        @Override
        public void onAnimationEnd(Animator animation)
        {
            // There is no null check here, so appearance and disappearance need a non-null end
            // listener. A cancelled set does not report.
            if (!isCancelled()) mAnimationEndListener.onAnimationEnd();
        }
    }
}
