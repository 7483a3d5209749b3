/*
 * Checks the fare list's rules on a FaresType parsed from a hand-built Gson tree. First come pure
 * model checks: order, changes, minimum prices and the final price sum. Then come screen checks:
 * the same fares are stored as fares.json and shown by FaresActivity. The builder helpers make
 * each fare one segment with one flight, a leg per stretch between changes and a stop per change,
 * and they add a one-value timetable and a top-airline entry. Screen tests start a local
 * BookingServer and stop it in finally, set filters through onActivityResult or clicks, and read
 * prices back from the laid-out list after pumping the main looper.
 */
package travel.ozon.mobile.view.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import bookingserver.BookingServer;
import travel.ozon.mobile.App;
import travel.ozon.mobile.AppHost;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.model.fares.dto.Fare;
import travel.ozon.mobile.model.fares.dto.FaresType;
import travel.ozon.mobile.model.fares.dto.Price;
import travel.ozon.mobile.view.buy.BuyComputePriceActivity;

/**
 * The rules the results rest on: order, changes and prices of the fares found; what the filters
 * keep; when results count as out of date.
 */
@RunWith(RobolectricTestRunner.class)
public class FaresRulesTest {

    /** Five fares on one day: price, departure "HH:mm", changes with their minutes, airline. */
    private static FaresType fares() {
        // The values sit on the rules' edges: changes of 120 and 121 minutes, departures at 00:00,
        // 06:00, 12:00, 18:00 and 23:59, and two direct fares (0 and 4).
        JsonArray data = new JsonArray();
        data.add(fare(0, 9000, "12:00", new int[0], "SU"));
        data.add(fare(1, 7000, "06:00", new int[]{120}, "UT"));
        data.add(fare(2, 6500, "18:00", new int[]{121}, "UT"));
        data.add(fare(3, 5000, "23:59", new int[]{60, 200}, "S7"));
        data.add(fare(4, 9500, "00:00", new int[0], "S7"));
        // One timetable value with a fractional price, so the nearby-dates minimum can be seen
        // dropping the fraction (4800.9 becomes 4800.0).
        JsonObject timeValue = new JsonObject();
        timeValue.addProperty("Price", 4800.9);
        timeValue.addProperty("OperationalDay", "2030-06-02T00:00:00");
        JsonObject table = new JsonObject();
        table.addProperty("OperationalDay", "2030-06-02T00:00:00");
        JsonArray values = new JsonArray();
        values.add(timeValue);
        table.add("Values", values);
        JsonArray tables = new JsonArray();
        tables.add(table);
        JsonObject top = new JsonObject();
        JsonArray topAirlines = new JsonArray();
        // The only TopAirlines entry carries index 0. The ordering check below expects fare 0
        // first even though it is not the cheapest.
        JsonObject su = new JsonObject();
        su.addProperty("index", 0);
        topAirlines.add(su);
        JsonObject references = new JsonObject();
        references.add("Airlines", new JsonArray());
        references.add("Timetable", tables);
        references.add("TopAirlines", topAirlines);
        JsonObject fares = new JsonObject();
        fares.addProperty("ResponseId", "crafted");
        fares.add("Data", data);
        fares.add("References", references);
        // Gson only fills the fields. The order and derived values checked below are read after
        // init has run on the parsed object.
        FaresType parsed = new Gson().fromJson(fares, FaresType.class);
        parsed.init();
        return parsed;
    }

