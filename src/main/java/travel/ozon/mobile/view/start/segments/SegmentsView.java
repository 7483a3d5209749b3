/*
 * Draws and handles touch for an interactive route editor, where bubbles hold locations and arcs
 * join them as dated segments, alongside path, remove, recycle-bar and hint layers. init creates
 * seven managers, registers them in a ManagersList that dispatches touch events, and gives each
 * one references to the others it works with. draw paints their layers in a fixed order, clipping
 * most of them above both the passengers view and the recycle bar. Query methods such as
 * isComplete, isDuplicateLocationExists and getSearchPath read bubble and arc state to validate
 * the route and build a search string. Managers report back through package-private methods that
 * forward to an optional Listener, and the state of three managers is saved to and restored from a
 * Bundle through SavedState.
 */
package travel.ozon.mobile.view.start.segments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import travel.ozon.mobile.R;
import travel.ozon.mobile.model.common.GeoLocationModel;
import travel.ozon.mobile.model.common.Location;
import travel.ozon.mobile.model.common.LocationsDatabaseModel;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.utils.span.SpannedStringBuilder;
import travel.ozon.mobile.view.common.AbortableRunnable;
import travel.ozon.mobile.view.start.calendar.CalendarView;
import travel.ozon.mobile.view.start.passengers.PassengersView;
import travel.ozon.mobile.view.start.progress.FaresProgressView;
import travel.ozon.mobile.view.utils.BaseGestureDetectorListener;
import travel.ozon.mobile.view.utils.ColorHelper;
import travel.ozon.mobile.view.utils.CustomGestureDetector;
import travel.ozon.mobile.view.utils.TouchUtils;

public class SegmentsView extends View {

    /**
     * When false, onTouchEvent still consumes events after the passengers-area check but passes
     * none of them to the gesture detector or the managers.
     */
    private boolean mToucheable = true;

    /**
     * Receives the callbacks that the package-private on... methods near the end of the class
     * forward; each forward is skipped while no listener is set.
     */
    public interface Listener {
        void onNeedCheckSegmentsCompletion();

        void onStartBubbleOrArcDragging();

        void onAnimationStopped();

        void onFragmentShow();

        void onSearchAnimationStopped();
    }

    /**
     * Built in init with a GestureListener, which turns down, long-press and single-tap events
     * into ManagersList calls.
     */
    private CustomGestureDetector mGestureDetector;

    private BubblesManager mBubblesManager;
    private PathsManager mPathsManager;
    private ArcsManager mArcsManager;
    private RemoveManager mRemoveManager;
    private RecycleBarManager mRecycleBarManager;
    private FakeAddBubbleManager mFakeAddBubbleManager;
    private FakeArcsManager mFakeArcsManager;

    /**
     * Holds the managers in registration order; touch dispatch and clear() both iterate it.
     */
    private ManagersList mManagers = new ManagersList(this);

    /**
     * Supplied by the host; isDuplicateLocationExists dereferences mLocationsDatabaseModel for
     * non-airport locations, so it must be set before that call.
     */
    private GeoLocationModel mGeoLocationModel;
    private LocationsDatabaseModel mLocationsDatabaseModel;

    /**
     * Must be set before the first draw, touch or getPassengersViewHeight call, since setClipRect,
     * onTouchEvent and that getter all dereference it.
     */
    private PassengersView mPassengersView;
    private FaresProgressView mFaresProgressView;
    private TickerView mTickerView;
    /**
     * Set only by startSearchAnimation and cleared only by stopSearchAnimation.
     */
    private boolean mIsSearchAnimationStarted;
    private Listener mListener;

    /**
     * Cleared in onLayout when the size changes, so the next draw runs onFirstDraw exactly once.
     */
    private boolean mIsDrawCalled;
    /**
     * While true, draw paints nothing at all; it is written only through the synchronized
     * setFreezeDraw.
     */
    private boolean mFreezeDraw;

    public SegmentsView(Context context) {
        super(context);
        init();
    }

