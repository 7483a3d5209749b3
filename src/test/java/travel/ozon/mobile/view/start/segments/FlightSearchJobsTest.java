/*
 * Drives the flight search screen through its SegmentsView, where places are bubbles and legs are
 * arcs between them, using taps and drawn gestures at real coordinates. Each test calls start,
 * then tapSegments on a bubble or on the add point to open a LocationsFragment. It types to filter
 * places, picks a row, taps a day in the calendar and confirms through menu. settle runs after
 * every step so animations and loading finish before the next one. Results are read back from the
 * bubbles, arcs, search path, stored preferences and the fares requests the BookingServer
 * recorded.
 */
package travel.ozon.mobile.view.start.segments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static travel.ozon.mobile.AppHost.tap;

import android.Manifest;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import bookingserver.BookingServer;
import travel.ozon.mobile.App;
import travel.ozon.mobile.AppHost;
import travel.ozon.mobile.R;
import travel.ozon.mobile.view.start.MainActivity;
import travel.ozon.mobile.view.start.locations.LocationsFragment;

/**
 * Flight search jobs on the start screen, each from the app's start: the route planner
 * with its place search, the dates, passengers and class, and the search itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlightSearchJobsTest {

    private BookingServer mServer;
    /**
     * Set by start, together with mSegments; every helper that touches the screen needs both.
     */
    private MainActivity mMain;
    private SegmentsView mSegments;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Origin from the phone's place, then airports and cities found by typed text, three cities in a row. */
    @Test
    public void routeOfThreeCitiesFromNearestAirportAndTypedNames() throws Exception {
        // the user allows the location prompt; the phone is in Kazan
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location kazan = new Location(LocationManager.GPS_PROVIDER);
        kazan.setLatitude(55.79);
        kazan.setLongitude(49.12);
        // Both timestamps are set to now, so the simulated fix carries current times.
        kazan.setTime(System.currentTimeMillis());
        kazan.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(kazan);
        start();
        assertEquals("KZN", bubble(0).getLocation().getCode());

        // the nearest airport is offered first, with its distance; a text that matches nothing says so
        tapSegments(bubble(0).getPos());
        LocationsFragment from = locations();
        List<String> rows = rows(from);
        assertEquals("Nearest airports", rows.get(0));
        assertTrue(rows.toString(), rows.get(1).startsWith("Kazan KZN 2"));   // Kazan airport is 21 km out
        type(from, "Zzz");
        assertTrue(from.getView().findViewById(R.id.text_no_matches).isShown());
        type(from, "Моск");
        assertEquals("[Moscow MOW, Vnukovo VKO, Sheremetyevo SVO, Domodedovo DME]", rows(from).toString());
        // Row 2 counts from zero in the list checked just above, so the third row is picked.
        pick(from, 2);
        assertEquals("SVO", bubble(0).getLocation().getCode());

        tapSegments(addBubble());
        LocationsFragment to = locations();
        type(to, "Питер");
        pick(to, 0);
        tapDate(daysAhead(7));
        menu(R.string.common_done);

        // a third city: a tap on free space adds a bubble, its place typed in Latin letters
        tapSegments(new Point(mSegments.getWidth() / 5, mSegments.getHeight() / 5));
        assertEquals(3, mSegments.getBubblesManager().getBubbleCount());
        tapSegments(bubble(2).getPos());
        LocationsFragment third = locations();
        type(third, "sochi");
        pick(third, 0);
        // a finger drawn from Saint Petersburg to Sochi makes the second leg
        drag(bubble(1).getPos(), bubble(2).getPos());

        System.out.println("Shown: route of three cities -> " + AppHost.screenshot(mMain, "flights-route"));
        List<String> legs = new ArrayList<>();
        for (Arc arc : mSegments.getArcs()) {
            legs.add(arc.getStartBubble().getLocation().getCode() + "-" + arc.getEndBubble().getLocation().getCode());
        }
        assertEquals("[SVO-LED, LED-AER]", legs.toString());
        // The leg drawn to the third city got no date, so at least one arc is still without a
        // time.
        assertTrue(mSegments.isSomeArcWithoutTimeExist());
        // the places picked are kept as the user's history, most recent first
        List<String> history = new ArrayList<>();
        for (travel.ozon.mobile.model.common.Location l : App.getInstance().model.userLocationsDatabaseModel.getUserLocations(Collections.<String>emptySet())) {
            history.add(l.getCode());
        }
        // containsAll checks membership only, so the most-recent-first order is not verified here.
        assertTrue(history.toString(), history.containsAll(List.of("SVO", "LED", "AER")));
    }

    /** A date for each leg of a round trip, the return leg's calendar opened from its arc. */
    @Test
    public void datesForBothLegsOfARoundTrip() throws Exception {
        start();
        Calendar out = daysAhead(9);
        Calendar back = daysAhead(13);
        oneWay("Моск", 0, "Питер", out);
        // the way back: a finger drawn from Saint Petersburg to Moscow, then a tap on its "?"
        drag(bubble(1).getPos(), bubble(0).getPos());
        // Drawing back to the first bubble adds a second arc instead of replacing the first.
        assertEquals(2, mSegments.getArcs().size());
        Arc backArc = mSegments.getArcs().get(1);
        assertEquals("LED", backArc.getStartBubble().getLocation().getCode());
        // A tap at the arc's own position opens the calendar for that leg.
        tapSegments(backArc.getPos());
        tapDate(back);
        menu(R.string.common_done);
        System.out.println("Shown: round trip with dates -> " + AppHost.screenshot(mMain, "flights-dates"));

        // Row 0 for the Moscow text is the city code MOW, so both legs use it rather than an
        // airport.
        assertEquals("MOW-LED/" + ymd(out) + "/LED-MOW/" + ymd(back), mSegments.getSearchPath());
        mMain.findViewById(R.id.avia_search_btn).performClick();
        AppHost.waitFor(() -> mServer.getRequests().stream().anyMatch(r -> r.startsWith("GET /api/fares/")));
        // The fares path adds adult-child-infant counts, the class and a flag after the legs: one
        // adult and economy here.
        assertTrue(mServer.getRequests().toString(), mServer.getRequests().contains(
                "GET /api/fares/MOW-LED/" + ymd(out) + "/LED-MOW/" + ymd(back) + "/1-0-0/economy/false"));
    }

    /** Four seats tapped into two adults, a child and an infant, class switched to business; the search asks for them. */
    @Test
    public void passengersAndBusinessClassGoIntoTheSearch() throws Exception {
        start();
        View seats = mMain.findViewById(R.id.view_passengers_staff);
        // A seat is a sixth of the view's width; seat * 2 + seat / 2 is the middle of the third
        // sixth, 250 for a 600-pixel view.
        int seat = seats.getWidth() / 6;
        tap(seats, seat * 2 + seat / 2, seats.getHeight() / 2);   // the third seat: two more adults
        assertEquals("3 adults", latestToast());
        tap(seats, seat * 2 + seat / 2, seats.getHeight() / 2);   // the same seat again: a child
        tap(seats, seat / 2, seats.getHeight() / 2);   // the first seat: an adult with an infant on the lap
        // the ages come from the reference data's MaxAgeChild and MaxAgeInfant
        assertEquals("2 adults\n1 child under 12\n1 infant under 2", latestToast());
        View travelClass = mMain.findViewById(R.id.view_travel_class);
        tap(travelClass, travelClass.getWidth() / 2, travelClass.getHeight() / 2);
        assertEquals("Business", latestToast());
        System.out.println("Shown: passengers and class -> " + AppHost.screenshot(mMain, "flights-passengers"));
        // kept for the next start
        assertEquals(Integer.valueOf(2), travel.ozon.mobile.model.common.preferences.Preferences.INSTANCE.adultCount.get());
        assertEquals(Integer.valueOf(1), travel.ozon.mobile.model.common.preferences.Preferences.INSTANCE.childCount.get());
        assertEquals(Integer.valueOf(1), travel.ozon.mobile.model.common.preferences.Preferences.INSTANCE.infantCount.get());

        Calendar day = daysAhead(12);
        oneWay("Моск", 0, "Казань", day);
        mMain.findViewById(R.id.avia_search_btn).performClick();
        AppHost.waitFor(() -> mServer.getRequests().stream().anyMatch(r -> r.startsWith("GET /api/fares/")));
        assertTrue(mServer.getRequests().toString(),
                mServer.getRequests().contains("GET /api/fares/MOW-KZN/" + ymd(day) + "/2-1-1/business/false"));
    }

    /** The same city at both ends is refused; a search is cancelled, the next one shows the lowest price, then the results. */
    @Test
    public void searchRefusesOneCityCancelsThenFindsFares() throws Exception {
        start();
        Calendar day = daysAhead(10);
        oneWay("Моск", 0, "Шереметьево", day);
        View search = mMain.findViewById(R.id.avia_search_btn);
        search.performClick();
        // The refusal is immediate: the toast is read right after the click, with no wait.
        assertEquals("Departure and destination must differ", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // the destination bubble changed to Kazan
        tapSegments(bubble(1).getPos());
        LocationsFragment to = locations();
        type(to, "Казань");
        pick(to, 0);

        search.performClick();
        // While the search runs the button reads Cancel; the second click stops it, and after
        // settle the label is back and the fares model is idle.
        assertEquals("Cancel", ((TextView) search).getText().toString());
        search.performClick();
        settle();
        assertEquals("Search", ((TextView) search).getText().toString());
        assertFalse(mMain.getApp().model.fares.isUpdating());

        search.performClick();
        AppHost.waitFor(() -> !mMain.getApp().model.fares.isUpdating());
        View fare = mMain.findViewById(R.id.view_fare);
        assertTrue(fare.isShown());
        String lowest = ((TextView) fare.findViewById(R.id.text_price)).getText().toString();
        System.out.println("Shown: lowest price while the results open -> " + AppHost.screenshot(mMain, "flights-lowest"));
        // Exactly one fares request, so neither the refused search nor the cancelled one reached
        // the server.
        assertEquals(List.of("GET /api/fares/MOW-KZN/" + ymd(day) + "/1-0-0/economy/false"),
                mServer.getRequests().stream().filter(r -> r.startsWith("GET /api/fares/")).collect(java.util.stream.Collectors.toList()));

        travel.ozon.mobile.view.results.FaresActivity results = AppHost.follow(travel.ozon.mobile.view.results.FaresActivity.class);
        settle();
        // The title may carry padding, hence the trim.
        assertEquals("MOW | KZN", results.getSupportActionBar().getTitle().toString().trim());
        ListView list = (ListView) results.findViewById(R.id.list_fares);
        // the first row (after the filters header) is the lowest price shown during the search
        assertEquals(lowest, ((TextView) list.getChildAt(1).findViewById(R.id.text_price)).getText().toString());
        assertTrue(list.getAdapter().getCount() > 2);
    }

    // --- the app and the user's hands ---

    private void start() {
        mMain = AppHost.startApp();
        // The first wait needs the flight fragment; the second needs the single origin bubble,
        // which later taps use as position 0.
        AppHost.waitFor(() -> mMain.getSupportFragmentManager().findFragmentByTag("AviaFragment") != null);
        mSegments = (SegmentsView) mMain.findViewById(R.id.view_segments);
        AppHost.waitFor(() -> mSegments.getBubblesManager().getBubbleCount() == 1);
        settle();
    }

    /** Origin and destination picked by typed text (the origin's row given), and the date of the flight. */
    private void oneWay(String fromText, int fromRow, String toText, Calendar day) throws Exception {
        tapSegments(bubble(0).getPos());
        LocationsFragment from = locations();
        type(from, fromText);
        pick(from, fromRow);
        tapSegments(addBubble());
        LocationsFragment to = locations();
        type(to, toText);
        pick(to, 0);
        tapDate(day);
        menu(R.string.common_done);
    }

    private static String ymd(Calendar day) {
        // %tF gives the ISO form: a four-digit year, then a two-digit month and day, joined by
        // dashes, as in the fares paths.
        return String.format(Locale.US, "%tF", day);
    }

    private Bubble bubble(int i) {
        return mSegments.getBubblesManager().getBubbles().get(i);
    }

    private static Calendar daysAhead(int days) {
        // Adding to DAY_OF_YEAR rolls over month and year ends, and the time of day stays that of
        // now.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        return day;
    }

    /** Where the "+ to" bubble stands under a first bubble that has its place. */
    private Point addBubble() throws Exception {
        // The private field mFakeAddBubbleManager is read by reflection; renaming it breaks this
        // helper only when it runs.
        java.lang.reflect.Field f = SegmentsView.class.getDeclaredField("mFakeAddBubbleManager");
        f.setAccessible(true);
        return ((FakeAddBubbleManager) f.get(mSegments)).getPositionOfFakeAddBubble();
    }

    /**
     * Lets animations and background work finish; the layout pass runs before the next frame is
     * drawn, as a display's traversal would.
     */
    private static void settle() {
        // Twenty passes of 50 ms advance the main looper by one simulated second, and the short
        // real sleeps give background threads time to post their results.
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        AppHost.idle();
    }

    private void tapSegments(Point p) {
        // The coordinates are relative to the segments view; tapSegments settles afterwards so the
        // opened fragment or new bubble is ready.
        AppHost.tap(mSegments, p.x, p.y);
        settle();
    }

    private static String latestToast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast().toString();
    }

    /** A finger drawn from one point to another, bowed to one side of the straight line. */
    private void drag(Point a, Point b) {
        // Touches go to the decor view, so each point is shifted by the segments view's offset in
        // the window.
        int[] at = new int[2];
        mSegments.getLocationInWindow(at);
        View root = mMain.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.x + at[0], a.y + at[1], 0));
        // (nx, ny) is the direction from a to b turned a quarter turn; dividing by its length
        // below keeps the bulge the same whatever the distance.
        float nx = -(b.y - a.y), ny = b.x - a.x;
        float len = (float) Math.hypot(nx, ny);
        for (int i = 1; i <= 20; i++) {
            float f = i / 20f;
            // The offset is sin(πf) × 120 pixels: zero at both ends and 120 at the middle. For a =
            // (0,0) and b = (100,0), nx = 0, ny = 100, len = 100, and at f = 0.5 bow = 1.2, so the
            // move is at (50, 120).
            float bow = (float) Math.sin(Math.PI * f) * 120 / len;
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    a.x + (b.x - a.x) * f + nx * bow + at[0], a.y + (b.y - a.y) * f + ny * bow + at[1], 0));
        }
        // Twenty moves 10 ms apart end at 200 ms, and the finger lifts at 220 ms exactly on b.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, b.x + at[0], b.y + at[1], 0));
        settle();
    }

    private void menu(int id) {
        // The item goes straight to onMenuItemSelected as an options-panel item, so it works
        // without a visible menu.
        mMain.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
        settle();
    }

    private LocationsFragment locations() {
        AppHost.waitFor(() -> mMain.getSupportFragmentManager().findFragmentByTag(LocationsFragment.TAG) != null
                && mMain.getSupportFragmentManager().findFragmentByTag(LocationsFragment.TAG).getView() != null);
        settle();
        return (LocationsFragment) mMain.getSupportFragmentManager().findFragmentByTag(LocationsFragment.TAG);
    }

    private void type(LocationsFragment fragment, String text) {
        ((EditText) fragment.getView().findViewById(R.id.edit_search)).setText(text);
        settle();
    }

    /** The rows the list shows: a header's text, or a place's name, code and distance. */
    private static List<String> rows(LocationsFragment fragment) {
        ListView list = (ListView) fragment.getView().findViewById(R.id.list_locations);
        List<String> rows = new ArrayList<>();
        // Only attached children are read, so rows out of sight are left out; a header row is
        // recognised by its shown header text.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.text_header);
            if (header.isShown()) {
                rows.add(header.getText().toString());
            } else if (row.findViewById(R.id.view_title).isShown()) {
                TextView distance = row.findViewById(R.id.text_distance);
                // The distance is appended only while shown, and trim drops the space left when
                // the name or code is empty.
                rows.add((((TextView) row.findViewById(R.id.text_name)).getText() + " " + ((TextView) row.findViewById(R.id.text_code)).getText()
                        + (distance.isShown() ? " " + distance.getText() : "")).trim());
            }
        }
        return rows;
    }

    private void pick(LocationsFragment fragment, int position) {
        ListView list = (ListView) fragment.getView().findViewById(R.id.list_locations);
        // position serves as both the list position and the child index, which matches only while
        // the list is scrolled to its top.
        list.performItemClick(list.getChildAt(position), position, position);
        settle();
    }

    /** Taps the calendar's cell of that day. */
    private void tapDate(Calendar day) throws Exception {
        AppHost.waitFor(() -> mMain.findViewById(R.id.list_calendar) != null);
        settle();
        View cell = findDay(mMain.findViewById(R.id.list_calendar), day);
        assertNotNull("no cell for " + day.getTime(), cell);
        cell.performClick();
        settle();
    }

    /** The calendar's cell of that day: its tag knows the date it shows. */
    public static View findDay(View view, Calendar day) throws Exception {
        Object tag = view.getTag();
        // Depth-first: a view matches only if it is shown and its tag returns the day, the
        // zero-based Calendar month and the year through getmDay, getmMonth and getmYear.
        if (tag != null && view.isShown()) {
            try {
                if (call(tag, "getmDay") == day.get(Calendar.DAY_OF_MONTH) && call(tag, "getmMonth") == day.get(Calendar.MONTH)
                        && call(tag, "getmYear") == day.get(Calendar.YEAR)) {
                    return view;
                }
            } catch (NoSuchMethodException notACell) {
                // another kind of tag
            }
        }
        // Children are searched in order and the first match is returned; null means no shown cell
        // holds that day.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findDay(((ViewGroup) view).getChildAt(i), day);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static int call(Object o, String name) throws Exception {
        // getMethod finds public methods only, inherited ones included; a tag without them throws
        // NoSuchMethodException, which findDay treats as not a calendar cell.
        Method m = o.getClass().getMethod(name);
        m.setAccessible(true);
        return (Integer) m.invoke(o);
    }
}
