/*
 * Runs the flight-results journeys end to end under Robolectric with native graphics. Each test
 * gets a local BookingServer and a started app, and types a one-way search on the start screen by
 * tapping bubbles, picking from location lists and the calendar, and choosing seats. It then walks
 * through results, filters, nearby dates, a fare, the availability check, the booking screen and
 * the fare rules. AppHost helpers follow or open each next activity, and settle pumps the looper
 * after every action so background work lands before reading. The server's request log records
 * what the app asked for, and fare rows are read as "price changes" strings, then split into
 * prices or change texts.
 */
package travel.ozon.mobile.view.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static travel.ozon.mobile.AppHost.back;
import static travel.ozon.mobile.AppHost.open;
import static travel.ozon.mobile.AppHost.tap;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import bookingserver.BookingServer;
import travel.ozon.mobile.AppHost;
import travel.ozon.mobile.view.start.segments.FlightSearchJobsTest;
import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.start.MainActivity;
import travel.ozon.mobile.view.start.locations.LocationsFragment;

/**
 * Flight results jobs, each from the start: a search on the start screen, then the
 * results, filters, other dates, the fare, the availability check and the fare rules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlightResultsJobsTest {

    /**
     * A new server for every test, stopped in tearDown, so its request log holds only that test's
     * calls.
     */
    private BookingServer mServer;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.startServer();
        mMain = AppHost.startApp();
        // No tap is sent until the flight search fragment exists, because search taps into its
        // views.
        AppHost.waitFor(() -> mMain.getSupportFragmentManager().findFragmentByTag("AviaFragment") != null);
        // the first bubble appears in the middle of the free area a moment after the first frame
        AppHost.idle();
        AppHost.idle();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** The fares found, cheapest first; after 45 minutes the screen asks to search again and does. */
    @Test
    public void resultsListThenSearchAgainWhenOutOfDate() throws Exception {
        // The day is relative to the current clock, so the searched date stays in the future
        // whenever the test runs.
        Calendar day = daysAhead(10);
        FaresActivity fares = search("Моск", "Питер", day, 2);
        // Cities typed in Russian show in the action bar title as city codes.
        assertEquals("MOW | LED", fares.getSupportActionBar().getTitle().toString().trim());
        List<String> rows = rows(fares);
        System.out.println("Shown: fares -> " + AppHost.screenshot(fares, "flights-fares") + " " + rows);
        // two fares with a change, then three direct ones, by price
        assertEquals(5, rows.size());
        // The rows are the failure message, so a mismatch prints what was actually shown.
        assertTrue(rows.toString(), rows.get(0).endsWith(" 1") && rows.get(1).endsWith(" 1") && rows.get(2).endsWith("Direct flight"));
        List<Integer> prices = prices(fares);
        List<Integer> sorted = new ArrayList<>(prices);
        Collections.sort(sorted);
        // Comparing against a sorted copy checks that the prices ascend without fixing their
        // values.
        assertEquals(sorted, prices);

        // 46 minutes is past the 45-minute limit. settle lets the periodic check run and show the
        // dialog.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(46));
        settle();
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                fares.getSupportFragmentManager().findFragmentByTag("dialogFaresResultsObsolete");
        assertNotNull(dialog);
        android.app.AlertDialog alert = (android.app.AlertDialog) dialog.getDialog();
        assertEquals("These search results are out of date.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // the start screen comes back with the same route and searches again
        mMain = AppHost.follow(MainActivity.class);
        FaresActivity again = AppHost.follow(FaresActivity.class);
        settle();
        String path = "GET /api/fares/MOW-LED/" + ymd(day) + "/2-0-0/economy/false";
        // The first number after the date matches the adults given to search (2 here), and the
        // date is formatted as by ymd. The same path twice means the repeat search kept route, day
        // and passengers.
        assertEquals(List.of(path, path), fareRequests());
        // The repeat search shows the same prices as the first.
        assertEquals(prices, prices(again));
    }

    /** Direct only, part of day and the extended filters (changes, their length, airline) each change the list. */
    @Test
    public void filtersChangeTheFaresShown() throws Exception {
        FaresActivity fares = search("Моск", "Питер", daysAhead(10), 1);
        assertEquals(5, rows(fares).size());
        // Toggling direct-only on and then off must bring all five rows back.
        fares.findViewById(R.id.direct_filter).performClick();
        settle();
        assertEquals(List.of("Direct flight", "Direct flight", "Direct flight"), transfers(fares));
        fares.findViewById(R.id.direct_filter).performClick();
        settle();
        assertEquals(5, rows(fares).size());

        // evening departures only: two of the direct fares have one
        fares.findViewById(R.id.time_filter).performClick();
        settle();
        fares.findViewById(R.id.filter_evening).performClick();
        settle();
        List<Integer> evening = prices(fares);
        assertEquals(2, evening.size());
        // and the night: none, the filters stay within reach
        fares.findViewById(R.id.filter_night).performClick();
        fares.findViewById(R.id.filter_evening).performClick();
        settle();
        assertEquals(0, rows(fares).size());
        assertTrue(fares.findViewById(R.id.empty_tip_view).isShown());
        // Closes the time filter panel before the extended filter is opened.
        fares.findViewById(R.id.time_filter).performClick();
        settle();

        // at most one change of up to 2 hours, S7 only
        fares.findViewById(R.id.filter_extented).performClick();
        FaresAirlinesFilterActivity filter = open(fares, FaresAirlinesFilterActivity.class);
        filter.findViewById(R.id.change_one).performClick();
        filter.findViewById(R.id.change_2_hours).performClick();
        ListView airlines = (ListView) filter.findViewById(R.id.list_airlines);
        // Only laid-out rows are searched, so the airline must be visible without scrolling. Its
        // row is clicked to select it.
        for (int i = 0; i < airlines.getChildCount(); i++) {
            TextView name = airlines.getChildAt(i).findViewById(R.id.text_airline);
            if (name != null && name.getText().toString().equals("S7 Airlines")) airlines.getChildAt(i).performClick();
        }
        // Apply is triggered through the menu callback with the item's id rather than through a
        // shown menu.
        filter.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.string.common_apply));
        back(filter, fares);
        settle();
        // S7 flies one direct fare and one with a 5 h 10 min change, which is too long
        assertEquals(List.of("Direct flight"), transfers(fares));
        System.out.println("Shown: filtered fares -> " + AppHost.screenshot(fares, "flights-filtered"));
    }

    /** The nearby dates, the cheapest picked for a new search of that day. */
    @Test
    public void otherDatesStartANewSearch() throws Exception {
        Calendar day = daysAhead(10);
        FaresActivity fares = search("Моск", "Казань", day, 1);
        // The from-price text is read before leaving the screen, because the assertion at the end
        // uses it.
        TextView cheaper = (TextView) fares.findViewById(R.id.text_other_dates_from_price);
        fares.findViewById(R.id.view_other_dates).performClick();
        FaresOtherDatesActivity other = open(fares, FaresOtherDatesActivity.class);
        System.out.println("Shown: nearby dates -> " + AppHost.screenshot(other, "flights-nearby-dates") + " " + cheaper.getText());
        // The first child of the first row holder is the week row around the searched day.
        FaresOtherDatesCalendarRowView row = (FaresOtherDatesCalendarRowView) ((ViewGroup) ((ViewGroup) other.findViewById(R.id.view_fares_other_dates_rows)).getChildAt(0)).getChildAt(0);
        List<String> days = new ArrayList<>();
        // Collects the day of month for all seven cells. The first is expected three days before
        // the search, so the searched day sits in the middle.
        for (int i = 0; i < 7; i++) days.add(String.valueOf(row.getHolder(i).getCalendar().get(Calendar.DAY_OF_MONTH)));
        Calendar first = (Calendar) day.clone();
        first.add(Calendar.DAY_OF_YEAR, -3);
        assertEquals(String.valueOf(first.get(Calendar.DAY_OF_MONTH)), days.get(0));
        // the cheapest day is chosen; midweek is cheaper than the searched day unless that is midweek too
        Calendar picked = row.getSelectedCalendar();
        // A day must already be selected when the screen opens.
        assertNotNull(picked);
        int weekDay = picked.get(Calendar.DAY_OF_WEEK);
        assertTrue(picked.getTime().toString(), weekDay == Calendar.WEDNESDAY || weekDay == Calendar.TUESDAY);
        // Searching from nearby dates returns to the start screen, which searches again for the
        // picked day.
        other.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.string.avia_search));
        mMain = AppHost.follow(MainActivity.class);
        FaresActivity again = AppHost.follow(FaresActivity.class);
        settle();
        // Expects exactly two searches: the original day, then the picked one. Both paths are
        // equal when the searched day was itself the cheapest.
        assertEquals(List.of("GET /api/fares/MOW-KZN/" + ymd(day) + "/1-0-0/economy/false",
                "GET /api/fares/MOW-KZN/" + ymd(picked) + "/1-0-0/economy/false"), fareRequests());
        // Only when a different day was picked must the teaser say cheaper and the new list start
        // below the old one.
        if (!ymd(picked).equals(ymd(day))) {
            assertTrue(cheaper.getText().toString(), cheaper.getText().toString().contains("cheaper"));
            assertTrue(prices(again).get(0) < prices(fares).get(0));
        }
    }

    /** The later of the two flights of a fare chosen; the check screen shows it, and its price is rechecked higher. */
    @Test
    public void laterFlightChosenWithinAFare() throws Exception {
        FaresActivity fares = search("Моск", "Питер", daysAhead(10), 2);
        // Opens the first direct fare in list order.
        FareActivity fare = openFare(fares, "Direct flight");
        View segment = ((ViewGroup) fare.findViewById(R.id.view_segments)).getChildAt(0);
        // The swipe switches the segment to its next flight before continuing.
        swipeUp(fare, segment);
        System.out.println("Shown: later flight chosen -> " + AppHost.screenshot(fare, "flights-fare"));
        fare.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.string.common_continue));
        FareCheckAvailabilityActivity check = open(fare, FareCheckAvailabilityActivity.class);
        List<String> header = texts(check.findViewById(R.id.view_order_header));
        // Aeroflot's evening flight
        assertTrue(header.toString(), header.stream().anyMatch(t -> t.contains("17:05")));
        assertTrue(header.toString(), header.contains("Аэрофлот"));
        // The booking screen opens straight after the check. The dialog with this tag carries the
        // price-rise message.
        travel.ozon.mobile.view.buy.AviaBuyActivity buy = open(check, travel.ozon.mobile.view.buy.AviaBuyActivity.class);
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                buy.getSupportFragmentManager().findFragmentByTag("dialogCheckAvailabilityLessPrice");
        assertNotNull(dialog);
        String message = ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
        // The amount may hold digits, spaces and commas, e.g. "The price has gone up by 1 200 RUB.
        // Continue?".
        assertTrue(message, message.matches("The price has gone up by [0-9 ,]+ RUB\\. Continue\\?"));
    }

    /** Five travellers do not fit on the later flight (4 seats): not available; on the morning flight they do. */
    @Test
    public void availabilityCheckedBeforeBooking() throws Exception {
        // Five adults are more than the later flight's four seats named above.
        FaresActivity fares = search("Моск", "Питер", daysAhead(10), 5);
        FareActivity fare = openFare(fares, "Direct flight");
        swipeUp(fare, ((ViewGroup) fare.findViewById(R.id.view_segments)).getChildAt(0));
        fare.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.string.common_continue));
        FareCheckAvailabilityActivity check = open(fare, FareCheckAvailabilityActivity.class);
        // the app asks three times, five seconds apart
        for (int i = 0; i < 3; i++) {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5));
            settle();
        }
        // Exactly three checks were made, one per 5-second step, before the failure dialog.
        assertEquals(3, availabilityRequests());
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                check.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment");
        assertNotNull(dialog);
        android.app.AlertDialog alert = (android.app.AlertDialog) dialog.getDialog();
        assertEquals("Seat availability could not be checked. Please try again.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        System.out.println("Shown: not available -> " + AppHost.screenshot(check, "flights-not-available"));
        // Dismisses the dialog, then backs out twice to reach the results list.
        alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        check.onBackPressed();
        back(check, fare);
        fare.onBackPressed();
        back(fare, fares);

        // the same fare with its morning flight: seats for all five, the price as found
        FareActivity again = openFare(fares, "Direct flight");
        again.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.string.common_continue));
        FareCheckAvailabilityActivity checkAgain = open(again, FareCheckAvailabilityActivity.class);
        travel.ozon.mobile.view.buy.AviaBuyActivity buy = open(checkAgain, travel.ozon.mobile.view.buy.AviaBuyActivity.class);
        // The fourth availability request overall is the single check for the morning flight.
        assertEquals(4, availabilityRequests());
        // No price-change dialog: the price stays as found.
        assertEquals(null, buy.getSupportFragmentManager().findFragmentByTag("dialogCheckAvailabilityLessPrice"));
        assertTrue(texts(buy.findViewById(R.id.view_content)).contains("Adult ticket 5"));
    }

    /** The flights of a fare with a change, its rules as sent and translated, and how to read them. */
    @Test
    public void flightDetailsAndFareRules() throws Exception {
        // The Paris search yields a fare with one change, opened through its " 1" row text.
        FaresActivity fares = search("Моск", "Париж", daysAhead(10), 1);
        FareActivity fare = openFare(fares, "1");
        fare.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.string.common_continue));
        FareCheckAvailabilityActivity check = open(fare, FareCheckAvailabilityActivity.class);
        travel.ozon.mobile.view.buy.AviaBuyActivity buy = open(check, travel.ozon.mobile.view.buy.AviaBuyActivity.class);
        buy.findViewById(R.id.text_airline).performClick();
        FareFlightsActivity flights = open(buy, FareFlightsActivity.class);
        List<String> legs = texts(flights.findViewById(R.id.view_content));
        System.out.println("Shown: flight details -> " + AppHost.screenshot(flights, "flights-details"));
        // both legs of the fare, through Saint Petersburg
        assertTrue(legs.toString(), legs.contains("DME") && legs.contains("ORY") && legs.stream().filter("LED"::equals).count() == 2);
        // each leg's flight as the airline's code and the number, e.g. "S7-600"
        assertEquals(legs.toString(), 2, legs.stream().filter(t -> t.matches("[A-Z0-9]{2}-\\d+")).count());
        flights.findViewById(R.id.view_fare_terms).performClick();
        travel.ozon.mobile.view.buy.FareTermsActivity terms = open(flights, travel.ozon.mobile.view.buy.FareTermsActivity.class);
        android.webkit.WebView web = (android.webkit.WebView) terms.findViewById(R.id.web);
        // The switcher between the sent and translated texts is shown.
        assertTrue(terms.findViewById(R.id.view_switcher).isShown());
        // The rules are loaded into the web view as data, first in the text as sent.
        assertTrue(org.robolectric.Shadows.shadowOf(web).getLastLoadData().data.startsWith("FARE&nbsp;RULES."));
        terms.findViewById(R.id.radio_text_translated).performClick();
        // The translated text is only checked after the translation request reaches the server.
        AppHost.waitFor(() -> mServer.getRequests().stream().anyMatch(r -> r.endsWith("/translation")));
        settle();
        assertTrue(org.robolectric.Shadows.shadowOf(web).getLastLoadData().data.startsWith("ПРАВИЛА&nbsp;ТАРИФА."));
        // the screen made anew from its saved state shows the translated rules again
        travel.ozon.mobile.view.buy.FareTermsActivity remade = AppHost.recreate(terms);
        assertTrue(org.robolectric.Shadows.shadowOf((android.webkit.WebView) remade.findViewById(R.id.web)).getLastLoadData().data
                .startsWith("ПРАВИЛА&nbsp;ТАРИФА."));
        remade.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.string.fare_terms_how_to_read));
        travel.ozon.mobile.view.buy.FareTermsHowToReadActivity howTo = open(remade, travel.ozon.mobile.view.buy.FareTermsHowToReadActivity.class);
        // The how-to page is loaded from a bundled asset.
        assertEquals("file:///android_asset/htmls/ru_how_to_read_terms.html",
                org.robolectric.Shadows.shadowOf((android.webkit.WebView) howTo.findViewById(R.id.web)).getLastLoadedUrl());
    }

    /** What each fare row shows: price and changes. */
    private static List<String> rows(FaresActivity fares) {
        ListView list = (ListView) fares.findViewById(R.id.list_fares);
        List<String> rows = new ArrayList<>();
        // A hidden list yields no rows. Only laid-out children are read, so rows below the visible
        // area are missed.
        if (!list.isShown()) return rows;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof FareView) {
                rows.add(((TextView) row.findViewById(R.id.text_price)).getText() + " " + ((TextView) row.findViewById(R.id.text_transfers)).getText());
            }
        }
        return rows;
    }

    private static List<Integer> prices(FaresActivity fares) {
        List<Integer> prices = new ArrayList<>();
        // The price is the text before the first space and must itself contain no space, or
        // parseInt throws: "9000 Direct flight" gives 9000.
        for (String row : rows(fares)) prices.add(Integer.parseInt(row.substring(0, row.indexOf(' '))));
        return prices;
    }

    private static List<String> transfers(FaresActivity fares) {
        List<String> transfers = new ArrayList<>();
        // Everything after the first space is the change text, e.g. "Direct flight" or "1".
        for (String row : rows(fares)) transfers.add(row.substring(row.indexOf(' ') + 1));
        return transfers;
    }

    private List<String> fareRequests() {
        List<String> found = new ArrayList<>();
        // Availability checks share the fares path prefix, so they are excluded by their ending.
        for (String r : mServer.getRequests()) if (r.startsWith("GET /api/fares/") && !r.endsWith("/availability")) found.add(r);
        return found;
    }

    private static Calendar daysAhead(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        return day;
    }

    private static String ymd(Calendar day) {
        // %tF prints yyyy-MM-dd (e.g. 2030-06-11), and the US locale keeps the digits ASCII for
        // comparison with request paths.
        return String.format(java.util.Locale.US, "%tF", day);
    }

    private long availabilityRequests() {
        return mServer.getRequests().stream().filter(r -> r.endsWith("/availability")).count();
    }

    /** Opens the first fare whose row shows that many changes. */
    private static FareActivity openFare(FaresActivity fares, String transfers) throws InterruptedException {
        ListView list = (ListView) fares.findViewById(R.id.list_fares);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Needs an exact match on the change text. The first matching laid-out row wins, and a
            // missing row fails the test with the text sought.
            if (row instanceof FareView && ((TextView) row.findViewById(R.id.text_transfers)).getText().toString().equals(transfers)) {
                // The click goes through the list with the adapter's id, as a real item click
                // would.
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                return open(fares, FareActivity.class);
            }
        }
        throw new AssertionError("no fare with " + transfers);
    }

    /** A finger moved up over a segment of the fare: its next flight. */
    private static void swipeUp(android.app.Activity activity, View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre of the view in window coordinates, since the events are dispatched to the
        // decor view.
        int x = at[0] + view.getWidth() / 2, y = at[1] + view.getHeight() / 2;
        // The finger moves up 40 dp in two steps 30 ms apart, then lifts at the end point.
        int step = CommonUtils.dpToPx(activity, 40);
        long t = SystemClock.uptimeMillis();
        View root = activity.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, x, y - step / 2, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, x, y - step, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x, y - step, 0));
        settle();
    }

    /** Every text shown inside a view. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Hidden text views are skipped. isShown also fails for views inside a hidden parent, so
        // hidden groups add nothing.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    // --- the user's hands ---

    /** One-way search typed on the start screen; seats tapped up to the given number of adults. */
    private FaresActivity search(String fromText, String toText, Calendar day, int adults) throws Exception {
        View segments = mMain.findViewById(R.id.view_segments);
        View passengers = mMain.findViewById(R.id.view_passengers);
        // The centre of the segment area above the passengers panel, where the first bubble sits.
        int centreX = segments.getWidth() / 2;
        int centreY = (segments.getHeight() - passengers.getMeasuredHeight()) / 2;
        tap(segments, centreX, centreY);
        pickLocation(fromText);
        // the "+" bubble settles 100 dp below the first one, bottoms aligned
        int radius = mMain.getResources().getDimensionPixelSize(R.dimen.segments_bubble_radius);
        int addRadius = mMain.getResources().getDimensionPixelSize(R.dimen.segments_fake_add_bubble_radius);
        // Traced: the tap lands at centreY + radius − addRadius + 100 dp, the "+" bubble's centre
        // when bottoms align.
        tap(segments, centreX, centreY + radius - addRadius + CommonUtils.dpToPx(mMain, 100));
        pickLocation(toText);
        tapDate(day);
        menu(R.string.common_done);
        // One adult needs no tap. Seats are a sixth of the width each, and the tap lands in seat
        // n's centre: width 600 and 5 adults give seat 100 and x = 450.
        if (adults > 1) {
            View seats = mMain.findViewById(R.id.view_passengers_staff);
            int seat = seats.getWidth() / 6;
            tap(seats, seat * (adults - 1) + seat / 2, seats.getHeight() / 2);
        }
        mMain.findViewById(R.id.avia_search_btn).performClick();
        // The search button opens the results activity, which settle then lets load.
        FaresActivity fares = AppHost.follow(FaresActivity.class);
        settle();
        return fares;
    }

    /**
     * Lets background work (filters, requests) post its result and the layout pass follow before
     * the next frame is drawn, as a display's traversal would.
     */
    private static void settle() throws InterruptedException {
        // The same looper pumping as the results helper: ten 20 ms advances with real 10 ms
        // sleeps, then a final idle.
        for (int i = 0; i < 10; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(10);
        }
        AppHost.idle();
    }

    private void pickLocation(String text) throws InterruptedException {
        // The fragment and its view must both exist before typing; a fragment without a view has
        // no search field yet.
        AppHost.waitFor(() -> mMain.getSupportFragmentManager().findFragmentByTag(LocationsFragment.TAG) != null
                && mMain.getSupportFragmentManager().findFragmentByTag(LocationsFragment.TAG).getView() != null);
        View view = mMain.getSupportFragmentManager().findFragmentByTag(LocationsFragment.TAG).getView();
        ((EditText) view.findViewById(R.id.edit_search)).setText(text);
        // settle lets the list filter by the typed text before the first entry is taken.
        settle();
        ListView list = (ListView) view.findViewById(R.id.list_locations);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Several idles let the picked location close the list and move the form on.
        for (int i = 0; i < 6; i++) AppHost.idle();
    }

    private void menu(int id) {
        mMain.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
        for (int i = 0; i < 6; i++) AppHost.idle();
    }

    private void tapDate(Calendar day) throws Exception {
        AppHost.waitFor(() -> mMain.findViewById(R.id.list_calendar) != null);
        // Finds the calendar cell for the day. A missing cell fails with the date rather than a
        // NullPointerException.
        View cell = FlightSearchJobsTest.findDay(mMain.findViewById(R.id.list_calendar), day);
        assertNotNull("no cell for " + day.getTime(), cell);
        cell.performClick();
        AppHost.idle();
    }
}