    private static JsonObject fare(int index, double price, String departure, int[] changes, String airline) {
        JsonArray legs = new JsonArray();
        JsonArray stops = new JsonArray();
        String[] codes = {"SVO", "KZN", "AER", "LED"};
        // One leg per stretch: n changes give n + 1 legs over SVO, KZN and AER, with the last leg
        // always ending at LED, plus n stops. codes holds four entries, so at most three changes
        // fit.
        for (int i = 0; i <= changes.length; i++) {
            JsonObject leg = new JsonObject();
            leg.add("from", point(codes[i]));
            leg.add("to", point(i == changes.length ? "LED" : codes[i + 1]));
            leg.addProperty("fromDate", "2030-06-01");
            leg.addProperty("toDate", "2030-06-01");
            // Every leg departs and arrives at the fare's given time, so the part-of-day filters
            // see the same time whichever leg they read.
            leg.addProperty("fromTime", departure + ":00");
            leg.addProperty("toTime", departure + ":00");
            leg.addProperty("airline", airline);
            leg.addProperty("airlineCode", airline);
            leg.addProperty("time", "PT1H0M");
            legs.add(leg);
            if (i < changes.length) {
                JsonObject stop = new JsonObject();
                // Minutes become an ISO-8601 duration: 121 gives PT2H1M and 200 gives PT3H20M.
                stop.addProperty("time", "PT" + changes[i] / 60 + "H" + changes[i] % 60 + "M");
                stops.add(stop);
            }
        }
        JsonObject flight = new JsonObject();
        flight.addProperty("index", 0);
        flight.addProperty("time", "PT2H0M");
        flight.add("stops", stops);
        flight.add("flightLegs", legs);
        JsonArray flights = new JsonArray();
        flights.add(flight);
        JsonObject segment = new JsonObject();
        segment.addProperty("indexSegment", 0);
        // The declared stop count matches the number of stops built, so both sources agree on the
        // change count.
        segment.addProperty("stopsCount", changes.length);
        segment.add("flights", flights);
        JsonArray segments = new JsonArray();
        segments.add(segment);
        JsonObject fare = new JsonObject();
        fare.addProperty("index", index);
        fare.addProperty("airlines", airline);
        fare.addProperty("airlinesCode", airline);
        JsonArray prices = new JsonArray();
        prices.add(price);
        fare.add("prices", prices);
        fare.add("segments", segments);
        return fare;
    }

    private static JsonObject point(String code) {
        JsonObject point = new JsonObject();
        point.addProperty("code", code);
        point.addProperty("airport", code);
        point.addProperty("city", code);
        return point;
    }

    @Test
    public void faresOrderChangesAndPrices() {
        FaresType fares = fares();
        // the top airline's fare first, the others by price
        List<Integer> order = new ArrayList<>();
        for (Fare fare : fares.data) order.add(fare.index);
        // Fare 0 (9000) comes first, then the rest by price: 5000, 6500, 7000, 9500.
        assertEquals(List.of(0, 3, 2, 1, 4), order);
        // the lowest price shown during a search skips the top airline's fare
        assertEquals(3, fares.getMinPriceFare().index);
        Fare twoChanges = fares.getFareByIndex(3);
        // Fare 3 has changes of 60 and 200 minutes, giving two stops with the shortest at 60.
        // Direct fare 4 yields 0 rather than failing.
        assertEquals(2, twoChanges.getMaxStopCount());
        assertEquals(60, twoChanges.getMinStopDurationMinutes());
        assertEquals(0, fares.getFareByIndex(4).getMinStopDurationMinutes());
        // Only fares 0 and 4 have no change.
        assertEquals(2, FaresActivity.getDirectFareCount(fares.data));
        // nearby dates: the cheapest day's price, whole roubles
        assertEquals(4800.0, fares.references.getMinimumTimeTablePrice(), 0);
        // the final price: each passenger type's count times its base, taxes and extra charge
        Price adults = new Price();
        adults.count = 2;
        adults.basePrice = 4000;
        adults.taxes = 980;
        adults.extraCharge = 20;
        Price child = new Price();
        child.count = 1;
        child.basePrice = 3000;
        child.taxes = 980;
        // Traced: adults 2 × (4000 + 980 + 20) = 10000; child 1 × (3000 + 980 + 0, since
        // extraCharge is unset) = 3980; total 13980.
        assertEquals(2 * 5000 + 3980, BuyComputePriceActivity.getSelectedFarePrice(List.of(adults, child)), 0);
    }

    /** The results screen on the crafted fares, after the app's start; filters as the user sets them. */
    private static FaresActivity showFares() throws InterruptedException {
        AppHost.startApp();
        // The fares are serialised and parsed again, so the object stored is a new one rather than
        // the instance the test built.
        String json = new Gson().toJson(fares());
        App.getInstance().model.fares.clear();
        App.getInstance().model.storage.writeToInternalStorage("fares.json", new Gson().fromJson(json, FaresType.class), FaresType.class);
        // The title path is set before the activity is built, along with the stored fares.
        Preferences.INSTANCE.locationsPathForFaresTitleHtml.set("SVO | LED");
        FaresActivity activity = AppHost.show(Robolectric.buildActivity(FaresActivity.class).setup().get());
        AppHost.idle();
        return activity;
    }