    public SegmentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SegmentsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * All managers are constructed before any wiring because each setter needs the other instance
     * to exist already.
     */
    private void init() {
        mGestureDetector = new CustomGestureDetector(getContext(),
                new GestureListener(), 150);

        mBubblesManager = new BubblesManager(this);
        mPathsManager = new PathsManager(this);
        mArcsManager = new ArcsManager(this);
        mRemoveManager = new RemoveManager(this);
        mRecycleBarManager = new RecycleBarManager(this);
        mFakeAddBubbleManager = new FakeAddBubbleManager(this);
        mFakeArcsManager = new FakeArcsManager(this);

        //managers receive touch events in the order they are added
        mManagers.add(mBubblesManager);
        mManagers.add(mPathsManager);
        mManagers.add(mRemoveManager);
        mManagers.add(mArcsManager);
        mManagers.add(mRecycleBarManager);
        mManagers.add(mFakeAddBubbleManager);
        mManagers.add(mFakeArcsManager);

        // Each manager gets only the peers it coordinates with; RecycleBarManager receives no peer
        // references here.
        mBubblesManager.setPathsManager(mPathsManager);
        mBubblesManager.setRemoveManager(mRemoveManager);
        mBubblesManager.setArcsManager(mArcsManager);
        mBubblesManager.setRecycleBarManager(mRecycleBarManager);
        mBubblesManager.setFakeAddBubbleManager(mFakeAddBubbleManager);

        mPathsManager.setBubblesManager(mBubblesManager);
        mPathsManager.setRemoveManager(mRemoveManager);
        mPathsManager.setArcsManager(mArcsManager);

        mArcsManager.setBubblesManager(mBubblesManager);
        mArcsManager.setPathsManager(mPathsManager);
        mArcsManager.setRemoveManager(mRemoveManager);
        mArcsManager.setRecycleBarManager(mRecycleBarManager);

        mRemoveManager.setBubblesManager(mBubblesManager);
        mRemoveManager.setArcsManager(mArcsManager);

        mFakeAddBubbleManager.setBubblesManager(mBubblesManager);
        mFakeAddBubbleManager.setArcsManager(mArcsManager);
        mFakeAddBubbleManager.setFakeArcsManager(mFakeArcsManager);

        mFakeArcsManager.setBubblesManager(mBubblesManager);
        mFakeArcsManager.setArcsManager(mArcsManager);
        mFakeArcsManager.setFakeTapsManager(mFakeAddBubbleManager);
    }

    public BubblesManager getBubblesManager() {
        return mBubblesManager;
    }

    ArcsManager getArcsManager() {
        return mArcsManager;
    }

    public void setLocationsDatabaseModel(LocationsDatabaseModel locationsDatabaseModel) {
        mLocationsDatabaseModel = locationsDatabaseModel;
    }

    public void setGeoLocationModel(GeoLocationModel geoLocationModel) {
        mGeoLocationModel = geoLocationModel;
    }

    GeoLocationModel getGeoLocationModel() {
        return mGeoLocationModel;
    }

    LocationsDatabaseModel getLocationsDatabaseModel() {
        return mLocationsDatabaseModel;
    }

    public void setPassengersView(PassengersView passengersView) {
        mPassengersView = passengersView;
    }

    public void setProgressView(FaresProgressView faresProgressView) {
        mFaresProgressView = faresProgressView;
    }

    public FaresProgressView getProgressView() {
        return mFaresProgressView;
    }

    public void setTickerView(TickerView tickerView) {
        mTickerView = tickerView;
    }

    /**
     * Requires setTickerView to have been called, since mTickerView is dereferenced without a
     * check.
     */
    void invalidateTickerView() {
        mTickerView.invalidate();
    }

    /**
     * Replaces the arcs from the calendar list, then notifies the listener so the host can re-run
     * its completion check.
     */
    public void updateArcManager(List<CalendarView.Arc> arcs) {
        mArcsManager.update(arcs);
        onNeedCheckSegmentsCompletion();
    }

