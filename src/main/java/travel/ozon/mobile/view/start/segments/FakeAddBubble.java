/*
 * A temporary "+" bubble for adding a route point: the manager creates it under the single
 * existing bubble and calls animate(), which slides it down, pulses its radius and fades its fill.
 * When that finishes, a spinning "+" appears, then an endless scale pulse; in parallel a "to"
 * caption grows above it. All the listeners write into the outer fields (mPos, mRadius,
 * mFillColor, the matrices), and draw() reads them on each redraw the manager triggers. Touch
 * calls only restart the fill-colour fade toward the pressed or normal colour, and stopAnimators()
 * cancels every running stage, including the delayed restart of the pulse.
 */
package travel.ozon.mobile.view.start.segments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.utils.PressedState;
import travel.ozon.mobile.view.utils.UpdateListener;
import travel.ozon.mobile.view.utils.ValueAnimatorWithData;

/**
 * Временный пузырек добавления точки маршрута, который показывается, пока задан только один пузырек.
 * После тапа на него показывается фрагмент выбора места.
 */
class FakeAddBubble extends VisualObject {

    /**
     * Supplies the radius, colours, paints and redraw() that every animation stage uses.
     */
    private final FakeAddBubbleManager mFakeAddBubbleManager;
    /**
     * The same Point object the manager keeps as its own position, so moving it here also moves
     * the manager's hit-test centre.
     */
    private final Point mPos;
    private final Point mPosTarget;
    /**
     * Offset of the "+" glyph from the bubble centre, filled in by the manager in the constructor.
     */
    private final Point mPosTextPlusRelative = new Point();

    private float mRadius;
    private int mFillColor;
    private float mTextToSize;
    /**
     * Stays false until the slide-in set ends without being cancelled, so the "+" is not drawn
     * during the slide.
     */
    private boolean mIsTextPlusVisible;

    private PressedState mPressedState = PressedState.Default;

    private Animator mAnimatorPositionAndRadius;
    private ValueAnimatorWithData mAnimatorFillColor;
    private ValueAnimatorWithData mAnimatorTextToSize;
    private ValueAnimatorWithData mAnimatorRotation;
    private ValueAnimatorWithData mInfiniteScaleChange;

    private final Matrix mRotationMatrix = new Matrix();
    /**
     * Not final, because UpdateRotationListener later points it at the rotation matrix.
     */
    private Matrix mScaleMatrix = new Matrix();

    /**
     * Created on the constructing thread, so delayed pulse restarts run on that thread's looper.
     */
    private Handler infiniteScaleAnimHandler;
    private Runnable infiniteScaleAnimRunnable;

    static final long TRANSLATE_DURATION = 500;

    FakeAddBubble(FakeAddBubbleManager fakeAddBubbleManager, Point pos, Point posTarget) {
        this.mFakeAddBubbleManager = fakeAddBubbleManager;
        this.mPos = pos;
        this.mPosTarget = posTarget;
        this.mRadius = mFakeAddBubbleManager.getRadius();
        mRotationMatrix.reset();
        mScaleMatrix.reset();
        mFillColor = mFakeAddBubbleManager.getFillStartColor();
        // Measures the "+" at the shared paint's current text size and writes the offset into
        // mPosTextPlusRelative.
        mFakeAddBubbleManager.updateBubbleTextRelativePos(mFakeAddBubbleManager.getPaintTextPlus().getTextSize(), mPosTextPlusRelative);
        infiniteScaleAnimHandler = new Handler();
    }

    @Override
    void touchDown(int posX, int posY, int pointerId) {
        super.touchDown(posX, posY, pointerId);
        mPressedState = PressedState.Pressed;
        animateFillColor();
    }

    @Override
    void touchUp() {
        super.touchUp();
        mPressedState = PressedState.Default;
        animateFillColor();
    }

