/*
 * Runs whole user journeys against a local BookingServer that setUp creates for each test and
 * tearDown stops, so every test sees only its own recorded requests and settings. Each journey
 * starts in openBooking, which goes from the main screen through search, fare and availability
 * check to AviaBuyActivity. From there addPassengers and checkout reach a purchase screen, and
 * openGateway goes on to the card gateway page. A test acts on views, then takes the next started
 * screen through AppHost.open, follow or back. It calls AppHost.idle or waitFor after each step so
 * queued work is done before anything is asserted. Assertions cover both what the screens show and
 * the order of the requests the server recorded.
 */
package travel.ozon.mobile.view.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static travel.ozon.mobile.AppHost.back;
import static travel.ozon.mobile.AppHost.open;
import static travel.ozon.mobile.AppHost.tap;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;


import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bookingserver.BookingServer;
import travel.ozon.mobile.App;
import travel.ozon.mobile.AppHost;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.view.common.ActionWebActivity;
import travel.ozon.mobile.view.common.FastRegistrationActivity;
import travel.ozon.mobile.view.results.FareActivity;
import travel.ozon.mobile.view.results.FareCheckAvailabilityActivity;
import travel.ozon.mobile.view.results.FaresActivity;
import travel.ozon.mobile.view.start.MainActivity;
import travel.ozon.mobile.view.start.ScheduleFragment;

