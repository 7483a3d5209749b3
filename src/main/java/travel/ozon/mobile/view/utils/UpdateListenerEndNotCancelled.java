package travel.ozon.mobile.view.utils;

import android.animation.Animator;

/**
 * Utility class which simplifies work with {@link android.animation.ValueAnimator}
 * and be declared as {@link android.animation.ValueAnimator.AnimatorUpdateListener}.<br>
 * This class also provides {@link #onAnimationEnd()} methods which can be overridden
 * to catch animator end event.
 * @see UpdateListener which provides more common animation listening callbacks.
 */
public class UpdateListenerEndNotCancelled extends UpdateListener {
    /**
     * Final, so subclasses override the no-argument onAnimationEnd instead.
     */
    @Override
    public final void onAnimationEnd(Animator animation) {
        // Super runs first, so isEnded is already true inside the callback. Cancel is reported
        // before end, so the cancelled flag is final here.
        super.onAnimationEnd(animation);

        if (!isCancelled()) {
            onAnimationEnd();
        }
    }

    /**
     * Callback event method corresponded to {@link #onAnimationEnd(Animator)}
     * general callback event.<br>
     * Method is invoked under condition when animation was not cancelled and last till end.
     * @see #isCancelled()
     * @see Animator.AnimatorListener
     * @see #onAnimationEnd(Animator)
     */
    @SuppressWarnings("WeakerAccess")
    public void onAnimationEnd() {
        /* override and do something */
    }
}
