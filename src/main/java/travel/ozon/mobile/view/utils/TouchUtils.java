/*
 * Thin readers of MotionEvent's action and acting pointer, all stateless statics.
 */
package travel.ozon.mobile.view.utils;

import android.view.MotionEvent;

/**
 * Reads the action and the pointer an event is about: for POINTER_DOWN and POINTER_UP the pointer
 * that went down or up, otherwise the first one.
 */
public final class TouchUtils {

    private TouchUtils() {
    }

    /**
     * The action without the pointer index bits, e.g. ACTION_POINTER_UP.
     */
    public static int getAction(MotionEvent e) {
        return e.getActionMasked();
    }

    public static int getPointerIndex(MotionEvent e) {
        // getActionIndex gives the pointer that went down or up for POINTER_DOWN/POINTER_UP and 0
        // for other actions.
        return e.getActionIndex();
    }

    public static int getPointerId(MotionEvent e) {
        // The id stays the same for a finger across events, while its index may change.
        return e.getPointerId(getPointerIndex(e));
    }

    public static int getPointerPosX(MotionEvent e) {
        // Positions are truncated to whole pixels.
        return (int) e.getX(getPointerIndex(e));
    }

    public static int getPointerPosY(MotionEvent e) {
        return (int) e.getY(getPointerIndex(e));
    }
}
