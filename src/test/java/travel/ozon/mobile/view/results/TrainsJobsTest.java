/*
 * Runs the train search and booking flow through the real screens under Robolectric, against a
 * BookingServer started fresh for each test. Most tests go through searchTrains, which opens the
 * search form from the drawer, picks both stations in the picker fragment, taps a day in the
 * calendar the form opens, adds passengers and follows the results screen. Expected prices are not
 * fixed numbers: they are rebuilt from the availability the app's model received, read through
 * seatSet and part, so they track whatever the server returns. Screen text is collected by text
 * and rows from shown views only, so the assertions see what a user would see.
 */
package travel.ozon.mobile.view.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static travel.ozon.mobile.AppHost.back;
import static travel.ozon.mobile.AppHost.open;
import static travel.ozon.mobile.AppHost.tap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import bookingserver.BookingServer;
import travel.ozon.mobile.App;
import travel.ozon.mobile.AppHost;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.railway.train_dto.PricePart;
import travel.ozon.mobile.model.railway.train_dto.RailwayAvailabilityType;
import travel.ozon.mobile.model.railway.train_dto.SeatSet;
import travel.ozon.mobile.model.railway.train_dto.Train;
import travel.ozon.mobile.model.sync.dto.RailwayStation;
import travel.ozon.mobile.view.buy.BuyComputeRailwayPriceActivity;
import travel.ozon.mobile.view.buy.FisicPurchaseActivity;
import travel.ozon.mobile.view.buy.OfferActivity;
import travel.ozon.mobile.view.buy.PassengerDetailsActivity;
import travel.ozon.mobile.view.buy.PassengersActivity;
import travel.ozon.mobile.view.buy.RailwayBuyActivity;
import travel.ozon.mobile.view.common.EditTextEx;
import travel.ozon.mobile.view.results.train_details.TrainDetailsActivity;
import travel.ozon.mobile.view.results.train_details.TrainDetailsCarriageSeatView;
import travel.ozon.mobile.view.start.MainActivity;
import travel.ozon.mobile.view.start.RailwayFragment;