    /**
     * Nulls every arc's date, so isComplete returns false afterwards; the view is then redrawn and
     * the listener notified.
     */
    public void clearArcsDates() {
        for (Arc arc : mArcsManager.getArcs()) {
            arc.setCalendar(null, false);
        }
        invalidate();
        onNeedCheckSegmentsCompletion();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void updateBubbleLocation(int bubblePos, Location location) {
        mBubblesManager.updateBubbleLocation(bubblePos, location);
    }


    public void onCalendarFragmentHide() {
        mBubblesManager.onCalendarFragmentHide();
    }

    /**
     * Uses the measured height, so it reflects the last measure pass rather than the current
     * layout.
     */
    int getPassengersViewHeight() {
        return mPassengersView.getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only a real size or position change triggers the managers to recompute their layout and
        // restarts pin beating for every bubble.
        if (changed) {
            //needed to the mBubblesManager.onFirstDraw call after layout change
            mIsDrawCalled = false;

            mBubblesManager.onSegmentsViewLayout();
            mRecycleBarManager.onSegmentsViewLayout();
            mFakeAddBubbleManager.onSegmentsViewLayout();

            startTextSizeBeating();
        }
    }

    /**
     * Returns true at the first arc with no date; with no arcs it returns false.
     */
    public boolean isSomeArcWithoutTimeExist() {
        for (int i = 0; i < mArcsManager.getArcCount(); i++) {
            if (mArcsManager.getArc(i).getCalendar() == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * A bubble counts as connected if it has either an incoming or an outgoing arc; an empty
     * bubble list returns true.
     */
    public boolean isAllBubblesConnected() {
        for (Bubble bubble : getBubblesManager().getBubbles()) {
            if (bubble.getIncomingArc() == null && bubble.getOutcomingArc() == null) {
                return false;
            }
        }
        return true;
    }

    private void startTextSizeBeating() {
        for (Bubble b : mBubblesManager.getBubbles()) {
            b.updatePinBeating();
        }
    }

    /**
     * Besides stopping the beat, resets every pin and the arcs' text to their default size so no
     * bubble is left mid-animation.
     */
    private void stopTextSizeBeating() {
        for (Bubble b : mBubblesManager.getBubbles()) {
            b.stopPinBeating();
            b.setDefaultPinSize();
        }
        mArcsManager.setDefaultTextSize();
    }

    public void onStart() {
        startTextSizeBeating();
    }

    public void onStop() {
        // Fake hint arcs are stopped before beating is reset, so nothing animates while the host
        // is stopped.
        stopFakes();
        stopTextSizeBeating();
    }

    /**
     * Stops at the first bubble whose animation is running; bubbles checked before it are reset to
     * the default pin size, and bubbles after it are left untouched.
     */
    boolean iPinsOrTextSizeAnimationStarted() {
        for (Bubble b : mBubblesManager.getBubbles()) {
            if (b.isAnimationStarted()) {
                return true;
            } else {
                b.setDefaultPinSize();
            }
        }

        return false;
    }

    public void setToucheable(boolean toucheable) {
        mToucheable = toucheable;
    }

    /////SEARCH ANIMATION/////
    public void startSearchAnimation() {
        // Stops the fake hint arcs so they don't animate over the search; the screen stays on
        // until onSearchAnimationStopped clears the flag.
        mIsSearchAnimationStarted = true;
        mArcsManager.startSearchAnimation();
        stopFakes();
        updateFakeAddBubbleManager();

        // keep the screen on while searching
        setKeepScreenOn(true);
    }

    /**
     * Leaves keep-screen-on as it is; that flag is cleared in onSearchAnimationStopped.
     */
    public void stopSearchAnimation() {
        mIsSearchAnimationStarted = false;
        mArcsManager.stopSearchAnimation();
    }

    /**
     * Walks the arcs in order and opens the calendar for the first one with no date. If every arc
     * is dated, it continues from the last arc's end bubble to the next bubble that has no
     * outgoing arc. With no arcs it joins bubble 0 to bubble 1, which requires at least two
     * bubbles. For example, with arcs [A dated, B undated], the calendar opens for index 1.
     */
    public void performArcSetAndDatePick() {
        if (mArcsManager.getArcCount() != 0) {
            for (int i = 0; i < mArcsManager.getArcs().size(); ++i) {
                Arc lastArc = mArcsManager.getArcs().get(i);
                if (lastArc.getCalendar() == null) {
                    mArcsManager.onShowCalendarFragment(i);
                    break;
                } else if (i == mArcsManager.getArcCount() - 1) {
                    Bubble bubbleOut = lastArc.getEndBubble();
                    Bubble bubbleIn = getNextBubbleAllowedToArc(bubbleOut);

                    mBubblesManager.addContinuedArcAndShowCalendar(bubbleOut, bubbleIn);
                }
            }
        } else {
            //first use case
            Bubble bubbleOut = mBubblesManager.getBubbles().get(0);
            Bubble bubbleIn = mBubblesManager.getBubbles().get(1);

            mBubblesManager.addContinuedArcAndShowCalendar(bubbleOut, bubbleIn);
        }
    }

    /**
     * Starts just after bubbleOut's index, wrapping from the last index to 0, and checks every
     * other bubble once (count minus one steps). It returns the first bubble with no outgoing arc,
     * or null. For example, with 4 bubbles and bubbleOut at index 2, it checks indexes 3, 0 and 1.
     */
    private Bubble getNextBubbleAllowedToArc(Bubble bubbleOut) {
        int currentInd = mBubblesManager.getBubbleIndex(bubbleOut);
        for (int i = 0; i < mBubblesManager.getBubbleCount() - 1; ++i) {
            if (currentInd == mBubblesManager.getBubbleCount() - 1) {
                currentInd = 0;
            } else {
                ++currentInd;
            }

            Bubble bubble = mBubblesManager.getBubbles().get(currentInd);
            if (bubble.getOutcomingArc() == null) {
                return bubble;
            }
        }

        return null;
    }

    /**
     * Acts only when the object picked by setObjecForAnimate is a Bubble, opening the location
     * picker for that bubble's index with the flag true.
     */
    public void performFromLocationPick() {
        if (mBubblesManager.getSegmentsView().mVisualObjectForAnimate instanceof Bubble) {
            int idx = mBubblesManager.getBubbles().indexOf(
                    mBubblesManager.getSegmentsView().mVisualObjectForAnimate);
            mBubblesManager.onShowLocationsFragment(idx, true);
        }
    }

    /**
     * With fewer than two bubbles, it opens the picker from bubble 0 at the fake add bubble's
     * position, which requires at least one bubble. Independently, if the animate target is a
     * Bubble, it opens the picker for that bubble with the flag false, so both steps can run in
     * one call.
     */
    public void performToLocationPick() {
        if (mBubblesManager.getBubbleCount() < 2) {
            mBubblesManager.showLocationsFragmentAfterPathTouchUp(
                    mBubblesManager.getBubbles().get(0),
                    mFakeAddBubbleManager.getPositionOfFakeAddBubble().x,
                    mFakeAddBubbleManager.getPositionOfFakeAddBubble().y);
        }
        if (mBubblesManager.getSegmentsView().mVisualObjectForAnimate instanceof Bubble) {
            int idx = mBubblesManager.getBubbles().indexOf(
                    mBubblesManager.getSegmentsView().mVisualObjectForAnimate);
            mBubblesManager.onShowLocationsFragment(idx, false);
        }
    }

    void setFakeArcsManagerArcAdded() {
        mFakeArcsManager.setIsArcAdded();

    }

    void updateFakeAddBubbleManager() {
        mFakeAddBubbleManager.update();
    }

    void clearFakeAddBubbleManager() {
        mFakeAddBubbleManager.clear();
    }

    ////FAKE ANIMATIONS////
    public void startFakes() {
        // The fake arcs started here are stopped again by onStop, startSearchAnimation and
        // stopAnimators.
        mFakeArcsManager.startFakeArcs();
    }

    void stopFakes() {
        mFakeArcsManager.stopFakeArcs();
    }

    public boolean isSearchAnimationStarted() {
        return mIsSearchAnimationStarted;
    }

    public boolean isAnimationStarted() {
        // Only the bubbles and arcs managers are consulted; the fake managers are not.
        return mBubblesManager.isAnimationStarted() || mArcsManager.isAnimationStarted();
    }

    private void onFirstDraw() {
        mBubblesManager.onFirstDraw();
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw is not called, so View's own background and onDraw are not painted by this
        // override.
        if (!mFreezeDraw) {
            if (!mIsDrawCalled) {
                onFirstDraw();
                mIsDrawCalled = true;
            }

            // The fake add bubble gets its own clipped pass, and the clip is restored right after
            // it so the paths layer can cover the full view.
            setClipRect(canvas);
            mFakeAddBubbleManager.redraw(canvas);
            removeClipRect(canvas);

            //draw plus path objects before arcs
            mPathsManager.redraw(canvas);

            //restrict drawing to the area above the passengers view and the recycle bar
            setClipRect(canvas);
            // Inside the clip, arcs are painted before bubbles so bubbles appear on top; objects
            // being dragged are skipped here and drawn by redrawDraggingObjects.
            mFakeArcsManager.redraw(canvas);
            mArcsManager.redrawNotDraggingArcs(canvas);
            mBubblesManager.redrawNotDraggingBubbles(canvas);
            removeClipRect(canvas);

            //draw remove manager or recycle bar without any restrictions
            mRemoveManager.redraw(canvas);
            mRecycleBarManager.redraw(canvas);
        }
    }

    /**
     * Paints only the objects being dragged, arcs before bubbles, so a caller can layer them above
     * everything that draw paints.
     */
    void redrawDraggingObjects(Canvas canvas) {
        mArcsManager.redrawDraggingArcs(canvas);
        mBubblesManager.redrawDraggingBubbles(canvas);
    }

    /**
     * Saves the canvas, then intersects the clip with a rectangle from the top of the view down to
     * the higher of the passengers view's visual top and the recycle bar's top. For example, a top
     * of 1500 with translationY 200 gives 1700; with the bar at 1600, the clip ends at 1600. Every
     * call must be paired with removeClipRect. The translation is truncated to an int.
     */
    private void setClipRect(Canvas canvas) {
        int passengersViewTop = mPassengersView.getTop() + (int)mPassengersView.getTranslationY();
        canvas.save();
        canvas.clipRect(
                0,
                0,
                getWidth(),
                Math.min(passengersViewTop, mRecycleBarManager.getBarTop()),
                Region.Op.INTERSECT);
    }

    private void removeClipRect(Canvas canvas) {
        // Restoring the canvas saved in setClipRect widens the clip back to the whole view for the
        // layers drawn after it (canvases since API 28 ignore a UNION clip).
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Stays true on every path below the passengers-area check, so the view consumes the whole
        // gesture.
        boolean processed = true;

        int eventAction = TouchUtils.getAction(event);

        //touches starting over the passengers view are not handled here
        if (eventAction == MotionEvent.ACTION_DOWN
                && TouchUtils.getPointerPosY(event) >= getHeight() - mPassengersView.getHeight()) {
            return false;
        }

        if (!mToucheable) {
            return processed;
        }

        // The detector sees each event first, so down, tap and long-press dispatch reaches the
        // managers before move or up routing; its return value is ignored.
        mGestureDetector.onTouchEvent(event);

        // Down and pointer-down events reach the managers only through the gesture detector;
        // moves, ups, pointer-ups and cancels are routed directly, with a flag telling a cancel
        // apart from an up.
        if (eventAction == MotionEvent.ACTION_MOVE) {
            mManagers.onMove(event);
        } else if (eventAction == MotionEvent.ACTION_UP
                || eventAction == MotionEvent.ACTION_POINTER_UP
                || eventAction == MotionEvent.ACTION_CANCEL) {
            mManagers.onTouchUpOrCancel(event, eventAction == MotionEvent.ACTION_CANCEL);
        }

        return processed;
    }

    /**
     * Its return values don't affect the view, because onTouchEvent ignores the detector's result.
     */
    private class GestureListener extends BaseGestureDetectorListener {
        @Override
        public boolean onDown(MotionEvent e) {
            mManagers.onTouchDown(e);
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            mManagers.onLongPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            mManagers.onSingleTap(e);
            return false;
        }
    }

    public void clearPaths() {
        // Both the paths and remove managers are cleared and then given touchUp, ending any
        // gesture they were tracking.
        mPathsManager.clear();
        mPathsManager.touchUp();

        mRemoveManager.clear();
        mRemoveManager.touchUp();
    }

    public boolean isComplete() {
        // Needs at least two bubbles. Fewer arcs than bubbles minus one fails, except when there
        // are exactly two arcs and allArcsConnected is false. For example, 3 bubbles with 1 arc
        // returns false, while 4 bubbles with 2 unconnected arcs goes on to the checks below.
        // Every bubble then needs a location and every arc a date.
        if (mBubblesManager.getBubbles().size() == 0 || mBubblesManager.getBubbles().size() == 1) {
            return false;
        }

        if (mArcsManager.getArcCount() < mBubblesManager.getBubbles().size() - 1) {
            if (!(mArcsManager.getArcCount() == 2 && !mArcsManager.allArcsConnected())) {
                return false;
            }
        }

        for (Bubble bubble : mBubblesManager.getBubbles()) {
            if (bubble.getLocation() == null) {
                return false;
            }
        }

        for (Arc arc : mArcsManager.getArcs()) {
            if (arc.getCalendar() == null) {
                return false;
            }
        }

        return true;
    }

    public List<Arc> getArcs() {
        return mArcsManager.getArcs();
    }

    /**
     * For each arc it returns true if the endpoint codes are equal or their cities match.
     * Non-airport endpoints are then replaced by their airports-table entry for the same code,
     * keeping the original when the lookup gives null, and the cities are compared again. Every
     * arc's bubbles must already have locations, since getCode is called on them.
     */
    public boolean isDuplicateLocationExists() {
        for (Arc arc : mArcsManager.getArcs()) {
            Location fromLocation = arc.getStartBubble().getLocation();
            Location toLocation = arc.getEndBubble().getLocation();

            if (fromLocation.getCode().equals(toLocation.getCode())) {
                return true;
            }

            if (isDuplicateLocationExistsStaff(fromLocation, toLocation)) {
                return true;
            }

            if (!fromLocation.isAirport()) {
                fromLocation = mLocationsDatabaseModel.getLocationFromAirports(fromLocation.getCode());
                if (fromLocation == null) {
                    fromLocation = arc.getStartBubble().getLocation();
                }
            }

            if (!toLocation.isAirport()) {
                toLocation = mLocationsDatabaseModel.getLocationFromAirports(toLocation.getCode());
                if (toLocation == null) {
                    toLocation = arc.getEndBubble().getLocation();
                }
            }

            if (isDuplicateLocationExistsStaff(fromLocation, toLocation)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A non-airport location uses its own code as its city code, and an airport uses its city's
     * code, or "" when the city or its code is null. An empty code on either side never matches,
     * so an airport with no city always returns false here.
     */
    private boolean isDuplicateLocationExistsStaff(Location fromLocation, Location toLocation) {
        String fromCityCode;
        String toCityCode;

        if (!fromLocation.isAirport()) {
            fromCityCode = fromLocation.getCode();
        } else {
            fromCityCode = fromLocation.getCity() == null ? "" :
                    fromLocation.getCity().getCode() == null ? "" :
                            fromLocation.getCity().getCode();
        }

        if (!toLocation.isAirport()) {
            toCityCode = toLocation.getCode();
        } else {
            toCityCode = toLocation.getCity() == null ? "" :
                    toLocation.getCity().getCode() == null ? "" :
                            toLocation.getCity().getCode();
        }

        if (!fromCityCode.equals("") && !toCityCode.equals("")) {
            if (fromCityCode.equals(toCityCode)) {
                return true;
            }
        }

        return false;
    }

    public String getSearchPath() {
        // Returns null while the route is incomplete, so the loop below can rely on every location
        // and date being present.
        if (!isComplete()) {
            return null;
        }

        StringBuilder searchPath = new StringBuilder();
        // Each arc adds "start-end/date", with a "/" between arcs and none after the last. For
        // example, arcs A→B on d1 and B→C on d2 give "A-B/d1/B-C/d2". Codes are URL-encoded as
        // UTF-8, and if encoding throws, the raw code stays in place.
        for (int i = 0; i < mArcsManager.getArcCount(); ++i) {
            Arc arc = mArcsManager.getArc(i);
            String startCode = arc.getStartBubble().getLocation().getCode();
            String endCode = arc.getEndBubble().getLocation().getCode();

            try {
                startCode = URLEncoder.encode(startCode, "utf-8");
                endCode = URLEncoder.encode(endCode, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            searchPath
                    .append(startCode)
                    .append("-")
                    .append(endCode)
                    .append("/")
                    .append(TimeUtils.calendarToStringWithoutTimeZone(arc.getCalendar(), TimeUtils.DATE_FORMAT_YYYYMMDD))
                    .append(i == mArcsManager.getArcCount() - 1 ? "" : "/");
        }

        return searchPath.toString();
    }

    public String getLocationsPathForFaresTitleHtml() {
        SpannedStringBuilder stringBuilder = new SpannedStringBuilder(getContext());
        String prevToCode = null;

        // The first arc writes its from-code in white. A later arc writes a space and its
        // from-code only when it differs from the previous to-code, so a connected route shows
        // each code once. For example, A→B, B→C gives "A | B | C", while A→B, C→D gives "A | B C |
        // D". prevToCode is never read while null, because i > 0 is checked first.
        for (int i = 0; i < mArcsManager.getArcCount(); ++i) {
            Arc arc = mArcsManager.getArc(i);
            String fromCode = arc.getStartBubble().getLocation().getCode();
            String toCode = arc.getEndBubble().getLocation().getCode();

            if (i > 0 && !prevToCode.equals(fromCode)) {
                stringBuilder
                        .append(" ")
                        .setTextColorRes(R.color.white)
                        .append(fromCode)
                        .unsetTextColor();
            } else if (i == 0) {
                stringBuilder
                        .setTextColorRes(R.color.white)
                        .append(fromCode)
                        .unsetTextColor();
            }

            // The separator takes the segment colour for arc index i, and the to-code is always
            // white.
            stringBuilder
                    .setTextColor(ColorHelper.getSegmentColorByPosition(getResources(), i))
                    .append(" | ")
                    .unsetTextColor()
                    .setTextColorRes(R.color.white)
                    .append(toCode)
                    .unsetTextColor();

            prevToCode = toCode;
        }

        return Html.toHtml(stringBuilder.build());
    }

    public void clear() {
        // Every registered manager is cleared; afterwards only the bubbles manager accepts
        // touches, and the remove, paths and arcs managers are switched off.
        for (BaseManager manager : mManagers) {
            manager.clear();
        }

        mBubblesManager.setToucheable(true);
        mRemoveManager.setToucheable(false);
        mPathsManager.setToucheable(false);
        mArcsManager.setToucheable(false);

        invalidate();
    }

    /**
     * Snapshot of the bubbles, arcs and fake arcs manager states, kept Serializable so it can go
     * into a Bundle with putSerializable.
     */
    public static class SavedState implements Serializable {
        BubblesManager.SavedState bubblesManagerState;
        public ArcsManager.SavedState arcsManagerState;
        private FakeArcsManager.SavedState fakeArcsManagerState;

        private SavedState(SegmentsView segmentsView) {
            bubblesManagerState = segmentsView.mBubblesManager.getSavedState();
            arcsManagerState = segmentsView.mArcsManager.getSavedState();
            fakeArcsManagerState = segmentsView.mFakeArcsManager.getSavedState();
        }

        private SavedState() {
        }

        private boolean isNecessaryToSave() {
            return arcsManagerState.isNecessaryToSave();
        }

        public void save(Bundle b) {
            b.putSerializable("bubblesManagerState", bubblesManagerState);
            // The arcs state is written only when it reports that it needs saving, and the
            // saveArcs flag records which case applied so read can match it.
            boolean saveArcs = arcsManagerState.isNecessaryToSave();
            b.putBoolean("saveArcs", saveArcs);
            if (saveArcs) {
                b.putSerializable("arcsManagerState", arcsManagerState);
            }
            b.putSerializable("fakeArcsManagerState", fakeArcsManagerState);
        }

        /**
         * When saveArcs is false or missing (getBoolean defaults to false), a fresh empty
         * ArcsManager.SavedState is used in place of stored arcs. The keys here must match those
         * written in save.
         */
        public static SavedState read(Bundle b) {
            SavedState savedState = new SavedState();
            savedState.fakeArcsManagerState = (FakeArcsManager.SavedState)b.getSerializable("fakeArcsManagerState");
            boolean saveArcs = b.getBoolean("saveArcs");
            if (saveArcs) {
                savedState.arcsManagerState = (ArcsManager.SavedState)b.getSerializable("arcsManagerState");
            } else {
                savedState.arcsManagerState = new ArcsManager.SavedState();
            }
            savedState.bubblesManagerState = (BubblesManager.SavedState)b.getSerializable("bubblesManagerState");
            return savedState;

        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The super state is nested under "super" in a Bundle, which is the layout
        // onRestoreInstanceState casts to and reads back.
        Bundle b = new Bundle();
        b.putParcelable("super", super.onSaveInstanceState());

        SavedState savedState = new SavedState(this);
        savedState.save(b);

        return b;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle b = (Bundle) state;
        super.onRestoreInstanceState(b.getParcelable("super"));

        SavedState savedState = SavedState.read(b);

        // Managers are restored first, then the listener is notified so the host can re-check
        // completion against the restored route.
        setSavedState(savedState);
        onNeedCheckSegmentsCompletion();
    }

    public SavedState getSavedState() {
        return new SavedState(this);
    }

    /**
     * Restores the bubbles manager, then the arcs manager, then the fake arcs manager.
     */
    public void setSavedState(SavedState savedState) {
        mBubblesManager.restoreFromSavedState(savedState.bubblesManagerState);
        mArcsManager.restoreFromSavedState(savedState.arcsManagerState);
        mFakeArcsManager.restoreFromSavedState(savedState.fakeArcsManagerState);
    }

    void onFragmentShow() {
        if (mListener != null) {
            mListener.onFragmentShow();
        }
    }

    void onSearchAnimationStopped() {
        if (mListener != null) {
            mListener.onSearchAnimationStopped();
        }

        // After the listener hears of it, the fake add bubble is refreshed and the keep-screen-on
        // flag set in startSearchAnimation is cleared.
        updateFakeAddBubbleManager();
        // allow the screen to turn off again
        setKeepScreenOn(false);
    }

    void onNeedCheckSegmentsCompletion() {
        if (mListener != null) {
            mListener.onNeedCheckSegmentsCompletion();
        }
    }

    void onAnimationStopped() {
        if (mListener != null) {
            mListener.onAnimationStopped();
        }
    }

    void onStartBubbleOrArcDragging() {
        if (mListener != null) {
            mListener.onStartBubbleOrArcDragging();
        }
    }

    public boolean isBubbleOrArcDragging() {
        return mBubblesManager.isDragging() || mArcsManager.isDragging();
    }

    public void stopAnimators() {
        mBubblesManager.stopAnimators();
        mArcsManager.stopAnimators();
        stopFakes();
    }

    /**
     * May be null. It is set by setObjecForAnimate and read by performFromLocationPick,
     * performToLocationPick and startBeatAnimation.
     */
    public VisualObject mVisualObjectForAnimate;

    /**
     * Clears the target, prefers the first incomplete item along the arcs, and falls back to the
     * first bubble without a location. A beat runnable is then posted for 3000 ms later whether or
     * not a target was found; with a null target, startBeatAnimation does nothing.
     */
    void setObjecForAnimate() {
        mVisualObjectForAnimate = null;

        VisualObject visualObjectForAnimate = findElForAnimationOnArc();
        if (visualObjectForAnimate != null) {
            mVisualObjectForAnimate = visualObjectForAnimate;
        } else {
            visualObjectForAnimate = findElForAnimationOnBubble();
            if (visualObjectForAnimate != null) {
                mVisualObjectForAnimate = visualObjectForAnimate;
            }
        }

        postDelayed(new StartBeatAnimationRunnable(), 3000);
    }

    private VisualObject findElForAnimationOnBubble() {
        for (Bubble bubbles : mBubblesManager.getBubbles()) {
            if (bubbles.getLocation() == null) {
                return bubbles;
            }
        }
        return null;
    }


    /**
     * Checks each arc in order: start bubble, then end bubble, then date. For example, with arcs
     * [A→B dated, B→C where C has no location], it returns C.
     */
    VisualObject findElForAnimationOnArc() {
        for (Arc arc : getArcs()) {
            Bubble bubble = arc.getStartBubble();
            if (bubble.getLocation() == null) {
                return bubble;
            }

            bubble = arc.getEndBubble();
            if (bubble.getLocation() == null) {
                return bubble;
            }

            if (arc.getCalendar() == null) {
                return arc;
            }
        }

        return null;
    }

    /**
     * When it runs, it hands startBeatAnimation to mUiHandler, which runs it on that handler's
     * looper thread.
     */
    private class StartBeatAnimationRunnable extends AbortableRunnable {
        @Override
        protected void execute() {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    startBeatAnimation();
                }
            });
        }
    }

    /**
     * A Bubble target starts pin beating, an Arc target starts its beating animation, and a null
     * or other target does nothing.
     */
    public void startBeatAnimation() {
        if (mVisualObjectForAnimate instanceof Bubble) {
            ((Bubble) mVisualObjectForAnimate).updatePinBeating();
        } else if (mVisualObjectForAnimate instanceof Arc) {
            ((Arc) mVisualObjectForAnimate).startBeatingAnimation();
        }
    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread that constructs this
     * view, because field initializers run during construction.
     */
    private Handler mUiHandler = new Handler();

    public synchronized boolean isFreezeDraw() {
        return mFreezeDraw;
    }

    /**
     * Freezing hides the bubbles, arcs and fake add bubble managers. Unfreezing shows them and
     * invalidates, so the next draw repaints every layer.
     */
    public synchronized void setFreezeDraw(boolean freezeDraw) {
        mFreezeDraw = freezeDraw;
        mBubblesManager.setVisibility(!freezeDraw);
        mArcsManager.setVisibility(!freezeDraw);
        mFakeAddBubbleManager.setVisibility(!freezeDraw);
        if (!freezeDraw) {
            invalidate();
        }
    }
}
