/*
 * Exercises the orders screen against a BookingServer that is started before each test and stopped
 * after it. Its request log, strings such as "GET /api/orders", is the main evidence of what the
 * app asked for. Every test begins with showOrders, which opens the orders from the drawer, signs
 * in and waits until the list shows every active and other order held by the app's Orders model.
 * The helpers then find orders in that model by predicate and reach their rows through the list
 * adapter, always skipping the header views. The tests cover the list and its document downloads,
 * the passenger filter, each order type's documents, cancelling, paying, and a language switch
 * that must not refetch.
 */
package travel.ozon.mobile.view.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static travel.ozon.mobile.AppHost.back;
import static travel.ozon.mobile.AppHost.open;
import static travel.ozon.mobile.AppHost.tap;
import static travel.ozon.mobile.view.start.AccountJobsTest.drawer;
import static travel.ozon.mobile.view.start.AccountJobsTest.fragment;
import static travel.ozon.mobile.view.start.AccountJobsTest.signIn;
import static travel.ozon.mobile.view.start.AccountJobsTest.text;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import bookingserver.BookingServer;
import travel.ozon.mobile.App;
import travel.ozon.mobile.AppHost;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.buy.Orders;
import travel.ozon.mobile.model.buy.dto.ClientOrderType;
import travel.ozon.mobile.model.buy.dto.Order;
import travel.ozon.mobile.model.common.DbUtils;
import travel.ozon.mobile.model.common.Storage;
import travel.ozon.mobile.view.buy.DocumentsActivity;
import travel.ozon.mobile.view.buy.FisicPurchaseActivity;
import travel.ozon.mobile.view.buy.ViewPagerActivity;

