/*
 * Pairs a ValueAnimator with a data object and at most one combined listener. The static factories
 * build the animator, set its duration and, for the long ofFloat, delay and repeat, then attach
 * the listener through setListener. isStartedWithData compares the stored data with the caller's
 * while the animator is started. The other members pass straight through to the animator, and the
 * setters return this so calls can be chained.
 */
package travel.ozon.mobile.view.utils;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;

/**
 * A ValueAnimator together with the data it was started with (e.g. its target), so a caller can
 * tell whether an animation toward the same target is already running. The UpdateListener gets
 * both the value updates and the start/end/cancel/repeat callbacks.
 */
public class ValueAnimatorWithData {
    private final ValueAnimator mAnimator;
    /**
     * Set once at construction and used only by isStartedWithData.
     */
    private final Object mData;
    /**
     * Registered both as update listener and as animator listener, so UpdateListener must be both
     * kinds.
     */
    private UpdateListener mUpdateListener;

    private ValueAnimatorWithData(ValueAnimator animator, Object data, UpdateListener listener) {
        mAnimator = animator;
        mData = data;
        // A null listener leaves the animator without any listener from this class.
        if (listener != null) {
            setListener(listener);
        }
    }

    /**
     * All factories with a duration pass through here, so data and listener are set the same way
     * for each.
     */
    private static ValueAnimatorWithData create(ValueAnimator animator, long duration, Object data, UpdateListener listener) {
        animator.setDuration(duration);
        return new ValueAnimatorWithData(animator, data, listener);
    }

    /**
     * Default duration; meant for an AnimatorSet that sets its own.
     */
    public static ValueAnimatorWithData ofFloat(float... values) {
        // No data, so isStartedWithData is always false for animators made here.
        return new ValueAnimatorWithData(ValueAnimator.ofFloat(values), null, null);
    }

    public static ValueAnimatorWithData ofFloat(long duration, UpdateListener listener, float... values) {
        return ofFloat(duration, null, listener, values);
    }

    public static ValueAnimatorWithData ofFloat(long duration, Object data, UpdateListener listener, float... values) {
        return create(ValueAnimator.ofFloat(values), duration, data, listener);
    }

    /**
     * @param repeatMode ValueAnimator.RESTART or ValueAnimator.REVERSE
     */
    public static ValueAnimatorWithData ofFloat(long duration, long startDelay, int repeatCount, int repeatMode,
                                                Object data, UpdateListener listener, float... values) {
        // Delay and repeat are set after the listener is attached; they take effect on the next
        // start.
        ValueAnimatorWithData result = ofFloat(duration, data, listener, values);
        result.mAnimator.setStartDelay(startDelay);
        result.mAnimator.setRepeatCount(repeatCount);
        result.mAnimator.setRepeatMode(repeatMode);
        return result;
    }

    public static ValueAnimatorWithData ofInt(long duration, UpdateListener listener, int... values) {
        return ofInt(duration, null, listener, values);
    }

    public static ValueAnimatorWithData ofInt(long duration, Object data, UpdateListener listener, int... values) {
        return create(ValueAnimator.ofInt(values), duration, data, listener);
    }

    /**
     * An animator that only takes time, e.g. a pause in a sequence.
     */
    public static ValueAnimatorWithData waitAnimator(long duration) {
        return waitAnimator(duration, null);
    }

    public static ValueAnimatorWithData waitAnimator(long duration, UpdateListener listener) {
        // The animated values 0 to 1 carry no meaning; only the duration and the callbacks matter.
        return create(ValueAnimator.ofFloat(0f, 1f), duration, null, listener);
    }

    public ValueAnimator getAnimator() {
        return mAnimator;
    }

    public UpdateListener getUpdateListener() {
        return mUpdateListener;
    }

    /**
     * Replaces the listener, if any.
     */
    public void setListener(UpdateListener listener) {
        // Both registrations of the old listener are removed, so it gets neither updates nor
        // start/end callbacks.
        if (mUpdateListener != null) {
            mAnimator.removeUpdateListener(mUpdateListener);
            mAnimator.removeListener(mUpdateListener);
        }
        mUpdateListener = listener;
        mAnimator.addUpdateListener(listener);
        mAnimator.addListener(listener);
    }

    /**
     * True while started with data equal to the given one.
     */
    public boolean isStartedWithData(Object data) {
        // isStarted is already true during the start delay; null stored data never matches, not
        // even a null argument.
        return mAnimator.isStarted() && mData != null && mData.equals(data);
    }

    public ValueAnimatorWithData setInterpolator(TimeInterpolator interpolator) {
        mAnimator.setInterpolator(interpolator);
        return this;
    }

    public ValueAnimatorWithData setDuration(long duration) {
        mAnimator.setDuration(duration);
        return this;
    }

    public void start() {
        mAnimator.start();
    }

    public void cancel() {
        // Stops at the current value, whereas end jumps to the last value; both end with
        // onAnimationEnd.
        mAnimator.cancel();
    }

    public void end() {
        mAnimator.end();
    }

    public boolean isStarted() {
        return mAnimator.isStarted();
    }
}
