/*
 * A horizontal pager that ignores all touch input until scrolling is switched on with
 * setScrollEnabled, and can let a listener veto interception. It also plays optional in and out
 * animations when its visibility really changes, unless the caller asks for a change without
 * animation.
 */
package travel.ozon.mobile.view.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;

import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.utils.OnInterceptTouchEventListener;

public class ViewPagerEx extends ViewPager {

    private static final String TAG = "ViewPagerEx";

    /**
     * Starts false, so a new pager neither intercepts nor consumes touches until
     * setScrollEnabled(true) is called.
     */
    private boolean mScrollEnabled = false;
    private OnInterceptTouchEventListener mListener;

    public ViewPagerEx(Context context) {
        super(context);
    }

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean bHandled = false;
        if (mScrollEnabled) {
            try {
                // Short-circuit order matters: if the listener returns false, the pager's own
                // interception is never consulted, so the child keeps the gesture.
                bHandled = (mListener == null || mListener.onInterceptTouchEvent(ev)) &&
                        super.onInterceptTouchEvent(ev);
            } catch (Exception e) {
                // Any exception from the pager's touch handling is logged and the event is
                // reported as handled rather than propagated.
                CommonUtils.logE(TAG, e.getMessage());
                bHandled = true;
            }
        }
        return bHandled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With scrolling disabled this stays false, so touches fall through to views beneath.
        boolean bHandled = false;
        if (mScrollEnabled){
            try{
                bHandled = super.onTouchEvent(ev);
            }catch(Exception e){
                CommonUtils.logE(TAG, e.getMessage());
                bHandled = true;
            }
        }
        return bHandled;
    }

    private Animation inAnimation;
    private Animation outAnimation;

    public void setInAnimation(Animation animation) {
        inAnimation = animation;
    }

    public void setOutAnimation(Animation animation) {
        outAnimation = animation;
    }

    public void setVisibility(int visibility, boolean animate) {
        // Passing animate as false skips the override below and sets visibility with no animation.
        if (!animate) {
            super.setVisibility(visibility);
        } else {
            setVisibility(visibility);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Animations start only on a real change: with inAnimation set, calling
        // setVisibility(VISIBLE) twice animates only the first time.
        if (getVisibility() != visibility) {
            if (visibility == VISIBLE) {
                if (inAnimation != null) {
                    startAnimation(inAnimation);
                }
            } else if (visibility == INVISIBLE || visibility == GONE) {
                if (outAnimation != null) {
                    startAnimation(outAnimation);
                }
            }
        }
        super.setVisibility(visibility);
    }

    public void setScrollEnabled(boolean enabled) {
        mScrollEnabled = enabled;
    }
}
