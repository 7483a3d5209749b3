/*
 * A draggable circular bubble on the segments view that shows a location code or, while it has no
 * location, an animated pin with a hint text below it. The bubble manager supplies radii, text
 * sizes, paints and the view, and draw renders the bubble each frame from fields that animators
 * keep changing: radius, position, text size, hint offset and alpha, and offscreen pin bitmaps.
 * Radius and position animate toward target values. An empty bubble first pops its pin in, then
 * bounces it in a loop with pauses while it is the view's animation target. Touch handlers drag
 * the bubble with the finger, and SavedState keeps target position, location and hint state for
 * rebuilding.
 */
package travel.ozon.mobile.view.start.segments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.animation.AccelerateInterpolator;

import java.io.Serializable;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.common.Location;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.MathUtils;
import travel.ozon.mobile.view.common.AbortableRunnable;
import travel.ozon.mobile.view.utils.PressedState;
import travel.ozon.mobile.view.utils.UpdateListener;
import travel.ozon.mobile.view.utils.ValueAnimatorWithData;

public class Bubble extends VisualObject {

    /**
     * Peak of the pin bounce as a fraction of the free space above the pin; isTouchedWithGap also
     * multiplies the squared touch distance by it.
     */
    private static final float ENOUGTH_TO_DRAW_PERCENTAGE = 0.7f;

    private final BubblesManager mBubblesManager;
    private final Point mPos;
    /**
     * End point of position animations; onMove changes only mPos, so after a drag the two differ
     * until setTargetPos is called.
     */
    private final Point mPosTarget;
    /**
     * Kept as a float so the radius listeners can set it to the base radius times an animated
     * factor.
     */
    private float mRadius;

    private Arc mOutcomingArc;
    private Arc mIncomingArc;

    private PressedState mPressedState = PressedState.Default;

    /**
     * Offset from the bubble center to the finger at touch down, so a drag keeps the grab point
     * under the finger instead of snapping the center to it.
     */
    private int mPressPosXDelta;
    private int mPressPosYDelta;
    private boolean mDragging;

    private Location mLocation;
    private String mCode;

    /**
     * Offset of the code text from the center, refilled by the manager whenever the code or the
     * text size changes.
     */
    private Point mPosTextRelative = new Point();
    /**
     * Offset of the hint text below the center; null means draw shows no hint.
     */
    private Point mPosLocationSetHintTextRelative;
    private int mLocationSetHintTextAlpha;

    private float mTextSize;

    private int mTouchedSensitivity = 64;


    // Pin drawing resources
    private final Paint mPaintPin;
    private final Bitmap mPinBitmap;
    private final Matrix mPinMatrix;
    /**
     * Working pin bitmap at the current scale or bounce offset, drawn once the pin animation
     * counts as finished.
     */
    private final Canvas mPinCanvasCurrent;
    private final Bitmap mPinBitmapCurrent;
    /**
     * The working bitmap is this many times the pin size, so the pin still fits at the top of the
     * pop-in scale.
     */
    private final float mPinScaleMaxFactor;
    /**
     * Holds the pin during the pop-in scale animation; draw uses it until the pin animation is
     * marked finished, and it is cleared back to scale 0 when the pop-in ends.
     */
    private final Canvas mPinCanvasInitial;
    private final Bitmap mPinBitmapInitial;
    private final Bitmap mPinBitmapDefault;

    private Animator mPinAnimator;
    private Animator mPinAnimatorInitial;

    private ValueAnimatorWithData mRadiusAnimator;
    private ValueAnimatorWithData mLocationSetHintAnimator;
    private ValueAnimatorWithData mPositionAnimator;

    /**
     * Set when updatePinBeating schedules beating, so beating is scheduled once until
     * stopPinBeating clears it.
     */
    private boolean mIsPinAnimationStarted;
    private PinsBeatingDelayRunnable mPinsBeatingDelayRunnable;
    private UpdatePinsBeatingRunnable mUpdatePinsBeatingRunnable;