    /**
     * Stops any running stage first, so repeated calls restart the whole entry sequence instead of
     * stacking animators.
     */
    void animate() {
        stopAnimators();

        final long duration = TRANSLATE_DURATION;

        // Цвет меняется от начального к конечному
        updateFillColorAnimator(duration, false);

        // Радиус уменьшается вдвое и возвращается к стандартному, позиция смещается от стартовой к целевой
        AnimatorSet animatorSet = new AnimatorSet();
        // The radius goes from its current value down to half the base radius and back. For
        // example, with a base radius of 40 it goes 40 → 20 → 40 while the position eases from
        // start to target.
        animatorSet.playTogether(
                ValueAnimatorWithData.ofFloat(duration, new UpdatePositionListener(), 0f, 1f)
                        .setInterpolator(new AccelerateInterpolator()).getAnimator(),
                ValueAnimatorWithData.ofFloat(duration, new UpdateRadiusListener(), mRadius, mFakeAddBubbleManager.getRadius() / 2, mFakeAddBubbleManager.getRadius()).getAnimator(),
                mAnimatorFillColor.getAnimator()
        );
        // When the whole set ends uncancelled, this starts the rotation stage.
        animatorSet.addListener(new UpdatePositionAndRadiusListener());

        mAnimatorPositionAndRadius = animatorSet;
        mAnimatorPositionAndRadius.start();
    }

    /**
     * Touch-driven fades redraw on their own, because no position animator runs to refresh the
     * view.
     */
    private void animateFillColor() {
        final long duration = 500;
        updateFillColorAnimator(duration, true);
        mAnimatorFillColor.start();
    }

    /**
     * The end colour follows mPressedState at the time of the call. A press fades toward the
     * pressed colour, and a release fades toward the end colour, not back to the start colour.
     */
    private void updateFillColorAnimator(long duration, boolean isRedrawAllowed) {
        stopFillColorAnimator();
        mAnimatorFillColor = ValueAnimatorWithData.ofFloat(duration, new UpdateFillColorListener(
                        mPressedState == PressedState.Pressed ? mFakeAddBubbleManager.getFillPressedColor() : mFakeAddBubbleManager.getFillEndColor(), isRedrawAllowed),
                0f, 1f
        );
    }

    @Override
    void stopAnimators() {
        if (mAnimatorPositionAndRadius != null) {
            mAnimatorPositionAndRadius.cancel();
        }
        if (mAnimatorTextToSize != null) {
            mAnimatorTextToSize.cancel();
        }
        if (mAnimatorRotation != null) {
            mAnimatorRotation.cancel();
        }
        if (mInfiniteScaleChange != null) {
            mInfiniteScaleChange.cancel();
        }
        // The pulse can be waiting in the handler between runs rather than running, so the pending
        // callback must be removed as well.
        infiniteScaleAnimHandler.removeCallbacks(infiniteScaleAnimRunnable);
        stopFillColorAnimator();
    }

    private void stopFillColorAnimator() {
        if (mAnimatorFillColor != null) {
            mAnimatorFillColor.cancel();
        }
    }

    @Override
    boolean isAnimationStarted() {
        // The endless scale pulse is not counted here, so after the rotation ends this reports
        // false even while the bubble keeps pulsing.
        return mAnimatorPositionAndRadius != null && mAnimatorPositionAndRadius.isStarted()
                || (mAnimatorTextToSize != null && mAnimatorTextToSize.isStarted())
                || (mAnimatorRotation != null && mAnimatorRotation.isStarted())
                || (mAnimatorFillColor != null && mAnimatorFillColor.isStarted());
    }

    void draw(Canvas canvas, Paint paintTextPlus, String textPlus, String textTo) {

        // The caption is skipped until the text-size animator has produced a non-zero size.
        if (mTextToSize != 0) {
            // Текст "до ..." над пузырьком
            canvas.drawText(textTo, 0, textTo.length(), mPos.x, mPos.y - mFakeAddBubbleManager.getRadius() - CommonUtils.dpToPx(mFakeAddBubbleManager.getContext(), 12), mFakeAddBubbleManager.getPaintTextTo(mTextToSize));
        }

        // Фон
        canvas.drawCircle(mPos.x, mPos.y, mRadius, mFakeAddBubbleManager.getPaintFill(mFillColor));

        // Текст "+", который крутится
        if (mIsTextPlusVisible) {
            // Saving and restoring around the concat keeps the rotation on the "+" only, not on
            // later drawing.
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.concat(mRotationMatrix);
            canvas.drawText(textPlus, 0, textPlus.length(), mPos.x + mPosTextPlusRelative.x, mPos.y + mPosTextPlusRelative.y, paintTextPlus);
            canvas.restore();
        }
    }

