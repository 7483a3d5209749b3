/*
 * Adds a long press with a chosen delay to the platform GestureDetector. Each event goes first to
 * the platform detector, whose own long press is switched off, and then to a switch that schedules
 * or cancels the long press on a main-looper Handler. The down event's copy in mDownEvent is
 * shared with the runnable, which hands it to onLongPress. onTouchEvent must see every event of a
 * gesture in order, starting with its down event.
 */
package travel.ozon.mobile.view.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * GestureDetector with its own long-press delay. A delay of 0 reports the long press at once,
 * inside the onTouchEvent call of the down event. As with the platform detector, moving beyond
 * the touch slop, a second finger, up or cancel stop a pending long press; a finger lifted
 * without moving still reports onSingleTapUp, also after a long press.
 */
public class CustomGestureDetector {
    /**
     * Reports taps, scrolls and flings; the long press comes only from mLongPress.
     */
    private final GestureDetector mDetector;
    private final GestureDetector.OnGestureListener mListener;
    private final int mLongPressTimeout;
    private final int mTouchSlopSquare;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A private copy of the latest down event, kept until the next down replaces and recycles it.
     */
    private MotionEvent mDownEvent;

    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            // Runs on the main looper after the delay, or directly inside onTouchEvent when the
            // delay is 0.
            mListener.onLongPress(mDownEvent);
        }
    };

    public CustomGestureDetector(Context context, GestureDetector.OnGestureListener listener, int longPressTimeoutMs) {
        mDetector = new GestureDetector(context, listener);
        // Without this the listener would also get the platform's own long press, after the
        // platform's delay.
        mDetector.setIsLongpressEnabled(false);
        mListener = listener;
        mLongPressTimeout = longPressTimeoutMs;
        int slop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Squared so the move check needs no square root: a slop of 8 gives 64, and a move of (6,
        // 6) gives 72, which cancels the long press.
        mTouchSlopSquare = slop * slop;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // The platform detector runs first, so its onDown reaches the listener before a zero-delay
        // long press.
        boolean handled = mDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Drops a long press still pending from the previous gesture before mDownEvent is
                // replaced.
                mHandler.removeCallbacks(mLongPress);
                if (mDownEvent != null) {
                    mDownEvent.recycle();
                }
                // A copy, because the caller may reuse the passed event after this call returns.
                mDownEvent = MotionEvent.obtain(ev);
                if (mLongPressTimeout <= 0) {
                    mLongPress.run();
                } else {
                    mHandler.postDelayed(mLongPress, mLongPressTimeout);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDownEvent != null) {
                    float dx = ev.getX() - mDownEvent.getX();
                    float dy = ev.getY() - mDownEvent.getY();
                    // Distance is measured from the down point, not from the last move; once
                    // cancelled, coming back inside the slop does not schedule it again.
                    if (dx * dx + dy * dy > mTouchSlopSquare) {
                        mHandler.removeCallbacks(mLongPress);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mHandler.removeCallbacks(mLongPress);
                break;
            default:
                break;
        }
        return handled;
    }
}
