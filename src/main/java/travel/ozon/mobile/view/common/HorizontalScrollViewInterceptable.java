/*
 * A horizontal scroll view that, while enabled, can decline to take over a touch gesture depending
 * on whether the finger has travelled more horizontally or vertically, leaving that gesture to its
 * child views. It also forwards its scroll changes to one optional listener. onInterceptTouchEvent
 * resets the travel totals on each DOWN and compares them on each MOVE.
 */
package travel.ozon.mobile.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

public class HorizontalScrollViewInterceptable extends HorizontalScrollView {

    private float mLastX;
    private float mLastY;
    /**
     * True by default; when false, interception is left entirely to HorizontalScrollView.
     */
    private boolean mNotInterceptionEnabled = true;
    private float mXDistance;
    private float mYDistance;
    /**
     * Chooses which direction is left to children: true yields mostly horizontal drags, false
     * yields mostly vertical ones.
     */
    private boolean mNotInterceptHorizontal = false;
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;

    public HorizontalScrollViewInterceptable(Context context) {
        super(context);
    }

    public HorizontalScrollViewInterceptable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalScrollViewInterceptable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setNotInterceptionEnabled(boolean enabled) {
        mNotInterceptionEnabled = enabled;
    }

    public void setNotIntercept(boolean notInterceptHorizontal) {
        mNotInterceptHorizontal = notInterceptHorizontal;
    }

    public void setOnScrollChangedListener(ViewTreeObserver.OnScrollChangedListener onScrollChangedListener) {
        this.mOnScrollChangedListener = onScrollChangedListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mNotInterceptionEnabled)
            return super.onInterceptTouchEvent(ev);
        else {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    //initialization
                    mYDistance = mXDistance = 0f;
                    mLastX = ev.getX();
                    mLastY = ev.getY();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    final float curX = ev.getX();
                    final float curY = ev.getY();

                    // The totals sum absolute steps, so back-and-forth movement adds up rather
                    // than cancelling.
                    mXDistance += Math.abs(curX - mLastX);
                    mYDistance += Math.abs(curY - mLastY);

                    mLastX = curX;
                    mLastY = curY;

                    boolean condition;
                    if (mNotInterceptHorizontal) {
                        condition = mXDistance > mYDistance;
                    } else {
                        condition = mXDistance < mYDistance;
                    }

                    // Returning false keeps the event with the children. For example, with
                    // mNotInterceptHorizontal false, 10 px sideways and 30 px down gives 10 < 30,
                    // so the drag is left to them; otherwise super decides.
                    if (condition) {
                        return false;
                    }
                    break;
                }
            }
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedListener != null) {
            // The scroll offsets are not passed on to the listener.
            mOnScrollChangedListener.onScrollChanged();
        }

    }

}