/**
 * Train search, results and filter, carriage and seats, booking, each from the app's
 * start (drawer item 2) against the booking stand-in, Moscow (all stations) to St Petersburg (all
 * stations) ten days ahead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrainsJobsTest {

    /**
     * The exact text of the picker rows and the form rows; pickStation and the assertions compare
     * against it as a whole string.
     */
    private static final String MOSCOW = "Москва (все вокзалы)";
    private static final String PETERSBURG = "Санкт-Петербург (все вокзалы)";

    /**
     * Replaced in every setUp, so each test counts only its own requests.
     */
    private BookingServer mServer;

    @Before
    public void setUp() throws Exception {
        // startServer clears the app's singletons and maps the debug host to the new server's port
        // before each test.
        mServer = AppHost.startServer();
    }

    @After
    public void tearDown() {
        // A new server starts for every test, so each one is stopped here.
        mServer.stop();
    }

    /** Stations picked from the asset DB (once the same one twice), the date, two adults; the trains found. */
    @Test
    public void searchTrains() throws Exception {
        // openRailway starts the app and shows the train search form.
        MainActivity main = openRailway();
        RailwayFragment form = (RailwayFragment) main.getSupportFragmentManager().findFragmentByTag("RailwayFragment");
        // The search is typed partly, and the picker row whose text contains the full station name
        // is tapped.
        pickStation(main, R.id.from_row, "Моск", MOSCOW);
        // swapped before the arrival is set: Moscow becomes the arrival, so the search asks for a departure
        form.getView().findViewById(R.id.change_to_from).performClick();
        // With only one end set, the search shows a dialog instead of sending a request.
        form.getView().findViewById(R.id.search_railway).performClick();
        AppHost.idle();
        // The dialog's message must be the one for a missing departure station.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.railway_search_from_location_is_not_exist), text(ask.findViewById(R.id.message)));
        ask.dismiss();
        // Swapping again puts Moscow back as the departure, and the row text checks that.
        form.getView().findViewById(R.id.change_to_from).performClick();
        assertEquals(MOSCOW, text(form.getView().findViewById(R.id.from_row)));
        // the mistake: Moscow again as the arrival station; the calendar opens by itself once both ends are set
        pickStation(main, R.id.to_row, "Моск", MOSCOW);
        // The returned date is the one the request path is checked against further down.
        LocalDate date = pickDate(main, 10);
        // The form starts with one adult, so one tap makes the two adults the description reports
        // later.
        form.getView().findViewById(R.id.adult_btn).performClick();
        form.getView().findViewById(R.id.search_railway).performClick();
        AppHost.idle();
        // The same station at both ends is rejected with a toast, and the form stays open.
        assertEquals(main.getString(R.string.railway_search_duplicate_locations), ShadowToast.getTextOfLatestToast());
        // No railway request of any kind may have gone out yet.
        assertFalse(mServer.getRequests().stream().anyMatch(r -> r.startsWith("GET /api/railway/")));

        // Picking the destination again replaces Moscow and leaves the chosen date as it is.
        pickStation(main, R.id.to_row, "Санкт", PETERSBURG);
        form.getView().findViewById(R.id.search_railway).performClick();
        // follow waits until the app starts the results screen, then creates and shows it.
        TrainsActivity trains = AppHost.follow(TrainsActivity.class);
        // The screenshot goes to target/screens/trains-found.png, and its path is printed.
        System.out.println("Shown: trains -> " + AppHost.screenshot(trains, "trains-found"));

        // The request path carries the two station codes and the date in the ISO form LocalDate
        // prints, year-month-day.
        assertTrue(mServer.getRequests().contains("GET /api/railway/2000000/2004000/" + date));
        assertEquals(MOSCOW + " - " + PETERSBURG, trains.getSupportActionBar().getTitle().toString());
        // The description starts with the passenger count, which shows the extra adult was
        // counted.
        assertTrue(text(trains.findViewById(R.id.text_search_description)).startsWith("Prices for 2 adults"));
        // three trains; each seat line shows the stand-in's price for the two adults, from upper to lower berths
        List<String> rows = rows((ListView) trains.findViewById(R.id.list_trains));
        // Only train rows that are laid out are counted, so the list has to fit all three on
        // screen.
        assertEquals(3, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("Красная стрела, 002А"));
        assertTrue(rows.get(1), rows.get(1).contains("Сапсан, 752А"));
        assertTrue(rows.get(2), rows.get(2).contains("056А"));
        // The compartment seat set of the train whose index is 0, as the model received it.
        SeatSet coupe = seatSet(0, "COUPE");
        // For instance, an adult price of 2500 and a margin of 250 give 2750 for one adult, so
        // 5500 is expected as the two-adult total.
        double adult = part(coupe, "AdultPrice") + part(coupe, "AdultMargin");
        assertEquals(2 * adult, coupe.getMinPrice().getTotalPrice(), 0.001);
        // The row shows the rounded minimum and maximum totals joined by three dots.
        assertTrue(rows.get(0), rows.get(0).contains("Купе " + Math.round(coupe.getMinPrice().getTotalPrice()) + "..."
                + Math.round(coupe.getMaxPrice().getTotalPrice())));
        // both stations went into the user's history, which heads the picker's list
        List<String> history = new ArrayList<>();
        // The empty set is passed as the argument, and every stored station code is collected.
        for (RailwayStation s : App.getInstance().model.userRailwayLocationsDatabaseModel.getUserStations(new HashSet<String>())) {
            history.add(s.getCode());
        }
        // Both codes must be in the history, because the search stores its stations there.
        assertTrue(history.toString(), history.contains("2000000") && history.contains("2004000"));

        // the screen made anew from its saved state: the trains come back with their date
        String shownDate = text(trains.findViewById(R.id.text_current_date));
        // recreate pauses, stops and saves the screen's state, destroys it, then builds a new
        // instance from that state.
        TrainsActivity turned = AppHost.recreate(trains);
        // The date line of the new instance must match the old one's text exactly.
        assertEquals(shownDate, text(turned.findViewById(R.id.text_current_date)));
        assertEquals(3, rows((ListView) turned.findViewById(R.id.list_trains)).size());
    }

    /**
     * The filter's rows on a short (landscape) screen: a ticked row stays ticked when it scrolls away and back;
     * Reset clears the rows off-screen too.
     */
    @Test
    @Config(qualifiers = "+land")
    public void filterKeepsScrolledRowsAndResetsAll() throws Exception {
        // Two adults and no children, the same search as searchTrains in the first test.
        TrainsActivity trains = searchTrains(1, 0);
        ListView list = (ListView) trains.findViewById(R.id.list_trains);
        trains.findViewById(R.id.all_filters_container).performClick();
        TrainsFilterActivity filter = open(trains, TrainsFilterActivity.class);
        ListView options = (ListView) filter.findViewById(R.id.list_railway_filter);
        // Clicking the row toggles its check box.
        rowWithText(options, "Сидячий").performClick();
        // Scrolling down and back up moves the ticked row out of view and in again, so its view
        // may be reused for another row.
        scroll(options, 1);
        scroll(options, -1);
        // The ticked state has to come from the filter's data and not from the view, because the
        // view may have been rebound.
        assertTrue(((CheckBox) rowWithText(options, "Сидячий").findViewById(R.id.check_fare)).isChecked());
        // The apply action is passed as a menu item whose id is the apply string resource, as the
        // screen's menu handler expects.
        filter.onOptionsItemSelected(new RoboMenuItem(R.string.common_apply));
        back(filter, trains);
        // With one header and one footer, for instance, the adapter holds 2 + 1 + 1 = 4 items when
        // two trains are left.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 2 + list.getHeaderViewsCount() + list.getFooterViewsCount());

        // sitting seats (still ticked, now off-screen) and men's compartments: Reset clears both, and every train shows again
        trains.findViewById(R.id.all_filters_container).performClick();
        TrainsFilterActivity again = open(trains, TrainsFilterActivity.class);
        ListView rows = (ListView) again.findViewById(R.id.list_railway_filter);
        // This scroll moves the sitting row out of view, so the next check can prove it is not
        // shown.
        scroll(rows, 1);
        rowWithText(rows, "Male compartments").performClick();
        // text collects shown views only, so a row that has scrolled away is absent from the
        // string.
        assertFalse(text(rows).contains("Сидячий"));
        rows.getChildAt(rows.getChildCount() - 1).performClick();   // Reset, the last row
        // Applying after Reset must bring back every train, including the ones the earlier filter
        // removed.
        again.onOptionsItemSelected(new RoboMenuItem(R.string.common_apply));
        back(again, trains);
        // Three trains plus the header and footer items show that no filter is left.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 3 + list.getHeaderViewsCount() + list.getFooterViewsCount());
    }

    /** Scrolls the list as a finger does, a little at a time, by about its height times the given screens (up when negative). */
    private static void scroll(ListView list, int screens) {
        // Twenty steps of a tenth of the list's height each; with a height of 300 and screens 1,
        // each step is 30 px and the list moves 600 px.
        for (int i = 0; i < 20; i++) {
            list.scrollListBy(list.getHeight() * screens / 10);
        }
        // The idle lets the list lay out and rebind the rows that came into view.
        AppHost.idle();
    }

    /** The results filtered to sitting carriages, the fee info, results out of date, another date searched. */
    @Test
    public void browseAndFilterTrains() throws Exception {
        // Two adults, the same search as the filter test.
        TrainsActivity trains = searchTrains(1, 0);
        ListView list = (ListView) trains.findViewById(R.id.list_trains);

        trains.findViewById(R.id.all_filters_container).performClick();
        TrainsFilterActivity filter = open(trains, TrainsFilterActivity.class);
        ListView options = (ListView) filter.findViewById(R.id.list_railway_filter);
        rowWithText(options, "Сидячий").performClick();
        filter.onOptionsItemSelected(new RoboMenuItem(R.string.common_apply));
        back(filter, trains);
        // Two trains are left with the sitting filter; the idle after the wait lets the rows
        // redraw before they are read.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 2 + list.getHeaderViewsCount() + list.getFooterViewsCount());
        AppHost.idle();
        // rows reads only the laid-out train rows, leaving the header and footer out.
        List<String> rows = rows(list);
        System.out.println("Shown: filtered -> " + AppHost.screenshot(trains, "trains-filtered") + " " + rows);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("Сапсан") && rows.get(0).contains("Сидячий"));
        // The second train's row must list sitting seats and no compartment line, which shows the
        // row lists only the filtered seat sets.
        assertTrue(rows.get(1), rows.get(1).contains("056А") && rows.get(1).contains("Сидячий") && !rows.get(1).contains("Купе"));
        // a train without a name: its details show the number alone
        rowWithText(list, "056А").findViewWithTag("SITTING").performClick();
        TrainDetailsActivity unnamed = open(trains, TrainDetailsActivity.class);
        AppHost.idle();
        // The details header of the unnamed train must still contain its number.
        assertTrue(text(unnamed.findViewById(R.id.train_details_container)).contains("056А"));
        unnamed.finish();
        back(unnamed, trains);

        // The fee info opens as a fragment inside the results screen, not as a separate activity.
        trains.findViewById(R.id.ufs_info_icon).performClick();
        AppHost.idle();
        // The fragment must be visible and the action bar must show its title.
        assertTrue(trains.getSupportFragmentManager().findFragmentByTag("MarginsInfoFragment").isVisible());
        assertEquals(trains.getString(R.string.margins_info_title), trains.getSupportActionBar().getTitle().toString());
        // Back removes the info fragment, and the results title comes back.
        trains.onBackPressed();
        AppHost.idle();
        assertEquals(MOSCOW + " - " + PETERSBURG, trains.getSupportActionBar().getTitle().toString());

        // no high-speed train has open-plan carriages: the list shows the empty tip
        trains.findViewById(R.id.all_filters_container).performClick();
        filter = open(trains, TrainsFilterActivity.class);
        // The three rows are clicked in turn; once applied, no train passes the filter.
        rowWithText((ListView) filter.findViewById(R.id.list_railway_filter), "Сидячий").performClick();
        rowWithText((ListView) filter.findViewById(R.id.list_railway_filter), "Плацкартный").performClick();
        rowWithText((ListView) filter.findViewById(R.id.list_railway_filter), "Скоростной").performClick();
        filter.onOptionsItemSelected(new RoboMenuItem(R.string.common_apply));
        back(filter, trains);
        // An adapter holding only its header and footer items means no train row remains.
        AppHost.waitFor(() -> list.getAdapter().getCount() == list.getHeaderViewsCount() + list.getFooterViewsCount());
        // isShown also requires every parent to be visible, so the empty tip really is on screen.
        assertTrue(trains.findViewById(R.id.empty_tip_view_text).isShown());

        // another date: the search runs again from the form
        trains.findViewById(R.id.train_change_date_container).performClick();
        AppHost.waitFor(() -> trains.getSupportFragmentManager().findFragmentByTag("RailwayCalendar") != null);
        AppHost.idle();
        // A new date twelve days ahead; tapping it sends the app back to the search form.
        LocalDate date = tapDay(trains, 12);
        // The form screen opens from the results, and the repeated search then opens a new results
        // screen from the form.
        MainActivity main = open(trains, MainActivity.class);
        TrainsActivity again = open(main, TrainsActivity.class);
        // The new search's request must carry the new date in ISO form.
        assertTrue(mServer.getRequests().contains("GET /api/railway/2000000/2004000/" + date));
        // The date line starts with the day of the month followed by a space.
        assertTrue(text(again.findViewById(R.id.text_current_date)).startsWith(date.getDayOfMonth() + " "));
        assertEquals(3, rows((ListView) again.findViewById(R.id.list_trains)).size());

        // a quarter of an hour later the results are out of date: searching again goes back to the filled form
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        // The dialog is found by its tag; it is a dialog fragment, so its dialog is reached
        // through getDialog.
        DialogFragment obsolete = (DialogFragment) again.getSupportFragmentManager().findFragmentByTag("dialogFaresResultsObsolete");
        assertNotNull(obsolete);
        assertTrue(text(obsolete.getDialog().getWindow().getDecorView()).contains(again.getString(R.string.fares_error_obsolete_results)));
        ((AlertDialog) obsolete.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivity form = open(again, MainActivity.class);
        // The form fragment is attached after the screen is created, so the test waits for it.
        AppHost.waitFor(() -> form.getSupportFragmentManager().findFragmentByTag("RailwayFragment") != null);
        AppHost.idle();
        assertEquals(MOSCOW, text(form.findViewById(R.id.from_row)));
        assertEquals(PETERSBURG, text(form.findViewById(R.id.to_row)));
    }

    /** The Sapsan's sitting carriage for an adult and a child: class, scheme, two seats (a third refused), range, route. */
    @Test
    public void chooseCarriageAndSeats() throws Exception {
        // No extra adult and one child, which makes one adult and one child.
        TrainsActivity trains = searchTrains(0, 1);
        assertTrue(text(trains.findViewById(R.id.text_search_description)).startsWith("Prices for 1 adult, 1 child, "));
        // The response id of this search appears in the path of the availability request below.
        String search = App.getInstance().model.railway.getAvailability().getResponseId();
        // Index 1 is the train shown second in the list.
        SeatSet sitting = seatSet(1, "SITTING");
        // The minimum total for one adult and one child must equal the sum of the adult's and the
        // child's price and margin parts.
        assertEquals(part(sitting, "AdultPrice") + part(sitting, "AdultMargin") + part(sitting, "ChildPrice") + part(sitting, "ChildMargin"),
                sitting.getMinPrice().getTotalPrice(), 0.001);
        // The sitting seat line of the high-speed train opens its details screen.
        rowWithText((ListView) trains.findViewById(R.id.list_trains), "Сапсан").findViewWithTag("SITTING").performClick();
        TrainDetailsActivity details = open(trains, TrainDetailsActivity.class);
        AppHost.idle();
        // The details screen requests carriage availability under the search's response id.
        assertTrue(mServer.getRequests().contains("GET /api/railway/" + search + "/1/availability"));
        String header = text(details.findViewById(R.id.train_details_container));
        // The header has to show the train's number and name, the minimum price for all passengers
        // and the service class.
        assertTrue(header, header.contains("752А, Сапсан") && header.contains("from " + Math.round(sitting.getMinPrice().getTotalPrice()) + " ₽ for all passengers")
                && header.contains("Service class 2C"));
        assertTrue(header, header.contains("Carriage 1 2"));

        // seats 1 and 2 of carriage 1; seat 4, a third, can no longer be taken
        ViewGroup scheme = (ViewGroup) details.findViewById(R.id.train_details_carriage_seats_layout);
        // tap sends a down and an up event through the window at (10, 10) inside the seat view, as
        // a finger would.
        tap(seat(scheme, 1), 10, 10);
        tap(seat(scheme, 2), 10, 10);
        // Two passengers are already seated, so the third seat is disabled.
        assertFalse(seat(scheme, 4).isEnabled());
        // Tapping the disabled seat still sends real touch events, to prove it stays unselected.
        tap(seat(scheme, 4), 10, 10);
        assertFalse(seat(scheme, 4).isSelected());
        assertTrue(seat(scheme, 1).isSelected() && seat(scheme, 2).isSelected());
        // The selection summary updates asynchronously, so the test waits for it.
        AppHost.waitFor(() -> text(details.findViewById(R.id.train_details_coordinator)).contains("Selected: 2 seats"));
        System.out.println("Shown: seats -> " + AppHost.screenshot(details, "trains-seats"));

        // the parameters page: the carriage's free seats and the range of seat numbers
        // the fragment's menu item, as the window hands it to the activity
        details.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.string.train_details_menu_params));
        AppHost.idle();
        // The seats string of the first carriage of the first seat set of the first train, as the
        // model received it.
        String carriage1 = ((RailwayAvailabilityType) App.getInstance().model.bookingHolder
                .getCheckAvailability()).getData().getTrains().get(0).getSeatSets().get(0).getCarriages().get(0).getSeats();
        // The seats are comma-separated; for instance "1,2,5,7" gives four free seats and the
        // range 1 - 7.
        String[] free = carriage1.split(",");
        String params = text(details.findViewById(R.id.train_details_params_fragment_root));
        assertTrue(params, params.contains("Free seats: " + free.length) && params.contains("Seats " + free[0] + " - " + free[free.length - 1]));

        // the route page
        details.findViewById(R.id.train_details_header_info_route).performClick();
        AppHost.idle();
        // The route fragment is found by its tag, and its shown text is collected.
        Fragment route = details.getSupportFragmentManager().findFragmentByTag("TrainDetailsRouteViewFragment");
        String stops = text(route.getView());
        // The departure and arrival times appear with the station names.
        assertTrue(stops, stops.contains("07:00, ") && stops.contains("Москва Ленинградский вокзал")
                && stops.contains("11:45, ") && stops.contains("Санкт-Петербург Главный"));
    }

    /** Seats 3 and 4 of the Red Arrow's first compartment carriage for two adults, with insurance, booked to the payment screen. */
    @Test
    public void bookSeats() throws Exception {
        // Two adults, because two berths are booked.
        TrainsActivity trains = searchTrains(1, 0);
        // The compartment seat set of the train whose index is 0; its prices give the expected
        // totals.
        SeatSet coupe = seatSet(0, "COUPE");
        // The compartment line of the named train opens the details for that carriage type.
        rowWithText((ListView) trains.findViewById(R.id.list_trains), "Красная стрела").findViewWithTag("COUPE").performClick();
        TrainDetailsActivity details = open(trains, TrainDetailsActivity.class);
        AppHost.idle();
        // the berth picker's rows name their level alone
        ViewGroup levels = (ViewGroup) details.findViewById(R.id.train_details_params_checkable_layout);
        // The berth picker has rows, and none of them has a second text view.
        assertTrue(levels.getChildCount() > 0 && levels.findViewById(R.id.train_details_checkable_second_text) == null);
        ViewGroup scheme = (ViewGroup) details.findViewById(R.id.train_details_carriage_seats_layout);
        // the berth's picture fills its place on the scheme, as its number does
        ImageView icon = (ImageView) seat(scheme, 3).findViewById(R.id.train_details_carriage_seat_svg_view);
        // The drawable's own size is mapped through the image matrix to the rectangle it covers on
        // screen.
        RectF drawn = new RectF(0, 0, icon.getDrawable().getIntrinsicWidth(), icon.getDrawable().getIntrinsicHeight());
        icon.getImageMatrix().mapRect(drawn);
        // The drawn width must match the view's width within one pixel.
        assertEquals(icon.getWidth(), drawn.width(), 1);
        // Seats 3 and 4 are selected; the pay button then moves on to the booking screen.
        tap(seat(scheme, 3), 10, 10);
        tap(seat(scheme, 4), 10, 10);
        details.findViewById(R.id.train_details_pay_btn).performClick();
        RailwayBuyActivity buy = open(details, RailwayBuyActivity.class);
        // The summary line names the carriage, its type, both seats and the passenger count.
        assertTrue(text(buy.findViewById(R.id.railway_passenger_info_carriage_info)).startsWith("Carriage 1, купе. Seats: 3, 4. 2 adults"));

        // The month is passed as DatePicker takes it, counted from zero.
        addAdult(buy, 0, "Иван", "Петров", "Сергеевич", true, 1980, 4, 17, "4510123456");
        addAdult(buy, 1, "Мария", "Петрова", "Ивановна", false, 1984, 7, 3, "4511654321");
        type(buy, R.id.edit_email, AppHost.USER_EMAIL);
        type(buy, R.id.edit_phone, "+79991234567");
        ((CheckBox) buy.findViewById(R.id.check_insurance)).setChecked(true);
        AppHost.idle();
        // The expected total is the seat set's minimum total plus the 200 for insurance.
        double total = coupe.getMinPrice().getTotalPrice() + 200;
        // price strips the currency and spacing, and both sides are rounded so a fractional part
        // cannot fail the check.
        assertEquals(Math.round(total), Math.round(price(text(buy.findViewById(R.id.text_order_price)))));

        // The price breakdown opens as its own screen.
        buy.findViewById(R.id.view_price).performClick();
        BuyComputeRailwayPriceActivity breakdown = open(buy, BuyComputeRailwayPriceActivity.class);
        String lines = text(breakdown.findViewById(R.id.buy_compute_root));
        // The breakdown shows the adult price and margin and the total, each with two decimals.
        assertTrue(lines, lines.contains(String.format("%.2f", part(coupe, "AdultPrice"))) && lines.contains(String.format("%.2f", part(coupe, "AdultMargin")))
                && lines.contains(String.format("%.2f", total)));
        breakdown.finish();
        back(breakdown, buy);

        // The fare terms open as a screen that holds a web view.
        buy.findViewById(R.id.view_fare_terms).performClick();
        OfferActivity offer = open(buy, OfferActivity.class);
        // The web view is the first view of that type found under the screen's decor view.
        WebView web = (WebView) find(offer.getWindow().getDecorView(), WebView.class);
        // The terms page is loaded as data with a base URL, so the check reads the loaded data and
        // not a URL.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Условия покупки железнодорожных билетов"));
        offer.finish();
        back(offer, buy);

        ((CheckBox) buy.findViewById(R.id.check_buy_fare_accept_terms)).setChecked(true);
        // The buy button asks for the password first; the email was already typed on the form.
        buy.findViewById(R.id.button_buy).performClick();
        AppHost.waitFor(() -> buy.getSupportFragmentManager().findFragmentByTag("LoginFragment") != null);
        type(buy, R.id.edit_login_password, AppHost.USER_PASSWORD);
        buy.findViewById(R.id.button_login).performClick();
        // The payment screen opens only after the login and the booking request succeed.
        FisicPurchaseActivity pay = AppHost.follow(FisicPurchaseActivity.class);
        System.out.println("Shown: payment -> " + AppHost.screenshot(pay, "trains-pay") + " " + mServer.getRequests());
        // The booking request must have been posted to the railway orders path.
        assertTrue(mServer.getRequests().contains("POST /api/orders/railway"));
        // the stand-in priced the booked berths: seat 3 is a lower one, seat 4 an upper one, plus the insurance
        String title = pay.getSupportActionBar().getTitle().toString().replaceAll("\\s", "");
        // The total is made of a lower berth at factor 1.15, an upper berth at factor 1.0, and the
        // 200 for insurance.
        assertTrue(title, title.contains(String.valueOf(Math.round(berth(coupe, 1.15) + berth(coupe, 1.0) + 200))));
    }

    /** One adult's berth at the stand-in's tariff: the adult price times the berth's factor, rounded to tens, plus the 5 % fee. */
    private static double berth(SeatSet coupe, double factor) {
        // For instance, an adult price of 1234 and factor 1.15 give 1419.1, which rounds to 142
        // tens, so 1420.
        double adult = Math.round(part(coupe, "AdultPrice") * factor / 10) * 10.0;
        // Continuing the example, 5 % of 1420 is 71, rounded to 70, so the berth costs 1490.
        return adult + Math.round(adult * 0.05 / 10) * 10.0;
    }

    private static double price(String shown) {
        // For instance, "1 234,50 ₽" keeps only digits, dots and commas, becoming "1234,50", then
        // "1234.50", then 1234.5.
        return Double.parseDouble(shown.replaceAll("[^0-9.,]", "").replace(',', '.'));
    }

    /**
     * Depth-first search that returns the view itself when it matches, otherwise the first match
     * among its descendants, or null.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The seat with that number on the carriage scheme. */
    private static View seat(ViewGroup scheme, int number) throws Exception {
        // The seat number is read by reflection from the seat picture view's private text field
        // and compared as a string.
        Field text = TrainDetailsCarriageSeatView.class.getDeclaredField("text");
        text.setAccessible(true);
        // Only direct children of the scheme are checked; each one holds a picture view with the
        // seat's number.
        for (int i = 0; i < scheme.getChildCount(); i++) {
            View seat = scheme.getChildAt(i);
            if (String.valueOf(number).equals(text.get(seat.findViewById(R.id.train_details_carriage_seat_svg_view)))) {
                return seat;
            }
        }
        // Reached when no seat on the scheme carries that number.
        throw new AssertionError("no seat " + number);
    }

    /** A new adult passenger typed in, as the flight booking does: passport, birth date, gender. */
    private static void addAdult(RailwayBuyActivity buy, int slot, String first, String last, String middle, boolean male,
                                 int year, int month, int day, String passport) {
        ((ViewGroup) buy.findViewById(R.id.view_passengers)).getChildAt(slot).performClick();
        // Tapping a passenger slot opens the list of saved passengers.
        PassengersActivity list = open(buy, PassengersActivity.class);
        // The add-adult action is passed as a menu item whose id is its string resource.
        list.onOptionsItemSelected(new RoboMenuItem(R.string.buy_passengers_add_adult));
        // The new passenger's details screen opens on top of the list.
        PassengerDetailsActivity details = open(list, PassengerDetailsActivity.class);
        type(details, R.id.edit_first_name, first);
        type(details, R.id.edit_last_name, last);
        type(details, R.id.edit_middle_name, middle);
        // One tap on the gender view gives male and a second tap female, as the branch below
        // assumes.
        details.findViewById(R.id.view_gender).performClick();
        if (!male) {
            details.findViewById(R.id.view_gender).performClick();
        }
        // The birth date opens a date picker dialog, which is then taken as the latest dialog
        // shown.
        details.findViewById(R.id.view_birth_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a month counted from zero, so the caller's month is passed through
        // unchanged.
        picker.getDatePicker().updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle lets the picked date reach the form before the document fields are filled.
        AppHost.idle();
        ((Spinner) details.findViewById(R.id.spinner_document_type)).setSelection(1);
        // The document number goes in after the document type spinner has been set to its second
        // entry.
        type(details, R.id.edit_document_number, passport);
        // This button has to finish the details screen, because back asserts that the screen is
        // finishing.
        details.findViewById(R.id.bottom_buttons_text2).performClick();
        // Two back steps, details to list and then list to booking, hand each result down.
        back(details, list);
        back(list, buy);
    }

    /**
     * Sets the text directly, then idles so that text-change listeners and any posted work run.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        AppHost.idle();
    }

    /**
     * All shown text under the view, joined with spaces and trimmed at both ends.
     */
    private static String text(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString().trim();
    }

    /**
     * A view that is not shown ends the walk, so hidden or off-screen subtrees add nothing.
     */
    private static void collect(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append(' ');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** The texts of the train rows the list shows (header and footer left out). */
    private static List<String> rows(ListView list) {
        // Each child's adapter position is its index plus the first visible position; header and
        // footer positions are skipped.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getFirstVisiblePosition() + i;
            // For instance, one header, three trains and one footer give a count of 5, so
            // positions 1 to 3 are kept.
            if (position >= list.getHeaderViewsCount() && position < list.getAdapter().getCount() - list.getFooterViewsCount()) {
                rows.add(text(list.getChildAt(i)).replaceAll("\\s+", " "));
            }
        }
        // Whitespace runs are collapsed to one space, so the contains checks see single spaces.
        return rows;
    }

    /**
     * Searches only the rows currently laid out, and returns the first one whose shown text
     * contains the wanted text.
     */
    private static View rowWithText(ListView list, String wanted) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains(wanted)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + wanted);
    }

    /**
     * The train is matched by its index field and not by its list position, then its seat set by
     * category.
     */
    private static SeatSet seatSet(int train, String category) {
        for (Train t : App.getInstance().model.railway.getAvailability().getData().getTrains()) {
            if (t.getIndex() == train) {
                for (SeatSet s : t.getSeatSets()) {
                    if (category.equals(s.getCategory())) {
                        return s;
                    }
                }
            }
        }
        throw new AssertionError("no " + category);
    }

    /**
     * Only the first price step of the seat set's minimum price is searched for the part code.
     */
    private static double part(SeatSet set, String code) {
        for (PricePart p : set.getMinPrice().getPriceSteps().get(0).getPriceParts()) {
            if (code.equals(p.getCode())) {
                return p.getValue();
            }
        }
        throw new AssertionError("no " + code);
    }

    /** The app's start, then the drawer's second item: the train search form. */
    private static MainActivity openRailway() {
        // The drawer's second child must already be laid out, because the row view passed is taken
        // from the list itself.
        MainActivity main = AppHost.startApp();
        ListView drawer = (ListView) main.findViewById(R.id.list_drawer);
        drawer.performItemClick(drawer.getChildAt(1), 1, drawer.getItemIdAtPosition(1));
        AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("RailwayFragment") != null);
        AppHost.idle();
        return main;
    }

    /** From the start: Moscow to St Petersburg ten days ahead for the given passengers, the trains found. */
    private static TrainsActivity searchTrains(int extraAdults, int children) {
        // Starts the app again, so each call gives a new form and a new results screen.
        MainActivity main = openRailway();
        RailwayFragment form = (RailwayFragment) main.getSupportFragmentManager().findFragmentByTag("RailwayFragment");
        pickStation(main, R.id.from_row, "Моск", MOSCOW);
        pickStation(main, R.id.to_row, "Санкт", PETERSBURG);
        // The calendar opens by itself once both stations are set, and pickDate waits for it.
        pickDate(main, 10);
        // The form starts with one adult, so extraAdults adds to it; searchTrains(1, 0) therefore
        // means two adults.
        for (int i = 0; i < extraAdults; i++) {
            form.getView().findViewById(R.id.adult_btn).performClick();
        }
        for (int i = 0; i < children; i++) {
            form.getView().findViewById(R.id.child_btn).performClick();
        }
        // The search starts the results screen, and follow waits for it, creates it and shows it.
        form.getView().findViewById(R.id.search_railway).performClick();
        return AppHost.follow(TrainsActivity.class);
    }

    /** Taps a station row, types into the picker's search and taps the station found. */
    private static void pickStation(MainActivity main, int row, String typed, String station) {
        // The form fragment is looked up again each time, so a form that has been recreated is
        // still found.
        Fragment form = main.getSupportFragmentManager().findFragmentByTag("RailwayFragment");
        // The tap goes through the window to the row's clickable area at (10, 10).
        tap(form.getView().findViewById(row), 10, 10);
        // The picker is added as a fragment; it is waited for and given an idle so its view is
        // ready.
        AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("RailwayLocationsFragment") != null);
        AppHost.idle();
        Fragment picker = main.getSupportFragmentManager().findFragmentByTag("RailwayLocationsFragment");
        ((EditTextEx) picker.getView().findViewById(R.id.edit_search)).setText(typed);
        // The idle lets the typed filter narrow the list before the rows are read.
        AppHost.idle();
        ListView list = (ListView) picker.getView().findViewById(R.id.list_locations);
        View found = rowWithText(list, station);
        // The row's adapter position comes from the row view itself; the id passed is 0.
        list.performItemClick(found, list.getPositionForView(found), 0);
        // The picker closes after the pick, and its absence is waited for.
        AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("RailwayLocationsFragment") == null);
        AppHost.idle();
        // The form row must then show the full station name.
        assertEquals(station, text(form.getView().findViewById(row)));
    }

    /** Waits for the calendar the form opens once both stations are set and taps the day that many days ahead. */
    private static LocalDate pickDate(MainActivity main, int daysAhead) {
        // The form opens the calendar once both stations are set, so the test waits for it rather
        // than tapping a date row.
        AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("RailwayCalendar") != null);
        AppHost.idle();
        return tapDay(main, daysAhead);
    }

    /**
     * Taps the day the given number of days after today by the default clock, and returns that
     * date.
     */
    private static LocalDate tapDay(FragmentActivity activity, int daysAhead) {
        Fragment calendar = activity.getSupportFragmentManager().findFragmentByTag("RailwayCalendar");
        // Adding to DAY_OF_MONTH rolls over the month and year; for instance, 10 days after the
        // 25th of a 30-day month is the 5th of the next month.
        Calendar wanted = Calendar.getInstance();
        wanted.add(Calendar.DAY_OF_MONTH, daysAhead);
        ListView days = (ListView) calendar.getView().findViewById(R.id.list_calendar);
        // The day is found by its number alone, so the first shown cell with that number is taken.
        View day = findDay(days, String.valueOf(wanted.get(Calendar.DAY_OF_MONTH)));
        assertNotNull(day);
        // the day's week goes to the top, as a user scrolls it into view on a short screen
        days.setSelectionFromTop(days.getPositionForView(day), 0);
        // The idle lets the list rebind its rows after scrolling.
        AppHost.idle();
        // The day cell is looked up again, because scrolling may have reused the earlier view.
        day = findDay(days, String.valueOf(wanted.get(Calendar.DAY_OF_MONTH)));
        tap(day, 10, 10);
        // The calendar closes after a valid pick, and its absence is waited for.
        AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("RailwayCalendar") == null);
        AppHost.idle();
        // Calendar counts months from zero and LocalDate from one, hence the + 1.
        return LocalDate.of(wanted.get(Calendar.YEAR), wanted.get(Calendar.MONTH) + 1, wanted.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Returns the first shown view with a tag whose text_day child shows the given number; hidden
     * subtrees are skipped.
     */
    private static View findDay(View v, String day) {
        if (!v.isShown()) {
            return null;
        }
        // Only tagged views are treated as day cells, so other text that happens to show the same
        // number is not matched.
        TextView number = v.getTag() != null ? (TextView) v.findViewById(R.id.text_day) : null;
        if (number != null && day.equals(number.getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findDay(((ViewGroup) v).getChildAt(i), day);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null tells the caller that no shown day cell matched.
        return null;
    }
}
