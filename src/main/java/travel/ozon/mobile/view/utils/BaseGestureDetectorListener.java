package travel.ozon.mobile.view.utils;

import android.view.GestureDetector;

/**
 * Gesture listener whose callbacks all do nothing, so subclasses override only the ones they need.
 */
public class BaseGestureDetectorListener extends GestureDetector.SimpleOnGestureListener {
}