    /** The prices listed once the filters' background pass has posted its result and the list is laid out. */
    private static List<Integer> shown(FaresActivity activity) throws InterruptedException {
        // Ten rounds of advancing the main looper by 20 ms and sleeping 10 ms of real time give a
        // background filter pass time to finish and post back. AppHost.idle then runs what it
        // posted.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        AppHost.idle();
        ListView list = (ListView) activity.findViewById(R.id.list_fares);
        List<Integer> prices = new ArrayList<>();
        // A hidden list, such as when the empty tip replaces it, counts as no prices.
        if (!list.isShown()) return prices;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only FareView rows count. The price text must be a plain integer, or parseInt
            // throws.
            if (row instanceof FareView) prices.add(Integer.parseInt(((TextView) row.findViewById(R.id.text_price)).getText().toString()));
        }
        return prices;
    }

    @Test
    public void filtersKeepChangesUpToTheirLengthAndPartsOfDayWithTheirEnds() throws Exception {
        BookingServer server = AppHost.startServer();
        try {
            FaresActivity activity = showFares();
            // With no filter set, the screen keeps the model's order.
            assertEquals(List.of(9000, 5000, 6500, 7000, 9500), shown(activity));
            // at most one change of up to 2 hours: 120 minutes stays, 121 and two changes go
            FaresAirlinesFilterActivity.FaresFilter filter = new FaresAirlinesFilterActivity.FaresFilter();
            filter.change = FaresAirlinesFilterActivity.Change.ONE;
            filter.oneChangeDuration = FaresAirlinesFilterActivity.ChangeDuration.TWO;
            // The filter arrives the way the filter screen's result would: under request code 1
            // and with the extra key the activity reads.
            activity.onActivityResult(1, android.app.Activity.RESULT_OK, new Intent().putExtra("selectedAirlineCode", filter));
            assertEquals(List.of(9000, 7000, 9500), shown(activity));
            // without a length every single change stays
            filter.oneChangeDuration = null;
            activity.onActivityResult(1, android.app.Activity.RESULT_OK, new Intent().putExtra("selectedAirlineCode", filter));
            // Fare 6500, with its 121-minute change, returns. Fare 5000, with two changes, stays
            // out.
            assertEquals(List.of(9000, 6500, 7000, 9500), shown(activity));
            filter.change = FaresAirlinesFilterActivity.Change.NO_IMPORTA;
            // NO_IMPORTA clears the change filter, so the part-of-day checks start from all five
            // fares.
            activity.onActivityResult(1, android.app.Activity.RESULT_OK, new Intent().putExtra("selectedAirlineCode", filter));

            // parts of day include both ends: night 00:00-06:00, morning 06:00-12:00, evening 18:00-23:59
            activity.findViewById(R.id.time_filter).performClick();
            AppHost.idle();
            activity.findViewById(R.id.filter_night).performClick();
            // Night keeps 00:00 (9500) and 06:00 (7000), so both ends count.
            assertEquals(List.of(7000, 9500), shown(activity));
            // Each part is clicked off before the next is clicked on, so only one part of day
            // filters at a time.
            activity.findViewById(R.id.filter_night).performClick();
            activity.findViewById(R.id.filter_morning).performClick();
            // Morning keeps 06:00 (7000) and 12:00 (9000), with fare 0 still listed first.
            assertEquals(List.of(9000, 7000), shown(activity));
            activity.findViewById(R.id.filter_morning).performClick();
            activity.findViewById(R.id.filter_evening).performClick();
            // Evening keeps 18:00 (6500) and 23:59 (5000), in price order.
            assertEquals(List.of(5000, 6500), shown(activity));
        } finally {
            server.stop();
        }
    }

    @Test
    public void resultsOutOfDateOnlyAfterFortyFiveMinutes() throws Exception {
        BookingServer server = AppHost.startServer();
        try {
            FaresActivity activity = showFares();
            // The receive time is compared with SystemClock.elapsedRealtime, so it is read as
            // elapsed-realtime milliseconds.
            long received = Preferences.INSTANCE.faresReceiveTime.get();
            // the screen looks every 5 seconds; at exactly 45 minutes the results still count
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(received + 45 * 60 * 1000 - android.os.SystemClock.elapsedRealtime()));
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialogFaresResultsObsolete"));
            // One more 5-second check goes past the limit and shows the dialog.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialogFaresResultsObsolete"));
            // once shown, it does not come again
            assertNull(Preferences.INSTANCE.faresReceiveTime.get());
        } finally {
            server.stop();
        }
    }
}
