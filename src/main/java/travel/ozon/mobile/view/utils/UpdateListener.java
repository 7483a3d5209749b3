package travel.ozon.mobile.view.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;

/**
 * Abstract utility class which simplifies work with {@link android.animation.ValueAnimator}
 * and be declared as {@link android.animation.ValueAnimator.AnimatorUpdateListener}.<br>
 * The main purpose of this class is to provide methods which can be
 * overridden to catch possible animator changes modes (cancellation, properties updates and etc.).
 * @see UpdateListenerEndNotCancelled that catches animation end.
 */
public abstract class UpdateListener implements ValueAnimator.AnimatorUpdateListener,
        Animator.AnimatorListener {
    /**
     * Flag whether {@link #onAnimationCancel(Animator)} was fired
     * and process of animation was cancelled.
     */
    private boolean mCancelled;
    /**
     * Flag which is defined in result of {@link #onAnimationEnd(Animator)} execution.
     * This happens either after animation reach the end or finish by cancellation.
     */
    private boolean mIsEnded;

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Set by both a natural end and a cancel, because Animator calls onAnimationEnd after
        // onAnimationCancel.
        mIsEnded = true;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // Neither flag is ever cleared, so an instance reused for a restarted animation keeps
        // reporting the earlier run.
        mCancelled = true;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    /**
     * Answers whether animator was cancelled (ended abnormally) so that
     * {@link #onAnimationCancel(Animator)} was called.<br>
     * This happen only before {@link #isEnded()} became <b>{@code true}</b>.
     * @return <b>{@code true}</b> if animation was cancelled.
     */
    public final boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Flag which answers whether animation was ended either naturally till end or
     * it was canceled and lead to end.
     * @return <b>{@code true}</b> if animation reach the end (any way).
     */
    public final boolean isEnded() {
        return mIsEnded;
    }
}