    /**
     * Grows the "to" caption from size 0 to the manager's target size. The animated value is an
     * Integer from ofInt.
     */
    private class UpdateTextSizeListener extends UpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mTextToSize = (int) animation.getAnimatedValue();
            mFakeAddBubbleManager.redraw();
        }

    }

    private class UpdatePositionListener extends UpdateListener {

        private final int mDx;
        private final int mDy;

        /**
         * The offset is taken once, when the set is built, so later frames interpolate from the
         * start position captured then.
         */
        UpdatePositionListener() {
            mDx = mPos.x - mPosTarget.x;
            mDy = mPos.y - mPosTarget.y;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float dt = (float) animation.getAnimatedValue();
            // Position equals target + offset × (1 − dt). For example, with a start y of 400 and a
            // target y of 700, mDy = −300, and dt = 0.5 gives 700 − 150 = 550.
            mPos.x = mPosTarget.x + (int) (mDx * (1 - dt));
            mPos.y = mPosTarget.y + (int) (mDy * (1 - dt));
            mFakeAddBubbleManager.redraw();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!isCancelled()) {
                // After an uncancelled slide, the caption grows over 100 ms.
                mAnimatorTextToSize = ValueAnimatorWithData.ofInt(100, new UpdateTextSizeListener(), 0, mFakeAddBubbleManager.getTextSizeTo());
                mAnimatorTextToSize.start();
            }
        }

    }

    private class UpdateRadiusListener extends UpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // No redraw here: the position listener in the same set redraws each frame.
            mRadius = (float) animation.getAnimatedValue();
        }

    }

    private class UpdatePositionAndRadiusListener extends UpdateListener {

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!isCancelled()) {
                mIsTextPlusVisible = true;
                // The "+" makes one full turn in 1000 ms, slowing toward the end.
                mAnimatorRotation = ValueAnimatorWithData.ofFloat(1000, new UpdateRotationListener(), 0f, 360f)
                        .setInterpolator(new DecelerateInterpolator());
                mAnimatorRotation.start();
            }
        }

    }

    private class UpdateRotationListener extends UpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float angle = (float) animation.getAnimatedValue();
            // Rotates about the bubble centre so the glyph spins in place.
            mRotationMatrix.setRotate(angle, mPos.x, mPos.y);
            mFakeAddBubbleManager.redraw();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // After this assignment both fields refer to one Matrix, so each setScale in
            // UpdateScaleListener replaces the rotation that draw() concatenates for the "+".
            mScaleMatrix = mRotationMatrix;
            // Устраиваем бесконечное увеличение-уменьшение пузырька
            mInfiniteScaleChange = ValueAnimatorWithData.ofFloat(500, 100, 1, 2, this, new UpdateScaleListener(), 1.0f, 1.2f);
            mInfiniteScaleChange.start();
        }

    }

    private class UpdateScaleListener extends UpdateListener {

        private int countTicks = 0;

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Float scaleRatio = (Float) animation.getAnimatedValue();
            // For example, a ratio of 1.2 with a base radius of 40 gives a drawn radius of 48.
            mRadius = scaleRatio * mFakeAddBubbleManager.getRadius();
            mScaleMatrix.setScale(scaleRatio, scaleRatio, mPos.x, mPos.y);
            mFakeAddBubbleManager.redraw();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (isCancelled()) {
                return;
            }
            // The pulse restarts at once after its first and second runs. After the third,
            // countTicks resets to 0 and the restart is posted 1500 ms later, so pulses come in
            // groups of three with a pause between.
            countTicks += 1;
            if (countTicks == 3) {
                infiniteScaleAnimRunnable = new Runnable() {
                    @Override
                    public void run() {
                        animation.start();
                    }
                };
                countTicks = 0;
                infiniteScaleAnimHandler.postDelayed(infiniteScaleAnimRunnable, 1500);
            } else {
                animation.start();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            super.onAnimationCancel(animation);
            // Removes a restart that is already posted, so a cancel during the pause is not
            // undone.
            infiniteScaleAnimHandler.removeCallbacks(infiniteScaleAnimRunnable);
        }
    }

    private class UpdateFillColorListener extends UpdateListener {

        /**
         * Captured from the current fill when the listener is built, so a fade that replaces a
         * running one continues from the colour on screen rather than jumping.
         */
        private final int mStartColor = mFillColor;
        private final int mEndColor;
        private final boolean mIsRedrawAllowed;

        UpdateFillColorListener(int endColor, boolean isRedrawAllowed) {
            this.mEndColor = endColor;
            this.mIsRedrawAllowed = isRedrawAllowed;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float delta = (float) animation.getAnimatedValue();
            mFillColor = CommonUtils.interpolateColor(mStartColor, mEndColor, delta);
            if (mIsRedrawAllowed) {
                mFakeAddBubbleManager.redraw();
            }
        }

    }

}
