/*
 * Shows one fare's segments side by side in a horizontal scroller so the user can pick one flight
 * per segment and then continue to the availability check. onCreate reads the fare from the shared
 * Fares model and picks the first selection, either defaulting or by the start-time filter from
 * the intent. It then builds one FareSegmentView per segment and hooks measure, layout and scroll
 * callbacks on the segment container. mSelectedFlightsPos is the state everything shares:
 * onFlightChanged updates it, the fare view draws lines from it, it survives rotation through the
 * saved-instance bundle, and the continue action turns it into Flight objects stored back in the
 * model.
 */
package travel.ozon.mobile.view.results;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.model.fares.Fares;
import travel.ozon.mobile.model.fares.dto.Fare;
import travel.ozon.mobile.model.fares.dto.Flight;
import travel.ozon.mobile.model.fares.dto.Segment;
import travel.ozon.mobile.view.common.HorizontalScrollViewInterceptable;
import travel.ozon.mobile.view.common.RelativeLayoutEx;
import travel.ozon.mobile.view.start.MainActivitySavedState;
import travel.ozon.mobile.view.utils.OnInterceptTouchEventListener;

public class FareActivity extends CheckObsoleteResultsActivity {
    public static final long DEFAULT_START_TIME = 0;

    private static final String STATE_SELECTED_FLIGHTS = "selectedFlights";
    private static final String STATE_SCROLL_POSITION = "scrollPosition";
    public static final String EXTRA_FARE_INDEX = "fareIndex";
    public static final String EXTRA_TIME_START_FROM = "timeStart";
    public static final String EXTRA_NEED_FINISH = "needFinish";
    public static final String TAG = "FareActivity";
    public static final int REQUEST_CONTINUE = 1;

    /**
     * Static, so the auto-scroll hint runs at most once per process, not once per activity
     * instance.
     */
    private static boolean sScrolledAlready = false;

    private Fares mFares;
    private Fare mFare;

    private LinearLayout mViewSegments;
    private FareView mViewFare;
    private HorizontalScrollViewInterceptable mScroll;

    /**
     * Start of the departure-time filter in epoch milliseconds; DEFAULT_START_TIME (0) means no
     * filter, which turns off both time-based selection and the scroll to the selected flight.
     */
    private long timeFilterinMills = DEFAULT_START_TIME;
    private int mStateScroll;
    private ObjectAnimator mScrollAnimator;
    /**
     * One entry per fare segment, holding the index of the chosen flight within that segment's
     * flights list.
     */
    private int[] mSelectedFlightsPos;
    /**
     * 45 * 60 * 1000 = 2,700,000 ms, that is 45 minutes, returned by getTimeout as the age after
     * which results count as obsolete.
     */
    public static final int FARES_OBSOLESCENCE_TIMEOUT = 45 * 60 * 1000;

    @Override
    int getTimeout() {
        return FARES_OBSOLESCENCE_TIMEOUT;
    }

