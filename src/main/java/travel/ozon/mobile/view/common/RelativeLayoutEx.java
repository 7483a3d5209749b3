/*
 * Wraps RelativeLayout's measure, layout, draw and touch interception with hooks. Measure and
 * layout listeners are called before and after the super call with the same arguments. The
 * first-draw listener fires once, after the children of the first dispatchDraw are drawn. The
 * motion flag short-circuits both interception and touch handling. Each listener is a single slot
 * replaced by its setter; null removes it.
 */
package travel.ozon.mobile.view.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import travel.ozon.mobile.view.utils.OnInterceptTouchEventListener;

/**
 * RelativeLayout that reports its measure and layout passes and its first draw to listeners, lets
 * a listener see (and veto) touch interception, and can keep touches from its children.
 */
public class RelativeLayoutEx extends RelativeLayout {

    public interface OnMeasureListener {
        void onBeforeMeasure(int widthMeasureSpec, int heightMeasureSpec);

        void onAfterMeasure(int widthMeasureSpec, int heightMeasureSpec);
    }

    public interface OnLayoutListener {
        void onBeforeLayout(int l, int t, int r, int b);

        void onAfterLayout(int l, int t, int r, int b);
    }

    public interface OnFirstDrawListener {
        void onFirstDraw();
    }

    private OnMeasureListener mOnMeasureListener;
    private OnLayoutListener mOnLayoutListener;
    private OnFirstDrawListener mOnFirstDrawListener;
    private OnInterceptTouchEventListener mOnInterceptTouchEventListener;
    /**
     * Set on the first dispatchDraw and never reset.
     */
    private boolean mDrawn;
    /**
     * Touches start enabled, so the layout behaves as a plain RelativeLayout until
     * setMotionEventsEnabled(false).
     */
    private boolean mMotionEventsEnabled = true;

    public RelativeLayoutEx(Context context) {
        super(context);
    }

    public RelativeLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnMeasureListener(OnMeasureListener listener) {
        mOnMeasureListener = listener;
    }

    public void setOnLayoutListener(OnLayoutListener listener) {
        mOnLayoutListener = listener;
    }

    public void setOnFirstDrawListener(OnFirstDrawListener listener) {
        mOnFirstDrawListener = listener;
    }

    public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener listener) {
        mOnInterceptTouchEventListener = listener;
    }

    /**
     * While disabled, every touch is taken from the children (they get a cancel) and consumed by
     * this layout, so e.g. a list inside does not scroll during a drag.
     */
    public void setMotionEventsEnabled(boolean enabled) {
        mMotionEventsEnabled = enabled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Read once, so a listener that removes itself still gets its after call.
        OnMeasureListener listener = mOnMeasureListener;
        if (listener != null) {
            listener.onBeforeMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        // The after call comes when super has measured, so the listener can read the new measured
        // size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (listener != null) {
            listener.onAfterMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Read once for the same reason as in onMeasure.
        OnLayoutListener listener = mOnLayoutListener;
        if (listener != null) {
            listener.onBeforeLayout(l, t, r, b);
        }
        super.onLayout(changed, l, t, r, b);
        if (listener != null) {
            listener.onAfterLayout(l, t, r, b);
        }
    }

    /**
     * dispatchDraw runs whether or not the layout draws a background of its own.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // mDrawn is set even when no listener is registered, so a listener set after the first
        // draw is never called.
        if (!mDrawn) {
            mDrawn = true;
            if (mOnFirstDrawListener != null) {
                mOnFirstDrawListener.onFirstDraw();
            }
        }
    }

    /**
     * The listener sees every event first; as in ViewPagerEx, a false answer vetoes interception
     * and true leaves the decision to RelativeLayout.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mMotionEventsEnabled) {
            // The flag is checked before the listener, so while touches are disabled the listener
            // is not consulted.
            return true;
        }
        // The && short-circuits: when the listener answers false, super.onInterceptTouchEvent is
        // not called at all for that event.
        return (mOnInterceptTouchEventListener == null || mOnInterceptTouchEventListener.onInterceptTouchEvent(ev))
                && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, every event reaching here is reported as handled, so it does not pass up
        // to the parent; while enabled, RelativeLayout's own handling decides.
        return !mMotionEventsEnabled || super.onTouchEvent(event);
    }
}
