/*
 * A vertical layout hosts the plane indicator and lets the user pick a travel class by tapping it
 * or dragging vertically over it. On creation it reads the saved class from preferences and hands
 * it to the indicator, so the indicator shows that class before any gesture. Touch events reach a
 * GestureDetector only while the view is touchable. Each tap or drag step asks the indicator for
 * the next class; the indicator animates the change. This view then sends an analytics event,
 * shows the class name in a full-screen toast and saves the class back to preferences.
 */
package travel.ozon.mobile.view.start.travel_class;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.util.Map;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.model.common.dto.SimpleTravelClass;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.BaseActivity;
import travel.ozon.mobile.view.utils.BaseGestureDetectorListener;
import travel.ozon.mobile.view.utils.TouchUtils;

public class TravelClassView extends LinearLayout {

    /**
     * **** layout ****
     */
    private TravelClassViewStaff mTravelClassViewStaff;

    /**
     * **** data ****
     */
    private boolean mToucheable = true;
    private SimpleTravelClass mTravelClass;
    private GestureDetector mGestureDetector;

    /**
     * **** touch ****
     */
    private int mPrevPosY;

    public TravelClassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TravelClassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TravelClassView(Context context) {
        super(context);
        init();
    }

    public void init() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.travel_class, this, true);
        setGravity(Gravity.CENTER_HORIZONTAL);

        mTravelClassViewStaff = (TravelClassViewStaff) findViewById(R.id.view_travel_class_staff);
        mTravelClassViewStaff.setTravelClassView(this);

        // обработчики жестов
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
        // The indicator needs a class before its first changeTravelClass call, because that method
        // switches on the target band that setTravelClass sets here.
        mTravelClass = Preferences.INSTANCE.travelClass.get();

        mTravelClassViewStaff.setTravelClass(mTravelClass);
    }

    public SimpleTravelClass getTravelClass() {
        return mTravelClass;
    }

    /**
     * The class picks the string: E gives economy, B gives business, and any other value gives
     * first. The context is cast to BaseActivity, so this view must be hosted in one.
     */
    private void showTravelClassTitleToast() {
        ((BaseActivity) getContext()).showFullScreenToast(
                CommonUtils.capitalize(
                        getResources().getString(
                                (mTravelClass == SimpleTravelClass.E
                                        ? R.string.avia_travel_class_economy
                                        : mTravelClass == SimpleTravelClass.B
                                        ? R.string.avia_travel_class_business
                                        : R.string.avia_travel_class_first))),
                false
        );
    }

    public void setToucheable(boolean toucheable) {
        mToucheable = toucheable;
    }

    /**
     * ******************** touch ********************
     */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mToucheable) mGestureDetector.onTouchEvent(event);
        // Returning true even when touch is disabled keeps the view as the receiver of the whole
        // gesture, so later events of the same gesture are not passed to parents.
        return true;
    }

    private class GestureListener extends BaseGestureDetectorListener {

        @Override
        public boolean onDown(MotionEvent event) {
            // Zero marks that no scroll position has been recorded yet in this gesture, so the
            // first scroll is handled separately.
            mPrevPosY = 0;
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // A tap always steps upward, so repeated taps cycle E, B, F, E.
            changeTravelClass(true);
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            final int posY = TouchUtils.getPointerPosY(e2);

            // The class changes at most once per 16 dp of vertical travel. On the first scroll, a
            // positive distanceY (the finger moved up) means up. After that, a smaller y than
            // before means up. For example, at 2 px per dp the threshold is 32 px, and a move from
            // 400 to 360 px is 40 px, so it steps up.
            if (mPrevPosY == 0 || Math.abs(posY - mPrevPosY) > CommonUtils.dpToPx(getContext(), 16)) {
                // прорежаем обработчики обновления
                if (!mTravelClassViewStaff.isAnimationStarted()) {
                    changeTravelClass(mPrevPosY == 0 ? distanceY > 0 : posY - mPrevPosY < 0);
                }
                // The position is stored even when a step was skipped during an animation, so
                // skipped travel does not build up into a burst of changes.
                mPrevPosY = posY;
            }
            return false;
        }

        private void changeTravelClass(final boolean up) {
            // The indicator starts its band animation and returns the class it is moving to.
            mTravelClass = mTravelClassViewStaff.changeTravelClass(up);

            final App app = App.getInstance();
            Map<String, Object> map = app.getAnalytics().getGAAnalytics().getChangeFlightClassMap(null);
            switch (mTravelClass) {
                case E:
                    map.put("eventContent", "econom");
                    break;
                case B:
                    map.put("eventContent", "business");
                    break;
                case F:
                    map.put("eventContent", "first");
                    break;
            }
            app.getAnalytics().onEvent(IAnalytics.EventType.ChangeFlightClass, map);
            showTravelClassTitleToast();
            // Saving the class lets the next init restore it.
            Preferences.INSTANCE.travelClass.set(mTravelClass);
        }
    }
}