    private boolean mIsPinAnimationFinished;

    /**
     * Tap area around the hint text, filled by draw once the hint is fully opaque and zeroed
     * otherwise.
     */
    private Rect textQuestionPosition;

    Bubble(BubblesManager bubblesManager, Point pos, boolean isFirstLookRadius) {
        mBubblesManager = bubblesManager;

        mPos = pos;
        mPosTarget = new Point(pos);

        mRadius = isFirstLookRadius ?
                bubblesManager.getBubbleFirstLookRadius() :
                bubblesManager.getBubbleRadius();

        // The text starts scaled by the same ratio as the first-look radius, so the initial radius
        // animation can grow both together.
        mTextSize = isFirstLookRadius ?
                bubblesManager.getBubbleFirstLookRadius() / bubblesManager.getBubbleRadius() * mBubblesManager.getTextSizeDefault() :
                mBubblesManager.getTextSizeDefault();

        textQuestionPosition = new Rect();

        // Gives the bubble the "?" code and its text offset; the location constructor replaces
        // this right after.
        setLocation(null);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoded as mutable so the pin's pixels can be changed after decoding.
        options.inMutable = true;

        mPaintPin = new Paint();
        mPaintPin.setFilterBitmap(true);

        mPinBitmap = BitmapFactory.decodeResource(mBubblesManager.getResources(), R.drawable.pin, options);
        CommonUtils.colorizeBitmap(mPinBitmap, mBubblesManager.getResources().getColor(R.color.main_second_bg));

        mPinScaleMaxFactor = 1.2f;
        mPinMatrix = new Matrix();

        // The offscreen pin bitmaps share this size, so updatePinScaleStaff and
        // updatePinPositionStaff can use the working canvas dimensions for any of them.
        mPinBitmapCurrent = Bitmap.createBitmap((int) (mPinBitmap.getWidth() * mPinScaleMaxFactor),
                (int) (mPinBitmap.getHeight() * mPinScaleMaxFactor),
                Bitmap.Config.ARGB_8888);
        mPinCanvasCurrent = new Canvas(mPinBitmapCurrent);
        updateScalePin(1);

        mPinBitmapInitial = Bitmap.createBitmap(mPinBitmapCurrent.getWidth(),
                mPinBitmapCurrent.getHeight(), Bitmap.Config.ARGB_8888);
        mPinCanvasInitial = new Canvas(mPinBitmapInitial);

        mPinBitmapDefault = Bitmap.createBitmap(mPinBitmapCurrent.getWidth(),
                mPinBitmapCurrent.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas pinCanvasDefault = new Canvas(mPinBitmapDefault);
        // The default bitmap is drawn once at scale 1 and not changed afterwards.
        updatePinScaleStaff(1, mPinBitmapDefault, pinCanvasDefault);
    }

    Bubble(BubblesManager bubblesManager, Point pos, Location location) {
        this(bubblesManager, pos, false);
        setLocation(location);
    }

    /**
     * Redraws the pin into the given bitmap, aligned to its bottom center and scaled about that
     * point, so the pin grows from its tip. For a 50x100 pin in a 60x120 bitmap, it is moved by
     * (5, 20) and scaled about (30, 120); at scale 1.2 it fills the bitmap, and at 0 nothing is
     * visible.
     */
    private void updatePinScaleStaff(float scale, Bitmap bitmapStaff, Canvas canvasStaff) {
        bitmapStaff.eraseColor(Color.TRANSPARENT);
        mPinMatrix.reset();
        mPinMatrix.postTranslate((mPinCanvasCurrent.getWidth() - mPinBitmap.getWidth()) / 2, mPinBitmapCurrent.getHeight() - mPinBitmap.getHeight());
        mPinMatrix.postScale(scale, scale, mPinCanvasCurrent.getWidth() / 2, mPinCanvasCurrent.getHeight());
        canvasStaff.drawBitmap(mPinBitmap, mPinMatrix, mPaintPin);
    }

    /**
     * Draws the pin unscaled and lifted by fraction t of the free space above it. With 20 px of
     * free space, t = 0 leaves it at the bottom and t = 0.7 leaves a 6 px offset, a 14 px rise.
     */
    private void updatePinPositionStaff(float t, Bitmap bitmapStaff, Canvas canvasStaff) {
        bitmapStaff.eraseColor(Color.TRANSPARENT);
        final int dy = mPinBitmapCurrent.getHeight() - mPinBitmap.getHeight();
        mPinMatrix.setTranslate((mPinCanvasCurrent.getWidth() - mPinBitmap.getWidth()) / 2, dy - dy * t);
        canvasStaff.drawBitmap(mPinBitmap, mPinMatrix, mPaintPin);
    }

    private void updateScalePin(float scale) {
        updatePinScaleStaff(scale, mPinBitmapCurrent, mPinCanvasCurrent);
    }

    private void updatePositionPin(float t) {
        updatePinPositionStaff(t, mPinBitmapCurrent, mPinCanvasCurrent);
    }

    Paint getPaintPin() {
        return mPaintPin;
    }

    Bitmap getPinBitmap() {
        return mPinBitmapCurrent;
    }

    Bitmap getPinBitmapInitial() {
        return mPinBitmapInitial;
    }

    /**
     * Pops the pin from scale 0 up to 1.2 and back to 1 over 300 ms, unless a pop-in is already
     * running; the end listener then posts updatePinBeating.
     */
    void suggestAnimatePinInitial() {
        if (!isPinAnimationInitialStarted()) {

            mPinAnimatorInitial = ValueAnimatorWithData.ofFloat(300,
                    new InitialUpdatePinListener(), 0, mPinScaleMaxFactor, 1).getAnimator();

            mPinAnimatorInitial.start();
        }
    }

    /**
     * Only the bubble that the segments view marks as its animation target beats; any other bubble
     * stops beating and resets its pin, text size and hint animation.
     */
    public void updatePinBeating() {
        setIsPinAnimationFinished(getLocation() != null);

        updatePinScaleStaff(0, mPinBitmapInitial, mPinCanvasInitial);

        if (mBubblesManager.getSegmentsView().mVisualObjectForAnimate != this) {
            stopPinBeating();
            setDefaultPinSize();
            setDefaultTextSize();

            stopLocationSetHintAnimator();

        }
        else {
            // The flag stops repeated calls from scheduling a second beat loop.
            if (!mIsPinAnimationStarted) {
                mIsPinAnimationStarted = true;

                // Waits 4 s before the first bounce when no pin or text-size animation is running
                // in the view and this is not the first app launch; otherwise it bounces at once.
                if (isNeedPinBeatingDelay()) {
                    mPinsBeatingDelayRunnable = new PinsBeatingDelayRunnable();
                    mBubblesManager.getSegmentsView()
                            .postDelayed(mPinsBeatingDelayRunnable, 4000);
                }
                else {
                    animatePins();
                }
            }
        }
    }

    private void setAllIsPinAnimationFinished() {
        for (Bubble b : mBubblesManager.getBubbles()) {
            b.setIsPinAnimationFinished(true);
        }
        setIsPinAnimationFinished(true);
        updatePinScaleStaff(0, mPinBitmapInitial, mPinCanvasInitial);
    }

    /**
     * One beat is two bounces up to 0.7 and back over 1.2 s, followed by a 4 s pause;
     * UpdatePinTimeListener restarts the set to loop it.
     */
    private void animatePins() {
        final AnimatorSet set = new AnimatorSet();
        set.playSequentially(
                ValueAnimatorWithData.ofFloat(1200, new UpdatePinPositionListener(), 0, ENOUGTH_TO_DRAW_PERCENTAGE, 0, ENOUGTH_TO_DRAW_PERCENTAGE, 0).getAnimator(),
                ValueAnimatorWithData.waitAnimator(4000).getAnimator());

        set.addListener(new UpdatePinTimeListener(this));

        mPinAnimator = set;
        mPinAnimator.start();
    }

    private void stopBeatAnimators() {
        stopPinBeating();
        setDefaultPinSize();
        setDefaultTextSize();
        stopLocationSetHintAnimator();
    }

    boolean isPinAnimationInitialStarted() {
        return mPinAnimatorInitial != null && mPinAnimatorInitial.isStarted();
    }

    boolean isPinAnimationStarted() {
        return mPinAnimator != null && mPinAnimator.isStarted();
    }

    /**
     * A delay is needed only when the view has no pin or text-size animation running and the app
     * is not on its first launch.
     */
    boolean isNeedPinBeatingDelay() {
        return !mBubblesManager.getSegmentsView().iPinsOrTextSizeAnimationStarted() && !App.getInstance().isFirstAppLaunch();
    }

    /**
     * Cancels both pin animators and removes and aborts any posted beat runnables, so no stale
     * callback restarts the beat; it does nothing unless beating was started.
     */
    void stopPinBeating() {
        if (mIsPinAnimationStarted) {
            mIsPinAnimationStarted = false;

            if (mPinAnimatorInitial != null) {
                mPinAnimatorInitial.cancel();
            }

            if (mPinAnimator != null) {
                mPinAnimator.cancel();
            }

            if (mUpdatePinsBeatingRunnable != null) {
                mBubblesManager.getSegmentsView()
                        .removeCallbacks(mUpdatePinsBeatingRunnable);
                mUpdatePinsBeatingRunnable.abort();
                mUpdatePinsBeatingRunnable = null;
            }
            if (mPinsBeatingDelayRunnable != null) {
                mBubblesManager.getSegmentsView()
                        .removeCallbacks(mPinsBeatingDelayRunnable);
                mPinsBeatingDelayRunnable.abort();
                mPinsBeatingDelayRunnable = null;
            }
        }
    }

    void setDefaultPinSize() {
        updateScalePin(1);
        redraw();
    }

    void setIncomingArc(Arc arc) {
        mIncomingArc = arc;
    }

    Arc getIncomingArc() {
        return mIncomingArc;
    }

    void setOutcomingArc(Arc arc) {
        mOutcomingArc = arc;
    }

    Arc getOutcomingArc() {
        return mOutcomingArc;
    }

    Point getPos() {
        return mPos;
    }

    Rect getTextQuestionPosition() {
        return textQuestionPosition;
    }

    void setTargetPos(int x, int y) {
        mPosTarget.x = x;
        mPosTarget.y = y;
    }

    Point getTargetPos() {
        return mPosTarget;
    }

    /**
     * A null location shows "?" and the pin, and the text offset is recomputed for the new code.
     */
    void setLocation(Location location) {
        mLocation = location;
        mCode = location == null ? "?" : location.getCode();
        updateTextRelativePos();
    }

    void setDefaultTextSize() {
        this.mTextSize = mBubblesManager.getTextSizeDefault();
        updateTextRelativePos();
        redraw();
    }

    private void updateTextRelativePos() {
        mBubblesManager.updateBubbleTextRelativePos(mCode, mTextSize, mPosTextRelative);
        redraw();
    }

    public Location getLocation() {
        return mLocation;
    }


    @Override
    boolean isAnimationStarted() {
        return (mRadiusAnimator != null && mRadiusAnimator.isStarted())
                || (mPositionAnimator != null && mPositionAnimator.isStarted());
    }

    void animate() {
        animateRadius();
        animatePosition();
    }

    /**
     * Pressed bubbles target the normal radius plus the manager's touched delta.
     */
    void animateRadius() {
        int radius = mBubblesManager.getBubbleRadius();
        if (mPressedState == PressedState.Pressed) {
            radius += mBubblesManager.getBubbleTouchedRadiusDelta();
        }
        animateRadius(radius);
    }

    private void animateRadius(int radiusTo) {
        // A running animation toward the same radius is left alone, so repeated calls do not
        // restart it.
        if (mRadiusAnimator == null || !mRadiusAnimator.isStartedWithData(radiusTo)) {
            stopRadiusAnimator();

            if (mRadius != radiusTo) {
                // The animation counts as initial only when the radius still equals the first-look
                // radius.
                final boolean isInitialAnimation = (mRadius == mBubblesManager.getBubbleFirstLookRadius());
                final float radiusFrom = mRadius / mBubblesManager.getBubbleRadius(); // Update mRadius = getBubbleRadius * factor
                // Factors are relative to the base radius, so the listeners multiply back. A
                // first-look radius of 30 with a base of 60 animates the factor from 0.5 to 1.0.
                final float factorRadiusTo = (float) radiusTo / mBubblesManager.getBubbleRadius();

                // An initial animation with a location also scales the text, and without one it
                // triggers the pin pop-in and hint at the end.
                if (isInitialAnimation) {
                    mRadiusAnimator = ValueAnimatorWithData.ofFloat(300, radiusTo,
                            mLocation == null ?
                                    new InitialUpdateRadiusListenerWithoutLocation() :
                                    new InitialUpdateRadiusListenerWithLocation(),
                            radiusFrom, factorRadiusTo);
                }
                else {
                    mRadiusAnimator = ValueAnimatorWithData.ofFloat(300, radiusTo,
                            new UpdateRadiusListener(), radiusFrom, factorRadiusTo);
                }

                mRadiusAnimator.start();
            }
        }
    }

    void setIsPinAnimationFinished(boolean isPinAnimationFinished) {
        this.mIsPinAnimationFinished = true;
    }

    /**
     * The hint slides in only for a bubble without a location when it is the manager's sole
     * bubble.
     */
    public void updateHintLocation() {

        if (this.mLocation == null && this.mBubblesManager.getBubbleCount() == 1) {

            mLocationSetHintAnimator = ValueAnimatorWithData.ofFloat(500,
                     new LocationSetHintListener(), 0, 1);
            mLocationSetHintAnimator.start();

        }
    }

    void removeLocationSetHint() {
        stopLocationSetHintAnimator();
        mPosLocationSetHintTextRelative = null;
        redraw();
    }

    /**
     * Like the radius, a running animation to the same target point is kept; the target is copied
     * so later setTargetPos calls do not change the stored data.
     */
    private void animatePosition() {
        if (mPositionAnimator == null || !mPositionAnimator.isStartedWithData(mPosTarget)) {
            stopPositionAnimator();

            if (mPos.x != mPosTarget.x || mPos.y != mPosTarget.y) {

                mPositionAnimator = ValueAnimatorWithData.ofFloat(500, new Point(mPosTarget),
                        new UpdatePositionListener(), 0, 1);
                mPositionAnimator.setInterpolator(new AccelerateInterpolator());
                mPositionAnimator.start();
            }
        }
    }

    @Override
    void stopAnimators() {
        stopRadiusAnimator();
        stopPositionAnimator();
        stopLocationSetHintAnimator();
    }

    private void stopRadiusAnimator() {
        if (mRadiusAnimator != null) {
            mRadiusAnimator.cancel();
        }
    }

    private void stopPositionAnimator() {
        if (mPositionAnimator != null) {
            mPositionAnimator.cancel();
        }
    }

    void stopLocationSetHintAnimator() {
        if (mLocationSetHintAnimator != null) {
            mLocationSetHintAnimator.cancel();
        }
    }

    /**
     * While dragging, only the ticker view is invalidated; otherwise the manager redraws.
     */
    private void redraw() {
        if (mDragging) {
            mBubblesManager.getSegmentsView().invalidateTickerView();
        }
        else {
            mBubblesManager.redraw();
        }
    }

    @Override
    void touchDown(int x, int y, int pointerId) {
        super.touchDown(x, y, pointerId);
        // Stops any position animation so its updates don't override the finger position.
        stopPositionAnimator();

        mDragging = true;
        mPressedState = PressedState.Pressed;

        // For a bubble at (100, 100) touched at (110, 95), the delta is (10, -5); a move to (200,
        // 200) then places the center at (190, 205).
        mPressPosXDelta = x - mPos.x;
        mPressPosYDelta = y - mPos.y;

        // Grows the radius by the touched delta, since the state is now Pressed.
        animateRadius();
    }

    void onMove(int x, int y) {
        mPos.x = x - mPressPosXDelta;
        mPos.y = y - mPressPosYDelta;

        redraw();
    }

    @Override
    void touchUp() {
        // The dragging flag stays set here; resetDragging clears it.
        super.touchUp();
        mPressedState = PressedState.Default;
    }

    boolean isPressed() {
        return mPressedState == PressedState.Pressed;
    }

    /**
     * Loose hit test with a 24 dp margin: the squared distance is scaled by 0.7 before comparing
     * with the squared enlarged radius, so points a bit farther out still count.
     */
    boolean isTouchedWithGap(int x, int y) {
        return MathUtils.distanceSquared(mPos.x, mPos.y, x, y) * ENOUGTH_TO_DRAW_PERCENTAGE
                <= MathUtils.sqr(mRadius + CommonUtils.dpToPx(mBubblesManager.getContext(), 24));
    }

    public int getTouchedSensitivity() {
        return mTouchedSensitivity;
    }

    public void setTouchedSensitivity(int touchedSensitivity) {
        mTouchedSensitivity = touchedSensitivity;
    }

    /**
     * Strict hit test: the point must lie inside the current radius.
     */
    boolean isTouched(int x, int y) {
        return Math.pow(x - mPos.x, 2) + Math.pow(y - mPos.y, 2) < Math.pow(mRadius, 2);
    }

    boolean isDragging() {
        return mDragging;
    }

    void resetDragging() {
        mDragging = false;
    }

    void draw(Canvas canvas, Paint paintBubble, Paint paintBubbleRemoving) {
        // The hint is drawn centered on the bubble at its animated offset below the center.
        if (mPosLocationSetHintTextRelative != null) {

            canvas.drawText(mBubblesManager.getLocationSetHintText(), 0, mBubblesManager.getLocationSetHintText().length(),
                    mPos.x,
                    mPos.y + mPosLocationSetHintTextRelative.y,
                    mBubblesManager.getLocationSetHintPaint(mLocationSetHintTextAlpha));

            // The tap area is an estimate: the text width is taken as character count times text
            // size, padded by 10 px on the sides, 20 px above and 10 px below.
            if (mLocationSetHintTextAlpha == 255) {
                int textSize = (int) (mBubblesManager.getLocationSetHintPaint(mLocationSetHintTextAlpha))
                        .getTextSize();
                textQuestionPosition.set(
                        mPos.x - (mBubblesManager.getLocationSetHintText().length() * textSize) / 2 - 10,
                        (mPos.y + mPosLocationSetHintTextRelative.y) - textSize / 2 - 20,
                        mPos.x + (mBubblesManager.getLocationSetHintText().length() * textSize) / 2 + 10,
                        (mPos.y + mPosLocationSetHintTextRelative.y) + textSize / 2 + 10
                );
            }
            else {
                textQuestionPosition.set(0, 0, 0, 0);
            }
        }
        // Bubbles marked as removing use the alternate paint.
        canvas.drawCircle(mPos.x, mPos.y, mRadius, !isRemoving() ? paintBubble : paintBubbleRemoving);
        if (mLocation == null) {
            // Until the pin animation is marked finished, the pop-in bitmap is shown instead of
            // the working one.
            final Bitmap bitmap = mIsPinAnimationFinished ? getPinBitmap() : getPinBitmapInitial();
            // Lifts the pin 4 dp above center.
            final int pinPosYAddition = CommonUtils.dpToPx(mBubblesManager.getContext(), 4);
            // Draw the pin only when it fits inside the bubble
            if (MathUtils.sqr(bitmap.getWidth() / 2) + MathUtils.sqr(bitmap.getHeight() / 2 + pinPosYAddition) < MathUtils.sqr(mRadius)) {
                canvas.drawBitmap(bitmap,
                        mPos.x - bitmap.getWidth() / 2,
                        mPos.y - bitmap.getHeight() / 2 - pinPosYAddition,
                        getPaintPin());
            }
        }
        else {
            // The code is drawn at the offset the manager computed for the current text size.
            canvas.drawText(mCode, 0, mCode.length(), mPos.x + mPosTextRelative.x, mPos.y + mPosTextRelative.y,
                    mBubblesManager.getBubbleTextPaint(mTextSize));
        }
    }

    @Override
    public String toString() {
        // Finds this bubble's index in the manager's list; if absent, the index equals the list
        // size.
        int i = 0;
        while (i < mBubblesManager.getBubbles().size() && mBubblesManager.getBubbles().get(i) != this) {
            i++;
        }

        return (mLocation != null ? mLocation.getName() : "?") + " (" + i + ")";
    }

    /**
     * Serializable snapshot of a bubble, turned back into a full Bubble by restore.
     */
    static class SavedState implements Serializable {
        private final int posX;
        private final int posY;
        private final Location location;
        /**
         * MIN_VALUE marks that no hint offset was saved.
         */
        private int hintTextRelativePosX = Integer.MIN_VALUE;
        private int hintTextRelativePosY = Integer.MIN_VALUE;
        private final int mLocationSetHintTextAlpha;

        SavedState(Bubble bubble) {
            // The target position is saved, not the current one, so a bubble restored
            // mid-animation appears where it was heading.
            this.posX = bubble.mPosTarget.x;
            this.posY = bubble.mPosTarget.y;
            this.location = bubble.mLocation;
            if (bubble.mPosLocationSetHintTextRelative != null) {
                this.hintTextRelativePosX = bubble.mPosLocationSetHintTextRelative.x;
                this.hintTextRelativePosY = bubble.mPosLocationSetHintTextRelative.y;
            }
            this.mLocationSetHintTextAlpha = bubble.mLocationSetHintTextAlpha;
        }

        Bubble restore(BubblesManager bubblesManager) {
            // The location constructor gives the normal radius, so no first-look animation runs
            // after restore.
            Bubble bubble = new Bubble(bubblesManager, new Point(this.posX, this.posY), this.location);
            if (this.hintTextRelativePosX != Integer.MIN_VALUE && this.hintTextRelativePosY != Integer.MIN_VALUE) {
                bubble.mPosLocationSetHintTextRelative =
                        new Point(
                                this.hintTextRelativePosX,
                                this.hintTextRelativePosY
                        );
            }
            bubble.mLocationSetHintTextAlpha = mLocationSetHintTextAlpha;
            return bubble;
        }
    }

    private class UpdatePositionListener extends UpdateListener {
        /**
         * The offset from the target is captured when the listener is built, at the start of
         * animatePosition. From (100, 50) toward (40, 50), mDx is 60, and at t = 0.5 x becomes 40
         * + 30 = 70.
         */
        private final int mDx = mPos.x - mPosTarget.x;
        private final int mDy = mPos.y - mPosTarget.y;

        @Override
        public void onAnimationUpdate(ValueAnimator ofValue) {
            float t = (Float) ofValue.getAnimatedValue();
            mPos.x = mPosTarget.x + (int) (mDx * (1 - t));
            mPos.y = mPosTarget.y + (int) (mDy * (1 - t));
            redraw();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Only an animation that is not cancelled tells the manager that animations have
            // ended.
            if (!isCancelled()) {
                mBubblesManager.postUpdateAfterAnimationsEnded();
            }
        }
    }

    private class UpdateRadiusListener extends UpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator ofValue) {
            // The animated value is a factor of the base radius, not a pixel radius.
            mRadius = mBubblesManager.getBubbleRadius() * (Float) ofValue.getAnimatedValue();
            redraw();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!isCancelled()) {
                mBubblesManager.postUpdateAfterAnimationsEnded();
            }
        }
    }

    private class InitialUpdateRadiusListenerWithLocation extends UpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator ofValue) {
            mRadius = mBubblesManager.getBubbleRadius() * (Float) ofValue.getAnimatedValue();
            // Text grows by the same factor, and its offset is recomputed so it stays centered.
            mTextSize = mBubblesManager.getTextSizeDefault() * (Float) ofValue.getAnimatedValue();
            updateTextRelativePos();
            redraw();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!isCancelled()) {
                mBubblesManager.postUpdateAfterAnimationsEnded();
            }
        }
    }

    private class InitialUpdateRadiusListenerWithoutLocation extends UpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator ofValue) {
            mRadius = mBubblesManager.getBubbleRadius() * (Float) ofValue.getAnimatedValue();
            redraw();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // After an initial grow with no location, the pin pops in and, for a sole bubble, the
            // hint slides in.
            if (!isCancelled()) {
                mBubblesManager.postUpdateAfterAnimationsEnded();
                suggestAnimatePinInitial();
                updateHintLocation();
            }
        }
    }

    private class LocationSetHintListener extends UpdateListener {
        private final int mInitialPosY;

        LocationSetHintListener() {
            // Building the listener places the hint one base radius below the center.
            mPosLocationSetHintTextRelative = new Point(0, mBubblesManager.getBubbleRadius());
            mInitialPosY = mPosLocationSetHintTextRelative.y;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator ofValue) {
            float t = (Float) ofValue.getAnimatedValue();
            // Over the animation, the hint moves down by 36 dp while its alpha goes from 0 to 255.
            mPosLocationSetHintTextRelative.y = mInitialPosY + (int) (t * CommonUtils.dpToPx(mBubblesManager.getContext(), 36));
            mLocationSetHintTextAlpha = (int) (t * 255);
            redraw();
        }
    }

    private class InitialUpdatePinListener extends UpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator ofValue) {
            final float t = (Float) ofValue.getAnimatedValue();
            updatePinScaleStaff(t, mPinBitmapInitial, mPinCanvasInitial);
            redraw();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // After the pop-in, the initial bitmap is cleared to scale 0, and the beat check is
            // posted to the view rather than run inside the animator callback.
            if (!isCancelled()) {
                setIsPinAnimationFinished(getLocation() != null);
                updatePinScaleStaff(0, mPinBitmapInitial, mPinCanvasInitial);
                // schedule updatePinBeating()
                mUpdatePinsBeatingRunnable = new UpdatePinsBeatingRunnable();
                mBubblesManager.getSegmentsView()
                        .post(mUpdatePinsBeatingRunnable);

            }
        }
    }

    /**
     * Posted after the pop-in; removed and aborted by stopPinBeating.
     */
    private class UpdatePinsBeatingRunnable extends AbortableRunnable {
        @Override
        protected void execute() {
            updatePinBeating();
        }
    }

    /**
     * Runs the first bounce after the 4 s delay; stopPinBeating aborts it.
     */
    private class PinsBeatingDelayRunnable extends AbortableRunnable {
        @Override
        protected void execute() {
            animatePins();
        }
    }

    private class UpdatePinTimeListener extends UpdateListener {
        final Bubble mBubble;

        public UpdatePinTimeListener(Bubble bubble) {
            mBubble = bubble;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // If another object became the animation target, this bubble resets itself and the
            // view restarts beating; otherwise, if the set was not cancelled, it starts again,
            // which loops the beat.
            if (mBubblesManager.getSegmentsView().mVisualObjectForAnimate != mBubble) {
                mBubble.stopBeatAnimators();
                mBubblesManager.getSegmentsView().startBeatAnimation();
            }
            else if (!isCancelled()) {
                mPinAnimator.start();
            }
        }
    }

    /**
     * Each animated value is the fraction of the free space the pin is lifted in the working
     * bitmap.
     */
    private class UpdatePinPositionListener extends UpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator ofValue) {
            final float t = (Float) ofValue.getAnimatedValue();
            updatePositionPin(t);
            redraw();
        }
    }
}