    @Override
    Serializable getSavedState() {
        // Reads the main screen's saved search state from internal storage and passes it to
        // setSavedState at the end of onCreate.
        return (MainActivitySavedState) getModel().storage.readFromInternalStorage("main_activity_saved_state.json",
                MainActivitySavedState.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithToolbar(R.layout.fare);

        final Map<String, Object> eventAttributes = new HashMap<>();
        eventAttributes.put("eventCategory", "Interactions");
        eventAttributes.put("eventAction", "click");
        eventAttributes.put("eventLabel", "selectFlight");

        App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.FlightList, eventAttributes);

        mFares = getModel().fares;

        // With a single fare there is no list worth going back to, so one back-stack entry is
        // popped.
        if (mFares.getFares().data.size() == 1) {
            FragmentManager fm = getSupportFragmentManager();
            //if this is only one fare we should remove it from backstack
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        }

        int fareIndex = getIntent().getIntExtra(EXTRA_FARE_INDEX, -1);
        timeFilterinMills = getIntent().getLongExtra(EXTRA_TIME_START_FROM, DEFAULT_START_TIME);
        mFare = mFares.getFares().getFareByIndex(fareIndex);

        mScroll = (HorizontalScrollViewInterceptable)findViewById(R.id.scroll);

        final RelativeLayoutEx viewSegmentsParent = (RelativeLayoutEx)findViewById(R.id.view_segments_parent);

        mViewSegments = (LinearLayout) findViewById(R.id.view_segments);
        mViewFare = (FareView)findViewById(R.id.view_fare);
        mViewFare.update(mFare);
        if (savedInstanceState == null) {
            // A new int array starts all zeros, so any segment that setSelectedFlightPos does not
            // assign keeps its first flight.
            mSelectedFlightsPos = new int[mFare.segments.size()];
            setSelectedFlightPos();

        } else {
            // After recreation the user's picks are restored as-is instead of being recomputed
            // from the time filter.
            mSelectedFlightsPos = savedInstanceState.getIntArray(STATE_SELECTED_FLIGHTS);
        }
        mViewFare.updateLines(mSelectedFlightsPos);
        for (int i = 0; i < mFare.segments.size(); i++) {
            Segment segment = mFare.segments.get(i);
            mViewSegments.addView(new FareSegmentView(this, mFare, segment, mSelectedFlightsPos[i]));
        }

        viewSegmentsParent.setOnMeasureListener(new RelativeLayoutEx.OnMeasureListener() {
            @Override
            public void onBeforeMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Makes each segment at least as wide as the visible area minus both margins, and
                // wider if its flights need it; e.g. width 1080 and margin 16 give 1048, so a
                // segment computing 1500 stays 1500 while one computing 900 grows to 1048. The
                // header is always set to the visible width so it can slide along the wider
                // segment.
                int width = View.MeasureSpec.getSize(widthMeasureSpec);
                int fareMargin = getResources().getDimensionPixelSize(R.dimen.fares_margin);
                int count = mViewSegments.getChildCount();
                for (int i = 0; i < count; i++) {
                    FareSegmentView fareSegmentView = (FareSegmentView)mViewSegments.getChildAt(i);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)fareSegmentView.getLayoutParams();
                    params.width = Math.max(width - fareMargin * 2, fareSegmentView.getComputedWidth());
                    fareSegmentView.getSegmentHeaderView().getLayoutParams().width = width - fareMargin * 2;
                }
            }

            @Override
            public void onAfterMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            }
        });

        viewSegmentsParent.setOnInterceptTouchEventListener(new OnInterceptTouchEventListener() {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                // Any touch on the segments stops the running hint animation and drops it, so the
                // user's own scrolling is not overridden.
                if (mScrollAnimator != null) {
                    mScrollAnimator.cancel();
                    mScrollAnimator = null;
                }
                return true;
            }
        });
        if (savedInstanceState != null) {
            mStateScroll = savedInstanceState.getInt(STATE_SCROLL_POSITION);
        }
        viewSegmentsParent.setOnLayoutListener(new RelativeLayoutEx.OnLayoutListener() {
            @Override
            public void onBeforeLayout(int l, int t, int r, int b) {
            }

            @Override
            public void onAfterLayout(int l, int t, int r, int b) {
                // The scroll target comes from the first segment only: the selected flight's start
                // position relative to where that segment's flights begin.
                FareSegmentView viewFareSegment = (FareSegmentView)mViewSegments.getChildAt(0);
                int viewFareSegmentX = viewFareSegment.getStartPositionForFlight(viewFareSegment.getSelectedFlight()) - viewFareSegment.getStartPositionFlights();

                scrollViewIfNeed(viewFareSegmentX);

                // Called after every layout so the headers are placed correctly even before any
                // scroll event arrives.
                onScrollChanged();
            }
        });

        viewSegmentsParent.setOnFirstDrawListener(new RelativeLayoutEx.OnFirstDrawListener() {
            @Override
            public void onFirstDraw() {
                mStateScroll = 0;
            }
        });

        mScroll.setOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                FareActivity.this.onScrollChanged();
            }
        });

        // Posted so widths are measured before the check runs. On first app launch, when the
        // visible width is under half the content width (e.g. 1000 / 3000 ≈ 0.33), it jumps to the
        // far end (3000 - 1000 = 2000) and animates back to 0 over 3 seconds to hint that the list
        // scrolls.
        mScroll.post(new Runnable() {
            @Override
            public void run() {
                if (!sScrolledAlready && getApp().isFirstAppLaunch() && viewSegmentsParent.getWidth() / (float)mViewSegments.getWidth() < 0.5f) {
                    int width = mViewSegments.getWidth();
                    int fromScroll = width - viewSegmentsParent.getWidth();
                    mScroll.scrollTo(fromScroll, 0);
                    mScrollAnimator = ObjectAnimator.ofInt(mScroll, "scrollX", fromScroll, 0);
                    mScrollAnimator.setDuration(3000);
                    mScrollAnimator.start();
                    sScrolledAlready = true;
                }
            }
        });
        getApp().getAnalytics().getAnalyticDataHelper().updateSelectedFarePreferences(mFare.airlines, mFare.getPriceRounded());
        setSavedState(getSavedState());
    }

    /**
     * Only scrolls when a time filter was passed; without one the view stays at its current
     * offset.
     */
    private void scrollViewIfNeed(int viewFareSegmentX) {
        if (timeFilterinMills != DEFAULT_START_TIME)
            mScroll.scrollTo(viewFareSegmentX, 0);
    }

    /**
     * With a filter, each segment gets the first flight whose first leg departs strictly after the
     * filter time; if no flight does, the index is not changed.
     */
    private void setSelectedFlightPos() {
        if (timeFilterinMills == DEFAULT_START_TIME) { //if not set time filter - set 1st flight in each segment
            for (int i = 0; i < mFare.segments.size(); i++) {
                mSelectedFlightsPos[i] = 0;
            }
        } else {    //select flight for each segment according from time filter
            for (int i = 0; i < mFare.segments.size(); i++) {
                Calendar startPosCalendar = Calendar.getInstance();
                startPosCalendar.setTimeInMillis(timeFilterinMills);
                Segment segment = mFare.segments.get(i);
                for (int f = 0; f < segment.flights.size(); f++) {
                    if (segment.flights.get(f).legs.get(0).getFromCalendar().after(startPosCalendar)) {
                        mSelectedFlightsPos[i] = f;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Keeps each segment's header pinned to the visible left edge while its segment is on screen.
     * prevScroll is the segment's starting x (widths plus margins before it); the header moves by
     * how far the scroll has passed that start, clamped at 0, and stops where its right edge meets
     * the segment's right edge. E.g. widths 1500, margin 16, header 1048 at left 0, scroll 1600:
     * segment 0 would need 1600 but is capped at 1500 - 1048 = 452; segment 1 starts at 1516, so
     * its header moves 84.
     */
    private void onScrollChanged() {
        int scroll = mScroll.getScrollX();
        int fareMargin = getResources().getDimensionPixelSize(R.dimen.fares_margin);
        int prevScroll = 0;
        for (int i = 0; i < mFare.segments.size(); i++) {
            FareSegmentView viewFareSegment = (FareSegmentView)mViewSegments.getChildAt(i);
            int segmentWidth = viewFareSegment.getWidth();
            View viewHeader = viewFareSegment.getSegmentHeaderView();
            int headerWidth = viewHeader.getWidth();
            int currentScroll = scroll - prevScroll;
            if (currentScroll < 0) {
                currentScroll = 0;
            }
            viewHeader.setTranslationX(viewHeader.getLeft() + currentScroll + headerWidth > segmentWidth ? segmentWidth - headerWidth - viewHeader.getLeft() : currentScroll);
            prevScroll += segmentWidth + fareMargin;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id doubles as the menu item id, which onOptionsItemSelected matches
        // on.
        MenuItemCompat.setShowAsAction(menu.add(0, R.string.common_continue, 0, R.string.common_continue), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.string.common_continue:
            final Map<String, Object> eventAttributes = new HashMap<>();
            eventAttributes.put("eventCategory", "Conversions");
            eventAttributes.put("eventAction", "click");
            eventAttributes.put("eventLabel", "openCheckout");
            eventAttributes.put("eventContent", "FlightList");

            App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.FlightList, eventAttributes);
            // Stores the fare and the chosen flight of each segment in the shared model, where the
            // availability screen reads them.
            mFares.setSelectedFare(mFare);
            List<Flight> selectedFlights = new ArrayList<>();
            for (int i = 0; i < mSelectedFlightsPos.length; i++) {
                selectedFlights.add(mFare.segments.get(i).flights.get(mSelectedFlightsPos[i]));
            }
            mFares.setSelectedFlights(selectedFlights);
            getApp().getAnalytics().getAnalyticDataHelper().updateSelectedFarePreferences(mFare.airlines, mFare.getPriceRounded());
            getApp().getAnalytics().onEvent(IAnalytics.EventType.BuyFlight, null);
            startActivityForResultOneInstance(new Intent(this, FareCheckAvailabilityActivity.class), REQUEST_CONTINUE);
            break;
        }
        // Reached for every item, including after handling continue.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The availability check may have changed the fare's price, so the displayed price is
        // refreshed on any return.
        mViewFare.updatePrice();

        // The next screen sets EXTRA_NEED_FINISH when the whole flow should close, so this screen
        // finishes too instead of showing again.
        if (requestCode == REQUEST_CONTINUE && data != null &&
                data.getBooleanExtra(EXTRA_NEED_FINISH, false)) {
            finish();
        }
    }

    /**
     * Records the new flight index for the segment and redraws the fare's lines from the full
     * selection array.
     */
    void onFlightChanged(int segmentPos, int selectedFlightPos) {
        mSelectedFlightsPos[segmentPos] = selectedFlightPos;
        mViewFare.updateLines(mSelectedFlightsPos);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray(STATE_SELECTED_FLIGHTS, mSelectedFlightsPos);
        // The scroll offset is saved too, but once restored it is cleared to 0 on first draw.
        outState.putInt(STATE_SCROLL_POSITION, mScroll.getScrollX());
    }
}
