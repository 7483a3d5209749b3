/*
 * Single-method callback that receives a touch event and answers with a boolean.
 */
package travel.ozon.mobile.view.utils;

import android.view.MotionEvent;

public interface OnInterceptTouchEventListener {
    boolean onInterceptTouchEvent(MotionEvent ev);
}