/**
 * Jobs from the app's start: booking a flight for an adult and a child, saved
 * passengers, signing in or registering at checkout, and paying against the booking stand-in
 * (whose billing answers unpaid unless a test sets it to paid).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AviaBookingJobsTest {

    /**
     * The server keeps the requests and feedback the app sent. Tests read them only after the app
     * has acted and the wait has passed.
     */
    private BookingServer mServer;

    @Before
    public void setUp() throws Exception {
        // A new server for each test keeps request lists, paid payments and company clients from
        // carrying over between tests.
        mServer = AppHost.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Passengers, contacts, insurance, Aeroexpress, price breakdown and offer; the known user signs in and the order is booked. */
    @Test
    public void bookFlightForAdultAndChild() throws Exception {
        AviaBuyActivity buy = openBooking();
        addPassengers(buy);
        ((CheckBox) buy.findViewById(R.id.check_insurance)).setChecked(true);
        ((CheckBox) buy.findViewById(R.id.check_aeroexpress)).setChecked(true);
        AppHost.idle();
        // The order total as shown, with every non-digit stripped. The breakdown and payment
        // screens are compared against this number.
        long total = digits(buy, R.id.text_order_price);
        // the screen made anew from its saved state: the same insurance stays chosen, at the same price
        buy = AppHost.recreate(buy);
        assertTrue(((CheckBox) buy.findViewById(R.id.check_insurance)).isChecked());
        // Both insurance and Aeroexpress are priced into the total, so an equal total also shows
        // that the Aeroexpress choice survived the recreation.
        assertEquals(total, digits(buy, R.id.text_order_price));

        // The Aeroexpress schedule opens as a fragment tagged ScheduleFragment on the booking
        // screen, not as a new activity.
        buy.findViewById(R.id.aero_schedule).performClick();
        AppHost.idle();
        ScheduleFragment schedule = (ScheduleFragment) buy.getSupportFragmentManager().findFragmentByTag("ScheduleFragment");
        // The first entry of the morning list must be the first departure, 05:30.
        assertEquals("05:30", ((TextView) ((ViewGroup) schedule.getView().findViewById(R.id.schadule_morning)).getChildAt(0)
                .findViewById(R.id.txt_main)).getText().toString());
        // buy is used again below, so back must close only the schedule and not the booking
        // screen.
        buy.onBackPressed();
        AppHost.idle();
        buy.findViewById(R.id.aero_terms).performClick();
        ActionWebActivity terms = open(buy, ActionWebActivity.class);
        // The terms page must load the address held in the settings database, not a fixed address.
        assertEquals(App.getInstance().model.settingsDatabaseModel.getAeroexpressUrl(),
                shadowOf((WebView) terms.findViewById(R.id.action_webview)).getLastLoadedUrl());
        terms.onBackPressed();
        back(terms, buy);

        buy.findViewById(R.id.view_price).performClick();
        BuyComputePriceActivity breakdown = open(buy, BuyComputePriceActivity.class);
        ViewGroup types = (ViewGroup) breakdown.findViewById(R.id.view_passenger_types);
        ViewGroup items = (ViewGroup) breakdown.findViewById(R.id.order_item_container);
        assertEquals(2, types.getChildCount());
        assertEquals("Adult", ((TextView) types.getChildAt(0).findViewById(R.id.text_passenger_type)).getText().toString());
        assertEquals("Child", ((TextView) types.getChildAt(1).findViewById(R.id.text_passenger_type)).getText().toString());
        long sum = 0;
        for (int i = 0; i < types.getChildCount(); i++) sum += digits(types.getChildAt(i), R.id.text_passenger_type_price_all);
        // Item row 0 is a title, so the loop starts at 1. With two passenger types and three item
        // rows, sum = adult + child + insurance + Aeroexpress.
        for (int i = 1; i < items.getChildCount(); i++) sum += digits(items.getChildAt(i), R.id.text_price);
        assertEquals(3, items.getChildCount());   // the title, the insurance and the Aeroexpress
        assertEquals(total, sum);
        // The breakdown's own full price must match both the screen total and the sum of its
        // parts.
        assertEquals(total, digits(breakdown, R.id.text_full_price));
        breakdown.onBackPressed();
        back(breakdown, buy);

        buy.findViewById(R.id.view_fare_terms).performClick();
        OfferActivity offer = open(buy, OfferActivity.class);
        // The offer is a bundled asset page, not a server page.
        assertEquals("file:///android_asset/htmls/ru_offer.html", shadowOf((WebView) offer.findViewById(R.id.web)).getLastLoadedUrl());
        offer.onBackPressed();
        back(offer, buy);

        // The known user's e-mail makes checkout go through sign-in before FisicPurchaseActivity
        // opens.
        FisicPurchaseActivity pay = checkout(buy, AppHost.USER_EMAIL, AppHost.USER_PASSWORD, FisicPurchaseActivity.class);
        System.out.println("Shown: payment -> " + AppHost.screenshot(pay, "booking-payment"));
        // the stand-in priced the order from the two passengers, the insurance and the Aeroexpress as the app did
        assertEquals(total, digits(pay.getSupportActionBar().getTitle()));
        // Requests are stored as "METHOD path" strings in the order they arrived.
        List<String> requests = mServer.getRequests();
        assertTrue(requests.contains("POST /api/account/email"));
        assertTrue(requests.contains("POST /api/orders/avia"));
        // The last request must end in /payment-options, after the order was created.
        assertTrue(requests.get(requests.size() - 1).endsWith("/payment-options"));
    }

    /** Saved passengers are loaded after signing in, a new adult is added (after a missing first name), a child edited and an adult deleted. */
    @Test
    public void pickAddEditAndDeleteSavedPassengers() throws Exception {
        AviaBuyActivity buy = openBooking();
        // Slot 0 is the adult seat and slot 1 the child seat, the same order addPassengers uses.
        ViewGroup slots = (ViewGroup) buy.findViewById(R.id.view_passengers);

        slots.getChildAt(0).performClick();
        PassengersActivity adults = open(buy, PassengersActivity.class);
        adults.findViewById(R.id.button_load_passengers).performClick();
        // Loading saved passengers while signed out first shows LoginFragment inside the list
        // screen.
        AppHost.waitFor(() -> adults.getSupportFragmentManager().findFragmentByTag("LoginFragment") != null);
        type(adults, R.id.edit_login_email, AppHost.USER_EMAIL);
        type(adults, R.id.edit_login_password, AppHost.USER_PASSWORD);
        adults.findViewById(R.id.button_login).performClick();
        ListView adultRows = (ListView) adults.findViewById(R.id.list_passengers);
        // getCount comes from the adapter. idle then lets the ListView lay out its rows so that
        // getChildCount is meaningful.
        AppHost.waitFor(() -> adultRows.getCount() > 0);
        AppHost.idle();
        assertEquals(1, adultRows.getChildCount());   // the saved child is not offered for an adult seat
        assertEquals("Иван Петров", name(adultRows.getChildAt(0)));

        adults.onOptionsItemSelected(new RoboMenuItem(R.string.buy_passengers_add_adult));
        PassengerDetailsActivity details = open(adults, PassengerDetailsActivity.class);
        // A new passenger's citizenship starts as Russia, so the test does not set it.
        assertEquals("Russia", ((TextView) ((Spinner) details.findViewById(R.id.spinner_citizenship)).getSelectedView()).getText().toString());
        type(details, R.id.edit_last_name, "Smirnov");
        // A single tap on the gender view, as addPassenger does for a male passenger.
        details.findViewById(R.id.view_gender).performClick();
        // The month is zero-based as in DatePicker, so 0 is January.
        pickDate(details, R.id.view_birth_date, 1975, 0, 2);
        type(details, R.id.edit_document_number, "4511000111");
        // bottom_buttons_text2 saves. With no first name the screen must stay open and show the
        // first-name error.
        details.findViewById(R.id.bottom_buttons_text2).performClick();
        AppHost.idle();
        assertFalse(details.isFinishing());
        assertEquals(details.getString(R.string.passenger_error_fill_first_name), ((TextView) details.findViewById(R.id.text_error)).getText().toString());
        type(details, R.id.edit_first_name, "Sergey");
        details.findViewById(R.id.bottom_buttons_text2).performClick();
        // Once saved, the new adult is taken for the adult seat. The end of the test expects it in
        // slot 0.
        back(details, adults);
        back(adults, buy);

        slots.getChildAt(1).performClick();
        PassengersActivity children = open(buy, PassengersActivity.class);
        ListView childRows = (ListView) children.findViewById(R.id.list_passengers);
        // There is no login step here: the session from the adult list carries over.
        AppHost.waitFor(() -> childRows.getChildCount() > 0);
        assertEquals("Ольга Петрова", name(childRows.getChildAt(0)));
        childRows.getChildAt(0).findViewById(R.id.view_edit).performClick();
        PassengerDetailsActivity olga = open(children, PassengerDetailsActivity.class);
        type(olga, R.id.edit_document_number, "IIМЮ777777");
        olga.findViewById(R.id.bottom_buttons_text2).performClick();
        back(olga, children);
        // The row refreshes after the edit returns, so the test waits for the new number instead
        // of reading it at once.
        AppHost.waitFor(() -> ((TextView) childRows.getChildAt(0).findViewById(R.id.text_document)).getText().toString().contains("IIМЮ777777"));
        // Tapping the row picks the edited child for the child seat.
        childRows.getChildAt(0).performClick();
        back(children, buy);

        slots.getChildAt(0).performClick();
        PassengersActivity again = open(buy, PassengersActivity.class);
        ListView rows = (ListView) again.findViewById(R.id.list_passengers);
        // Two adult rows now: the one saved earlier and the one just added. Their order is not
        // relied on, so the row is picked by name.
        AppHost.waitFor(() -> rows.getChildCount() == 2);
        View ivan = name(rows.getChildAt(0)).equals("Иван Петров") ? rows.getChildAt(0) : rows.getChildAt(1);
        ivan.findViewById(R.id.view_edit).performClick();
        PassengerDetailsActivity ivanDetails = open(again, PassengerDetailsActivity.class);
        // bottom_buttons_text1 asks to remove the passenger, and the confirmation comes as the
        // DIALOG_REMOVE_PASSENGER fragment.
        ivanDetails.findViewById(R.id.bottom_buttons_text1).performClick();
        AppHost.idle();
        clickDialog(ivanDetails, PassengerDetailsActivity.DIALOG_REMOVE_PASSENGER, DialogInterface.BUTTON_POSITIVE);
        back(ivanDetails, again);
        // The list drops to one row once the removal has gone through.
        AppHost.waitFor(() -> rows.getCount() == 1);
        again.onBackPressed();
        back(again, buy);
        System.out.println("Shown: passengers -> " + AppHost.screenshot(buy, "booking-passengers"));

        // The seats keep the passengers chosen in this test, not the deleted saved adult.
        assertEquals("Sergey Smirnov", name(slots.getChildAt(0)));
        assertEquals("Olga Petrova", name(slots.getChildAt(1)));
        assertTrue(((TextView) slots.getChildAt(1).findViewById(R.id.text_document)).getText().toString().contains("IIМЮ777777"));
        // the queue sent the new adult, the edited child and the removal
        AppHost.waitFor(() -> mServer.getRequests().stream().anyMatch(r -> r.startsWith("DELETE /api/passengers/")));
        // The count must be exactly two, so a passenger sent twice would fail the test. The DELETE
        // is awaited first, so the count is taken only after the queue has reached the removal.
        assertEquals(2, mServer.getRequests().stream().filter("POST /api/passengers"::equals).count());
    }

    /** A wrong e-mail is refused; an unknown one leads to fast registration, after which the booking goes on. */
    @Test
    public void registerNewEmailAtCheckout() throws Exception {
        AviaBuyActivity buy = openBooking();
        addPassengers(buy);
        // This address is refused on the spot with the dialogWrongEmail dialog.
        type(buy, R.id.edit_email, "traveller@mail");
        type(buy, R.id.edit_phone, "+79991234567");
        ((CheckBox) buy.findViewById(R.id.check_buy_fare_accept_terms)).setChecked(true);
        buy.findViewById(R.id.button_buy).performClick();
        AppHost.idle();
        assertEquals("E-mail указан неверно", dialogMessage(buy, "dialogWrongEmail"));
        // No order is created while the e-mail is refused.
        assertFalse(mServer.getRequests().contains("POST /api/orders/avia"));

        type(buy, R.id.edit_email, "traveller@mail.example");
        // Read after the valid e-mail is typed, to compare with the payment screen title later.
        long total = digits(buy, R.id.text_order_price);
        buy.findViewById(R.id.button_buy).performClick();
        // The server does not know this address, so Buy opens fast registration with the e-mail
        // filled in, not the login fragment.
        FastRegistrationActivity registration = open(buy, FastRegistrationActivity.class);
        assertEquals("traveller@mail.example", ((TextView) registration.findViewById(R.id.edit_login_email)).getText().toString());
        // the screen made anew from its saved state still registers with the phone it was given
        FastRegistrationActivity remade = AppHost.recreate(registration);
        remade.findViewById(R.id.button_register).performClick();
        // Registration finishes the screen, and the booking then goes on to payment by itself.
        AppHost.waitFor(remade::isFinishing);
        back(remade, buy);
        FisicPurchaseActivity pay = AppHost.follow(FisicPurchaseActivity.class);

        assertEquals(total, digits(pay.getSupportActionBar().getTitle()));
        List<String> requests = mServer.getRequests();
        int register = requests.indexOf("POST /api/account/register");
        assertTrue(requests.indexOf("POST /api/account/email") < register);
        // The requests must come in this order: e-mail check, then registration, then order
        // creation.
        assertTrue(register < requests.indexOf("POST /api/orders/avia"));
        // The app's profile now holds the newly registered address.
        assertEquals("traveller@mail.example", App.getInstance().model.profile.getProfileEmail());
    }

    /** A promo code and the balance are refused by the unpaid stand-in, a saved card is removed, the other is declined. */
    @Test
    public void payByCardAsPrivatePerson() throws Exception {
        AviaBuyActivity buy = openBooking();
        addPassengers(buy);
        FisicPurchaseActivity pay = checkout(buy, AppHost.USER_EMAIL, AppHost.USER_PASSWORD, FisicPurchaseActivity.class);
        RecyclerView rows = (RecyclerView) pay.findViewById(R.id.list_cards);
        assertEquals(4, rows.getAdapter().getItemCount());   // balance, two saved cards, another card

        // The promo code entry sits on the balance row, at position 0.
        row(rows, 0).findViewById(R.id.enter_promo_code).performClick();
        type(pay, R.id.promo_code, "SUMMER");
        pay.findViewById(R.id.apply_promo_code).performClick();
        TextView promoError = (TextView) pay.findViewById(R.id.promo_error);
        AppHost.waitFor(() -> promoError.getVisibility() == View.VISIBLE);
        // The server knows no promo codes, so any code is refused with this message.
        assertEquals("Промокод не найден", promoError.getText().toString());
        // Back closes the promo entry and stays on the purchase screen, which is used again below.
        pay.onBackPressed();
        AppHost.idle();

        // Row 0 is looked up again because the RecyclerView may have rebound its holder after the
        // promo entry closed.
        View balance = row(rows, 0);
        ((CheckBox) balance.findViewById(R.id.accept_bonus_program)).setChecked(true);
        balance.findViewById(R.id.apply_bonus).performClick();
        AppHost.waitFor(() -> pay.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment") != null);
        // The unpaid server refuses payment from the balance as insufficient funds.
        assertEquals("Недостаточно средств на счёте", dialogMessage(pay, "AlertDialogFragment"));
        clickDialog(pay, "AlertDialogFragment", DialogInterface.BUTTON_POSITIVE);

        // Row 2 is the second saved card. Its removal is confirmed in a support-library
        // AlertDialog, while the CVC prompt below is a platform AlertDialog.
        row(rows, 2).findViewById(R.id.image_remove).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Four rows become three once the removal is done, and the DELETE names the removed card.
        AppHost.waitFor(() -> rows.getAdapter().getItemCount() == 3);
        assertTrue(mServer.getRequests().contains("DELETE /api/cards/card-saved-2"));

        // Row 1 is now the only saved card left. Tapping it asks for the CVC.
        row(rows, 1).performClick();
        AlertDialog cvc = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) cvc.findViewById(R.id.edit_cvc_code)).setText("123");
        cvc.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The card is declined, so the purchase screen finishes and the failure screen follows.
        AppHost.waitFor(pay::isFinishing);
        close(pay);
        BuyResultFailureActivity failure = AppHost.follow(BuyResultFailureActivity.class);

        assertEquals(failure.getString(R.string.buy_result_failure_message), ((TextView) failure.findViewById(R.id.text_order_info)).getText().toString());
        List<String> requests = mServer.getRequests();
        // The order id is the fourth part after splitting on "/". For "GET
        // /api/orders/ID/payment-options" the parts are "GET ", "api", "orders", ID.
        String order = requests.stream().filter(r -> r.endsWith("/payment-options")).findFirst().get().split("/")[3];
        // The card authorization address must be fetched before the card is posted for the same
        // order. The request list serves as the failure message.
        assertTrue(requests.toString(), requests.indexOf("GET /api/orders/" + order + "/card-authorize-url") < requests.indexOf("POST /cardauth/" + order));
    }

    /** A company client sees its balance and credit cover the order; paying from the account is refused, then it switches to a card. */
    @Test
    public void payAsCompanyClient() throws Exception {
        // A company account whose first amount shows up below as the personal part of the payment.
        mServer.addCompanyClient("travel@company.example", "company-secret", 5000, 20000);
        AviaBuyActivity buy = openBooking();
        addPassengers(buy);
        long total = digits(buy, R.id.text_order_price);
        JuridicPurchaseActivity pay = checkout(buy, "travel@company.example", "company-secret", JuridicPurchaseActivity.class);

        // The company purchase screen must show the same total as the booking screen.
        assertEquals(total, digits(pay, R.id.total_sum_text));
        assertEquals("5000", ((TextView) pay.findViewById(R.id.personal_payment_sum)).getText().toString());
        // The rest goes to credit: for a total of 12000, credit shows 7000.
        assertEquals(String.valueOf(total - 5000), ((TextView) pay.findViewById(R.id.credit_payment_sum)).getText().toString());
        // Paying from the account is refused by the unpaid server.
        pay.findViewById(R.id.purchase).performClick();
        AppHost.waitFor(() -> pay.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment") != null);
        assertEquals("Недостаточно средств на счёте", dialogMessage(pay, "AlertDialogFragment"));
        clickDialog(pay, "AlertDialogFragment", DialogInterface.BUTTON_POSITIVE);

        // A real touch at (5, 5) inside the other-card layout, not performClick.
        tap(pay.findViewById(R.id.button_other_card_layout), 5, 5);
        BuyGatewayActivity gateway = AppHost.follow(BuyGatewayActivity.class);
        // The gateway page is served by the test server under /pay/.
        assertTrue(shadowOf((WebView) gateway.findViewById(R.id.web)).getLastLoadedUrl().startsWith(mServer.getUrl() + "/pay/"));
        assertTrue(mServer.getRequests().get(mServer.getRequests().size() - 1).endsWith("/gateway"));
    }

    /** On the gateway page the user pays in the bank's app; the app checks the receipt with the stand-in, which reports it unpaid. */
    @Test
    public void gatewayReceiptIsCheckedWithTheServer() throws Exception {
        BuyGatewayActivity gateway = openGateway();
        WebView web = (WebView) gateway.findViewById(R.id.web);
        // The page address is kept so its path can be matched against the requests later.
        String page = shadowOf(web).getLastLoadedUrl();

        // The bank app link, which the web view client receives after the server's redirect.
        tapLink(web, "Оплатить в приложении банка");
        AppHost.waitFor(gateway::isFinishing);
        close(gateway);
        AppHost.follow(BuyResultFailureActivity.class);
        List<String> requests = mServer.getRequests();
        // after the page's bank link the app asked the page's address for the payment's status
        String path = new URL(page).getPath();
        // For a page at /pay/X, the bank link is GET /pay/X/bank. The last GET /pay/X, the status
        // check, must come after it.
        assertTrue(requests.indexOf("GET " + path + "/bank") < requests.lastIndexOf("GET " + path));
    }

    /** Paid on the gateway page; the card is saved, the flight goes to the calendar, a 2-star rating is sent and orders refresh later. */
    @Test
    public void paidOrderSavesCardAddsCalendarEventAndRating() throws Exception {
        // Without this the server answers every payment as unpaid.
        mServer.setPaymentsSucceed(true);
        BuyGatewayActivity gateway = openGateway();
        tapLink((WebView) gateway.findViewById(R.id.web), "Оплатить");
        // The success screen is taken before the gateway is closed, as it was started by the
        // finishing gateway.
        BuyResultSuccessActivity success = AppHost.follow(BuyResultSuccessActivity.class);
        close(gateway);

        // Calendar access is granted before the add-to-calendar tap, which writes through the
        // content resolver.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.GET_ACCOUNTS);
        success.findViewById(R.id.view_save_card).performClick();
        success.findViewById(R.id.view_add_to_calendar).performClick();
        View stars = success.findViewById(R.id.view_stars);
        // x = 1.5 × height is the middle of the second star if each star is as wide as the view is
        // high. For a height of 40 the tap lands at 60.
        tap(stars, stars.getHeight() * 3 / 2, stars.getHeight() / 2);   // the second star
        type(success, R.id.edit_rating, "Долго грузилась оплата");
        // The calendar event is written asynchronously, so the test waits for the first insert.
        AppHost.waitFor(() -> !shadowOf(success.getContentResolver()).getInsertStatements().isEmpty());
        System.out.println("Shown: paid -> " + AppHost.screenshot(success, "payment-success"));
        assertTrue(((CheckBox) success.findViewById(R.id.check_save_card)).isChecked());
        assertTrue(shadowOf(success.getContentResolver()).getInsertStatements().get(0).getContentValues()
                .getAsString("title").contains("Санкт-Петербург"));
        AlarmManager alarms = (AlarmManager) success.getSystemService(Context.ALARM_SERVICE);
        // Some alarm must fire at least 4 minutes (240000 ms) after now on the elapsed-realtime
        // clock.
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream()
                .anyMatch(a -> a.getTriggerAtMs() >= SystemClock.elapsedRealtime() + 4 * 60 * 1000));

        // Continue leaves the success screen for MainActivity.
        success.onOptionsItemSelected(new RoboMenuItem(R.string.common_continue));
        close(success);
        AppHost.follow(MainActivity.class);
        // The test waits until both the card save (a request ending in /card) and the rating
        // feedback have reached the server.
        AppHost.waitFor(() -> mServer.getRequests().stream().anyMatch(r -> r.endsWith("/card")) && !mServer.getFeedback().isEmpty());
        JsonObject feedback = mServer.getFeedback().get(0);
        // The second star gives a mark of 2, and the comment and the user's e-mail come along with
        // it.
        assertEquals(2, feedback.get("Mark").getAsInt());
        assertEquals("Долго грузилась оплата", feedback.get("Desc").getAsString());
        assertEquals(AppHost.USER_EMAIL, feedback.get("Email").getAsString());
    }

    /** The gateway reports the payment failed; Try again loads the payment options of the same order. */
    @Test
    public void failedPaymentCanBeRetried() throws Exception {
        // The server is left unpaid here, so paying on the gateway page fails.
        BuyGatewayActivity gateway = openGateway();
        tapLink((WebView) gateway.findViewById(R.id.web), "Оплатить");
        AppHost.waitFor(gateway::isFinishing);
        close(gateway);
        BuyResultFailureActivity failure = AppHost.follow(BuyResultFailureActivity.class);
        System.out.println("Shown: failure -> " + AppHost.screenshot(failure, "payment-failure"));

        // Retry must go back to payment for the existing order, not create a new one.
        failure.findViewById(R.id.button_retry).performClick();
        FisicPurchaseActivity pay = AppHost.follow(FisicPurchaseActivity.class);
        close(failure);
        List<String> options = mServer.getRequests().stream().filter(r -> r.endsWith("/payment-options")).collect(java.util.stream.Collectors.toList());
        assertEquals(2, options.size());
        // Both payment-options requests, the first from checkout and the second from retry, name
        // the same order.
        assertEquals(options.get(0), options.get(1));
        // The retried screen shows the same four rows as the first visit.
        assertEquals(4, ((RecyclerView) pay.findViewById(R.id.list_cards)).getAdapter().getItemCount());
    }

    // the way there

    /** From the start: one adult and one child on the search screen, a Moscow–St Petersburg search, the first fare. */
    private AviaBuyActivity openBooking() {
        MainActivity main = AppHost.startApp();
        AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("AviaFragment") != null);
        // Waits for the model's sync to finish before acting on the search screen.
        AppHost.waitFor(() -> !App.getInstance().model.sync.isUpdating());
        View seats = main.findViewById(R.id.view_passengers_staff);
        // The passenger view is split into six equal seats, and seat × 3/2 is the middle of the
        // second. For a width of 600, seat = 100 and the tap lands at x = 150.
        int seat = seats.getWidth() / 6;
        tap(seats, seat * 3 / 2, seats.getHeight() / 2);   // an empty seat: a second adult
        tap(seats, seat * 3 / 2, seats.getHeight() / 2);   // the same seat again: that passenger becomes a child
        // the search as AviaFragment.startSearch makes it, for a route the test names
        Preferences.INSTANCE.locationsPathForFaresTitleHtml.set("Москва — Санкт-Петербург");
        // The empty callback leaves FaresActivity to be started by the app, which follow then
        // picks up.
        App.getInstance().model.fares.requestFares(() -> { }, "MOW-LED/2030-06-01/1-1-0/economy/false");
        FaresActivity fares = AppHost.follow(FaresActivity.class);
        ListView list = (ListView) fares.findViewById(R.id.list_fares);
        // More than one child view is needed because the first fare is at position 1.
        AppHost.waitFor(() -> list.getChildCount() > 1);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        FareActivity fare = AppHost.follow(FareActivity.class);
        // Continue on the fare goes through the availability check, which then opens the booking
        // screen.
        fare.onOptionsItemSelected(new RoboMenuItem(R.string.common_continue));
        AppHost.follow(FareCheckAvailabilityActivity.class);
        return AppHost.follow(AviaBuyActivity.class);
    }

    /** Ivan Petrov (passport) in the adult seat and Olga Petrova (birth certificate) in the child seat, added as new passengers. */
    private static void addPassengers(AviaBuyActivity buy) {
        // The last arguments are the document spinner index and the number: index 1 for the adult,
        // index 2 for the child.
        addPassenger(buy, 0, R.string.buy_passengers_add_adult, "Ivan", "Petrov", true, 1980, 4, 17, 1, "4510123456");
        addPassenger(buy, 1, R.string.buy_passengers_add_child, "Olga", "Petrova", false, 2020, 2, 10, 2, "IVАБ123456");
    }

    /**
     * The slot is the seat index, addMenu is the string id used as the menu item id, the month is
     * zero-based and the document is the spinner position.
     */
    private static void addPassenger(AviaBuyActivity buy, int slot, int addMenu, String first, String last, boolean male,
                                     int year, int month, int day, int document, String number) {
        ((ViewGroup) buy.findViewById(R.id.view_passengers)).getChildAt(slot).performClick();
        PassengersActivity list = open(buy, PassengersActivity.class);
        list.onOptionsItemSelected(new RoboMenuItem(addMenu));
        PassengerDetailsActivity details = open(list, PassengerDetailsActivity.class);
        type(details, R.id.edit_first_name, first);
        type(details, R.id.edit_last_name, last);
        details.findViewById(R.id.view_gender).performClick();
        // The first tap sets male and a second tap switches to female.
        if (!male) details.findViewById(R.id.view_gender).performClick();
        pickDate(details, R.id.view_birth_date, year, month, day);
        ((Spinner) details.findViewById(R.id.spinner_document_type)).setSelection(document);
        type(details, R.id.edit_document_number, number);
        // Saving returns to the list, and the new passenger is taken for the seat, back on the
        // booking screen.
        details.findViewById(R.id.bottom_buttons_text2).performClick();
        back(details, list);
        back(list, buy);
    }

    /** Contacts, the accepted terms and Buy; the e-mail is known, so the user signs in, and the purchase screen opens. */
    private static <T extends Activity> T checkout(AviaBuyActivity buy, String email, String password, Class<T> purchase) {
        type(buy, R.id.edit_email, email);
        type(buy, R.id.edit_phone, "+79991234567");
        ((CheckBox) buy.findViewById(R.id.check_buy_fare_accept_terms)).setChecked(true);
        buy.findViewById(R.id.button_buy).performClick();
        // A known e-mail brings up LoginFragment on the booking screen, with its e-mail field
        // already filled in.
        AppHost.waitFor(() -> buy.getSupportFragmentManager().findFragmentByTag("LoginFragment") != null);
        AppHost.idle();
        assertEquals(email, ((TextView) buy.findViewById(R.id.edit_login_email)).getText().toString());
        type(buy, R.id.edit_login_password, password);
        buy.findViewById(R.id.button_login).performClick();
        // The purchase class depends on the account: FisicPurchaseActivity for a private user,
        // JuridicPurchaseActivity for a company client.
        return AppHost.follow(purchase);
    }

    /** The known user's booking, paid with another card: the gateway page. */
    private BuyGatewayActivity openGateway() {
        AviaBuyActivity buy = openBooking();
        addPassengers(buy);
        FisicPurchaseActivity pay = checkout(buy, AppHost.USER_EMAIL, AppHost.USER_PASSWORD, FisicPurchaseActivity.class);
        RecyclerView rows = (RecyclerView) pay.findViewById(R.id.list_cards);
        // The last row is "another card", which sends the user on to the gateway page.
        row(rows, rows.getAdapter().getItemCount() - 1).performClick();
        AppHost.waitFor(pay::isFinishing);
        BuyGatewayActivity gateway = AppHost.follow(BuyGatewayActivity.class);
        // The purchase screen is closed only after the gateway has been followed.
        close(pay);
        return gateway;
    }

    // Android's and the user's part

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        // idle after every setText lets text watchers and posted work run before the next step.
        AppHost.idle();
    }

    /** Taps the date field and sets the date in the picker the app shows. */
    private static void pickDate(Activity activity, int id, int year, int month, int day) {
        activity.findViewById(id).performClick();
        // The picker is taken as the latest dialog, so the tap must be what opened it.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private static View row(RecyclerView rows, int position) {
        // Only positions that have a laid-out view holder can be read this way.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String name(View passengerRow) {
        return ((TextView) passengerRow.findViewById(R.id.text_passenger_name_first)).getText().toString();
    }

    private static String dialogMessage(android.support.v4.app.FragmentActivity activity, String tag) {
        // Works only while the fragment with this tag is showing. android.R.id.message is the
        // dialog's message view.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void clickDialog(android.support.v4.app.FragmentActivity activity, String tag, int button) {
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        // idle lets the button's handler and the work it posts finish.
        dialog.getButton(button).performClick();
        AppHost.idle();
    }

    private static long digits(Activity activity, int id) {
        return digits(((TextView) activity.findViewById(id)).getText());
    }

    private static long digits(View parent, int id) {
        return digits(((TextView) parent.findViewById(id)).getText());
    }

    private static long digits(CharSequence price) {
        // Every non-digit is dropped, so "1 234 567 ₽" gives 1234567. Text with no digits throws
        // NumberFormatException.
        return Long.parseLong(price.toString().replaceAll("[^0-9]", ""));
    }

    /** A screen the app finished with nothing below it: it is paused, stopped and destroyed. */
    private static void close(Activity finished) {
        // Runs the rest of the lifecycle by hand, so the finished screen's teardown happens before
        // the next step.
        assertTrue(finished.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(finished);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(finished);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(finished);
        AppHost.idle();
    }

    /**
     * Plays the web view: opens the page the app loaded, follows the link with the given text and
     * hands each address it leads to to the app's web view client, as the web view does.
     */
    private static void tapLink(WebView web, String text) throws Exception {
        URL page = new URL(shadowOf(web).getLastLoadedUrl());
        String html;
        try (InputStream in = page.openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The link must be exactly an href attribute around the given text. Other attributes or
        // nested markup would not match.
        Matcher link = Pattern.compile("<a href=\"([^\"]+)\">" + Pattern.quote(text) + "</a>").matcher(html);
        assertTrue(html, link.find());
        // A relative href is resolved against the page address.
        URL target = new URL(page, link.group(1));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The app lets the link itself load in the web view, without intercepting it.
        assertFalse(client.shouldOverrideUrlLoading(web, target.toString()));
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        // Redirects are not followed, so the Location can be handed to the client, which must
        // intercept it.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        // The redirect target must be taken over by the app, which then moves to its result
        // handling.
        assertTrue(client.shouldOverrideUrlLoading(web, location));
        AppHost.idle();
    }
}