/**
 * Order jobs from the drawer's orders screen against the booking stand-in and the configured
 * user's existing orders: the list, the passenger filter, an order and its documents, paying
 * for or cancelling a booked order and the language switch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrdersJobsTest {

    /**
     * Records every request it receives; count and the documents checks read that log, and because
     * a new server is started for each test, a test only ever sees its own requests.
     */
    private BookingServer mServer;
    /**
     * Set by showOrders; list, row, state and the other list helpers read it, so they must not run
     * before showOrders.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** The user's orders, grouped active/other, with tabs and refresh; documents of performed orders come through the queue. */
    @Test
    public void ordersListShowsTheUsersOrdersAndFetchesDocuments() throws Exception {
        showOrders();
        Orders orders = App.getInstance().model.orders;
        // Five active orders and one other order come from the configured user's orders on the
        // server; the six rows are exactly those orders, header views excluded.
        assertEquals(5, orders.getOrders().activeOrders.size());
        assertEquals(1, orders.getOrders().otherOrders.size());
        assertEquals(6, rowCount());
        View booked = row(bookedAvia().getOrderId());
        assertEquals(View.VISIBLE, booked.findViewById(R.id.buy_button_layout).getVisibility());
        assertEquals("Awaiting payment", text(booked, R.id.text_order_state).getText().toString());
        assertEquals("1 " + mMain.getString(R.string.order_passengers_1), text(booked, R.id.passangers_count).getText().toString());
        View hotel = row(order(o -> !o.hotelPositions.isEmpty()).getOrderId());
        assertEquals("Гранд Отель Жемчужина, Сочи", text(hotel, R.id.hotel_title).getText().toString());
        assertEquals("Performed", text(hotel, R.id.text_order_state).getText().toString());
        View past = row(orders.getOrders().otherOrders.get(0).getOrderId());
        assertEquals(mMain.getString(R.string.orders_group_other), text(past, R.id.text_orders_group).getText().toString());

        // documents of the three performed active orders (one a second), none for the booked or past ones
        List<String> documents = new ArrayList<>();
        // Waits for at least three documents requests, then idles six more times so that any
        // further queued request would also be logged before exactly three are demanded.
        AppHost.waitFor(() -> mServer.getRequests().stream().filter(r -> r.endsWith("/documents")).count() >= 3);
        for (int i = 0; i < 6; i++) AppHost.idle();
        for (String r : mServer.getRequests()) if (r.endsWith("/documents")) documents.add(r);
        assertEquals(3, documents.size());
        assertTrue(documents.contains("GET /api/orders/" + performedAvia().getOrderId() + "/documents"));
        assertFalse(documents.contains("GET /api/orders/" + bookedAvia().getOrderId() + "/documents"));

        // the trains tab leaves the two railway orders and refreshes from the server
        int before = count("GET /api/orders");
        fragment(mMain, "OrdersFragment").getView().findViewById(R.id.txt_railway).performClick();
        // All three conditions are needed: a new orders request, the model no longer updating, and
        // exactly the two railway rows left in the list.
        AppHost.waitFor(() -> count("GET /api/orders") > before && !orders.isUpdating() && rowCount() == 2);
        AppHost.screenshot(mMain, "orders-trains-tab");
    }

    /** Picking one passenger in the filter leaves only that passenger's orders. */
    @Test
    public void filterByPassengerLeavesHerOrders() throws Exception {
        showOrders();
        fragment(mMain, "OrdersFragment").getView().findViewById(R.id.img_filter).performClick();
        OrdersFilterActivity filter = open(mMain, OrdersFilterActivity.class);
        ListView list = (ListView) filter.findViewById(R.id.list_passengers);
        ListAdapter adapter = list.getAdapter();
        View maria = null;
        int names = 0;
        // Adapter positions count header views first, so the loop starts after them; each item is
        // built fresh with getView and counted as one passenger name.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, list);
            names++;
            if (text(item, R.id.passenger_name).getText().toString().equals("Сидорова Мария")) maria = item;
        }
        assertEquals(3, names);
        // The tap lands one pixel in from the checkbox's top-left corner.
        tap(maria.findViewById(R.id.check_passenger), 1, 1);
        filter.findViewById(R.id.text_right).performClick();
        back(filter, mMain);
        AppHost.waitFor(() -> rowCount() == 2);
        // The filtered list holds two rows: the first is a railway order and the second is the
        // user's single other order.
        assertEquals(App.getInstance().model.orders.getOrders().otherOrders.get(0).getOrderId(), shownOrder(1).getOrderId());
        assertFalse(shownOrder(0).railwayPositions.isEmpty());
    }

    /** The flight, train and hotel orders with their receipt, coupon, voucher, aeroexpress, insurance and status link. */
    @Test
    public void ordersShowTheirDocuments() throws Exception {
        showOrders();
        Order avia = performedAvia();
        // Blocks until this order's documents and every insurance PDF are stored, so the order
        // screen opens with its document buttons filled.
        waitForDocuments(avia);

        tapCard(avia);
        OrderActivity order = open(mMain, OrderActivity.class);
        assertEquals(mMain.getString(R.string.common_number_sign) + " " + avia.getOrderNumber(), order.getSupportActionBar().getTitle().toString());
        ViewGroup buttons = (ViewGroup) order.findViewById(R.id.buttons_layout);
        assertEquals(5, buttons.getChildCount());   // receipt, aeroexpress, two insurances, fare rules
        AppHost.screenshot(order, "orders-flight-order");

        documentButton(buttons, "Маршрутная квитанция").performClick();
        DocumentsActivity receipt = open(order, DocumentsActivity.class);
        assertEquals("Маршрутная квитанция", receipt.getSupportActionBar().getTitle().toString());
        assertTrue(shadowOf((WebView) receipt.findViewById(R.id.web)).getLastLoadData().data.contains("Петрова Анна"));
        // The current count is kept so that the refresh from the menu item is proved by one more
        // documents request for the same order.
        int documents = count("GET /api/orders/" + avia.getOrderId() + "/documents");
        receipt.onOptionsItemSelected(new RoboMenuItem(R.string.common_update));
        AppHost.waitFor(() -> count("GET /api/orders/" + avia.getOrderId() + "/documents") > documents);
        receipt.finish();
        back(receipt, order);

        documentButton(buttons, "Условия тарифа").performClick();
        DocumentsActivity rules = open(order, DocumentsActivity.class);
        assertEquals("Условия тарифа", rules.getSupportActionBar().getTitle().toString());
        assertTrue(shadowOf((WebView) rules.findViewById(R.id.web)).getLastLoadData().data.contains("ПРАВИЛА&nbsp;ТАРИФА"));
        rules.finish();
        back(rules, order);

        documentButton(buttons, "Аэроэкспресс").performClick();
        ViewPagerActivity aeroexpress = open(order, ViewPagerActivity.class);
        assertEquals(2, aeroexpress.getIntent().getStringArrayListExtra("UrlsListKey").size());
        aeroexpress.finish();
        back(aeroexpress, order);

        // The insurance button carries a count badge; this flight must show two policies.
        assertEquals("2", text(documentButton(buttons, "Медицинская страховка в поездке"), R.id.text_number_docs).getText().toString());
        order.findViewById(R.id.view_state_info).performClick();
        // The status link leaves the app through an Intent, so it is read from the application's
        // started activities; its data must carry the first flight position's booking name as the
        // pnr parameter.
        Intent status = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String pnr = avia.aviaPositions.get(0).orderPos.bookingName;
        assertTrue(status.getDataString(), status.getDataString().contains("pnr=" + pnr));
        order.finish();
        back(order, mMain);

        Order stay = order(o -> !o.hotelPositions.isEmpty());
        tapCard(stay);
        HotelOrderActivity hotel = open(mMain, HotelOrderActivity.class);
        // Three nights are expected with the hotels_night_4 string, which pins the plural form the
        // screen picks for 3.
        assertEquals("3 " + hotel.getString(R.string.hotels_night_4), text(hotel, R.id.hotel_order_duration).getText().toString());
        documentButton((ViewGroup) hotel.findViewById(R.id.buttons_layout_rows_block), "Ваучер на проживание").performClick();
        DocumentsActivity voucher = open(hotel, DocumentsActivity.class);
        assertTrue(shadowOf((WebView) voucher.findViewById(R.id.web)).getLastLoadData().data.contains("Гранд Отель Жемчужина"));
        voucher.finish();
        hotel.finish();
        back(hotel, mMain);

        Order train = order(o -> !o.railwayPositions.isEmpty() && App.getInstance().model.orders.isOrderPerformed(o));
        waitForDocuments(train);
        tapCard(train);
        RailwayOrderActivity railway = open(mMain, RailwayOrderActivity.class);
        // The places text must end in two numbers joined by a comma and space, such as "... 14,
        // 15".
        assertTrue(text(railway, R.id.rzd_places).getText().toString().matches(".*\\d+, \\d+"));
        // the tickets count the two adults; the passengers' costs add up to what the booking charged, berths and insurance
        assertTrue(railway.findViewById(R.id.rzd_adults_container).isShown());
        assertEquals("2", text(railway, R.id.rzd_adults).getText().toString());
        // Every additional position's price is summed; together with the first railway position's
        // price it must equal the order total within 0.001, for example 4200.0 plus 350.0 against
        // 4550.0.
        double insurance = 0;
        for (ClientOrderType position : train.additionalPositions) {
            insurance += position.price;
        }
        assertTrue(insurance > 0);
        assertEquals(train.railwayPositions.get(0).orderPos.price + insurance, train.getPrice(), 0.001);
        ViewGroup railButtons = (ViewGroup) railway.findViewById(R.id.rzd_order_footer).findViewById(R.id.buttons_layout);
        documentButton(railButtons, "Контрольный купон").performClick();
        DocumentsActivity coupon = open(railway, DocumentsActivity.class);
        assertEquals("Контрольный купон", coupon.getSupportActionBar().getTitle().toString());
        assertTrue(shadowOf((WebView) coupon.findViewById(R.id.web)).getLastLoadData().data.contains("Сидорова Мария"));
        coupon.finish();
        back(coupon, railway);

        // the train's accident policies: one per passenger, the chosen one opens in a PDF viewer
        documentButton(railButtons, "Страхование от несчастного случая в поезде").performClick();
        AppHost.idle();
        ViewGroup policies = (ViewGroup) railway.getSupportFragmentManager().findFragmentByTag("InsuranceChooseFragment")
                .getView().findViewById(R.id.buttons_layout);
        // Two policies are expected, one per passenger; each child of the chooser's layout is a
        // button found by its title.
        assertEquals(2, policies.getChildCount());
        documentButton(policies, "Сидорова Мария").performClick();
        Intent pdf = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        // The PDF viewer is handed a temporary file; its first bytes must be the "%PDF" marker,
        // and ISO-8859-1 maps each byte to exactly one character for that comparison.
        assertTrue(new String(Files.readAllBytes(new File(Storage.tempPdfPath).toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    /** A booked train order is cancelled after confirming; the booked flight's buy button opens the payment screen. */
    @Test
    public void cancelOneBookedOrderAndPayForAnother() throws Exception {
        showOrders();
        // Picks the railway order still awaiting payment, by its state's system name.
        Order train = order(o -> !o.railwayPositions.isEmpty() && "ClientOrderExpectsPayment".equals(o.getStateSysName()));
        tapCard(train);
        RailwayOrderActivity railway = open(mMain, RailwayOrderActivity.class);
        railway.findViewById(R.id.rzd_order_cancel).performClick();
        AppHost.idle();
        // Confirms the cancel dialog through its fragment tag and positive button; the cancel
        // request must then be sent exactly once.
        dialogButton(railway, "dialogBuyOrCancel", DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> railway.getSupportFragmentManager().findFragmentByTag("dialogOrderCancelSuccessful") != null);
        assertEquals(1, count("POST /api/orders/" + train.getOrderId() + "/cancel"));
        dialogButton(railway, "dialogOrderCancelSuccessful", DialogInterface.BUTTON_POSITIVE);
        back(railway, mMain);
        // Back on the list, the orders reload: the other group grows from one order to two, and
        // the cancelled order's row then reads Cancelled.
        AppHost.waitFor(() -> !App.getInstance().model.orders.isUpdating()
                && App.getInstance().model.orders.getOrders().otherOrders.size() == 2);
        AppHost.waitFor(() -> "Cancelled".equals(state(train.getOrderId())));

        Order flight = bookedAvia();
        row(flight.getOrderId()).findViewById(R.id.buy_button_layout).performClick();
        FisicPurchaseActivity payment = open(mMain, FisicPurchaseActivity.class);
        assertFalse(payment.isFinishing());
        // Opening payment must fetch that order's payment options exactly once, and the order
        // processor must hold the options for the same order id.
        assertEquals(1, count("GET /api/orders/" + flight.getOrderId() + "/payment-options"));
        assertEquals(flight.getOrderId(), App.getInstance().model.orderProcessor.getPaymentOptions().order.id);
    }

    /** Switching to Russian re-reads the orders from the database and shows their Russian states. */
    @Test
    public void languageSwitchShowsOrdersInRussian() throws Exception {
        showOrders();
        assertEquals("Awaiting payment", text(row(bookedAvia().getOrderId()), R.id.text_order_state).getText().toString());
        // Remembered so that the last check proves the switch re-read the stored orders without a
        // new list request.
        int ordersRequests = count("GET /api/orders");

        drawer(mMain, "PreferenceFragment01");
        AppHost.waitFor(() -> fragment(mMain, "PreferenceFragment01") != null && fragment(mMain, "PreferenceFragment01").getView() != null);
        android.support.v7.widget.RecyclerView languages = (android.support.v7.widget.RecyclerView)
                fragment(mMain, "PreferenceFragment01").getView().findViewById(R.id.listViewLanguages);
        AppHost.idle();
        // Before the tap, row 0's selection mark is invisible; after it, row 0 shows the mark and
        // row 1 does not.
        assertEquals(View.INVISIBLE, languages.getChildAt(0).findViewById(R.id.imageViewSelectLanguage).getVisibility());
        languages.getChildAt(0).findViewById(R.id.textViewNameLanguage).performClick();
        AppHost.idle();
        assertEquals(View.VISIBLE, languages.getChildAt(0).findViewById(R.id.imageViewSelectLanguage).getVisibility());
        assertEquals(View.INVISIBLE, languages.getChildAt(1).findViewById(R.id.imageViewSelectLanguage).getVisibility());

        drawer(mMain, "OrdersFragment");
        // The Russian state appears once the orders screen is shown again; the wait allows for the
        // reload.
        AppHost.waitFor(() -> "Ожидает оплаты".equals(state(bookedAvia().getOrderId())));
        assertEquals("Выполнен", state(performedAvia().getOrderId()));
        assertEquals(ordersRequests, count("GET /api/orders"));
    }

    // helpers

    /** Starts the app, opens the orders from the drawer, signs in and waits for the list and its documents queue. */
    private void showOrders() {
        // Every test needs this first: it sets mMain and leaves the list matching the model.
        mMain = AppHost.startApp();
        drawer(mMain, "OrdersFragment");
        signIn(mMain, AppHost.USER_EMAIL, AppHost.USER_PASSWORD);
        Orders orders = App.getInstance().model.orders;
        // An infocards request is also required. The row count must equal the active plus other
        // orders and also be above zero, so an empty list cannot match an empty or unloaded model.
        AppHost.waitFor(() -> count("GET /api/infocards") > 0 && !orders.isUpdating() && orders.getOrders() != null
                && rowCount() == orders.getOrders().activeOrders.size() + orders.getOrders().otherOrders.size() && rowCount() > 0);
    }

    /**
     * Predicate over an Order, used by order and bookedAvia to pick orders by content or state.
     */
    private interface Check {
        boolean test(Order order);
    }

    /**
     * Searches the active orders before the other orders and returns the first match, so among
     * several matches an active one wins; no match fails the test.
     */
    private static Order order(Check check) {
        for (Order o : App.getInstance().model.orders.getOrders().activeOrders) if (check.test(o)) return o;
        for (Order o : App.getInstance().model.orders.getOrders().otherOrders) if (check.test(o)) return o;
        throw new AssertionError("no such order");
    }

    /**
     * Unlike order, only active orders are searched, and get() throws when no performed flight
     * order exists.
     */
    private static Order performedAvia() {
        return App.getInstance().model.orders.getOrders().activeOrders.stream()
                .filter(o -> !o.aviaPositions.isEmpty() && App.getInstance().model.orders.isOrderPerformed(o)).findFirst().get();
    }

    private static Order bookedAvia() {
        return order(o -> !o.aviaPositions.isEmpty() && "ClientOrderExpectsPayment".equals(o.getStateSysName()));
    }

    /** Waits until the queue has stored the order's documents and every insurance PDF. */
    private static void waitForDocuments(Order order) {
        // The model keeps the order id as a string, while the database queries take a long.
        long id = Long.parseLong(order.getOrderId());
        // Ready only when the order has at least one stored document and every insurance listed
        // for it also has an entry stored under its URL; an order without insurances needs only
        // the documents.
        AppHost.waitFor(() -> {
            if (DbUtils.getDocumentsByOrderId(RuntimeEnvironment.getApplication(), id).isEmpty()) return false;
            for (travel.ozon.mobile.model.buy.dto.InsuranceEntity i : DbUtils.getInsurancesByOrderId(RuntimeEnvironment.getApplication(), id)) {
                if (DbUtils.getInsurancesByUrl(RuntimeEnvironment.getApplication(), i.url).isEmpty()) return false;
            }
            return true;
        });
    }

    private ListView list() {
        return (ListView) fragment(mMain, "OrdersFragment").getView().findViewById(R.id.list_orders);
    }

    private int rowCount() {
        // The adapter count includes header views, so they are subtracted; one header and seven
        // orders give seven.
        return list().getAdapter().getCount() - list().getHeaderViewsCount();
    }

    private Order shownOrder(int index) {
        // index is zero-based among orders; adding the header count turns it into an adapter
        // position.
        return (Order) list().getAdapter().getItem(list().getHeaderViewsCount() + index);
    }

    /** The list's row for an order, as its adapter draws it. */
    private View row(String orderId) {
        ListAdapter adapter = list().getAdapter();
        for (int i = list().getHeaderViewsCount(); i < adapter.getCount(); i++) {
            // The row is built with getView(i, null, list) rather than taken from the list's
            // children, so orders scrolled out of sight are found as well.
            if (((Order) adapter.getItem(i)).getOrderId().equals(orderId)) return adapter.getView(i, null, list());
        }
        throw new AssertionError("order " + orderId + " is not shown");
    }

    /** The state an order's row shows, or null while the order is not in the list. */
    private String state(String orderId) {
        ListAdapter adapter = list().getAdapter();
        for (int i = list().getHeaderViewsCount(); i < adapter.getCount(); i++) {
            if (((Order) adapter.getItem(i)).getOrderId().equals(orderId)) {
                return text(adapter.getView(i, null, list()), R.id.text_order_state).getText().toString();
            }
        }
        // Returning null instead of failing lets waitFor poll this while the list reloads.
        return null;
    }

    private void tapCard(Order order) {
        row(order.getOrderId()).findViewById(R.id.card_view).performClick();
    }

    private static View documentButton(ViewGroup buttons, String title) {
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Compares the exact text of each child's button name; the first match wins and no
            // match fails the test.
            if (title.equals(text(buttons.getChildAt(i), R.id.text_button_name).getText().toString())) return buttons.getChildAt(i);
        }
        throw new AssertionError("no button " + title);
    }

    private static void dialogButton(FragmentActivity activity, String tag, int which) {
        // The dialog is reached through the DialogFragment registered under the tag, and idling
        // after the click lets the button's handler run.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        dialog.getButton(which).performClick();
        AppHost.idle();
    }

    private int count(String request) {
        int n = 0;
        // Only exact matches count, so "GET /api/orders" does not also count the documents, cancel
        // or payment-options requests that share that prefix.
        for (String r : mServer.getRequests()) if (r.equals(request)) n++;
        return n;
    }
}
