/*
 * Drives the app end to end under Robolectric against a BookingServer that is started fresh for
 * each test, and checks info cards and the background jobs around them. Each test first signs in
 * through signInFrom. That helper starts the app, opens a drawer entry that asks for login and
 * waits until the profile is loaded, and for the orders entry also the orders and cards. Progress
 * is judged from two sources: the request lines the server recorded, counted by count and
 * documentsRequests, and the app's card database read through DbUtils. Screens change through
 * AppHost's open, follow and back, while waitFor runs the main looper until a condition holds.
 */
package travel.ozon.mobile.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static travel.ozon.mobile.AppHost.back;
import static travel.ozon.mobile.AppHost.open;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;


import bookingserver.BookingServer;
import travel.ozon.mobile.App;
import travel.ozon.mobile.AppHost;
import travel.ozon.mobile.OZTRGcmListenerService;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.buy.OrdersUpdateReceiver;
import travel.ozon.mobile.model.buy.OrdersUpdateService;
import travel.ozon.mobile.model.buy.dto.Order;
import travel.ozon.mobile.model.common.DbUtils;
import travel.ozon.mobile.model.common.ozon360.AlarmReceiver;
import travel.ozon.mobile.model.common.ozon360.BootReceiver;
import travel.ozon.mobile.view.start.MainActivity;
import travel.ozon.mobile.view.start.OrderActivity;

/**
 * Info cards and the background work around them, against the booking stand-in: the cards screen
 * and its actions, a schedule-change push, the refresh and reminder alarms re-armed on
 * boot and the offline request queue.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoCardsJobsTest {

    /**
     * Replaced in every setUp, so each test sees only its own recorded requests.
     */
    private BookingServer mServer;
    /**
     * The main screen of the app started by signInFrom; the helpers and tests read views and
     * system services from it.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        // startServer also clears the app's singletons and maps the debug host to the new server's
        // port, so no state crosses from an earlier test.
        mServer = AppHost.startServer();
    }

    @After
    public void tearDown() {
        // The server must stop after every test, because setUp starts a new one each time.
        mServer.stop();
    }

    /** The toolbar badge counts the user's active cards and opens them; their actions open a web page, the SMS composer and the order. */
    @Test
    public void badgeOpensCardsWhoseActionsWork() throws Exception {
        // The orders entry loads orders and cards at sign-in, so the cards exist before the badge
        // is checked.
        signInFrom(R.string.orders_title);
        // The count takes the current wall-clock time, so it counts only cards still active at
        // that moment.
        AppHost.waitFor(() -> DbUtils.countActiveCards(mMain, System.currentTimeMillis()) == 4);
        // Moving to another drawer entry brings up the toolbar that carries the badge.
        drawer(R.string.avia_title);
        AppHost.waitFor(() -> mMain.findViewById(R.id.notification_label_container).getVisibility() == View.VISIBLE);
        // The badge text must match the four cards that were waited for in the database.
        assertEquals("4", ((TextView) mMain.findViewById(R.id.notification_number)).getText().toString());

        mMain.findViewById(R.id.notification_number).performClick();
        // open first follows the new screen and only then pauses the main screen, the order the
        // system uses.
        NotificationActivity cards = open(mMain, NotificationActivity.class);
        ViewGroup content = (ViewGroup) cards.findViewById(R.id.notification_content);
        // cardCount counts only MView children, so other children of the content view do not
        // change the number.
        assertEquals(4, cardCount(content));
        AppHost.screenshot(cards, "cards-info-cards");

        // The tap goes to the nearest clickable ancestor of the button's text, because the text
        // view itself may have no listener.
        clickable(find(content, "Зарегистрироваться")).performClick();
        ActionWebActivity web = open(cards, ActionWebActivity.class);
        // The check-in card belongs to the first active order that has flights and that the model
        // reports as performed; its first flight position gives the booking name.
        Order flight = performedFlight();
        String pnr = flight.aviaPositions.get(0).orderPos.bookingName;
        // The web view must have loaded the server's check-in page with that booking name as the
        // pnr query parameter.
        assertEquals(mServer.getUrl() + "/checkin?pnr=" + pnr, shadowOf((android.webkit.WebView) web.findViewById(R.id.action_webview)).getLastLoadedUrl());
        ViewGroup copy = (ViewGroup) web.findViewById(R.id.layout_with_btns);
        // Two children are expected in the copy-buttons layout, and one of them shows the booking
        // name.
        assertEquals(2, copy.getChildCount());
        assertNotNull(find(copy, pnr));
        // back asserts that the screen is finishing, so finish has to come first.
        web.finish();
        back(web, cards);

        clickable(find(content, "Отправить по SMS")).performClick();
        // The SMS composer is not a screen that follow waits for; its intent is read straight from
        // the application's queue of started activities.
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("sms:+79990000000", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("Казань"));

        // The card is chosen by its paid-order title, because two cards can both offer an Open
        // order button.
        clickable(find(findCard(content, "Заказ " + flight.getOrderNumber() + " оплачен"), "Открыть заказ")).performClick();
        OrderActivity order = open(cards, OrderActivity.class);
        // The order screen's title is the number sign from resources, a space, then the order
        // number.
        assertEquals(mMain.getString(R.string.common_number_sign) + " " + flight.getOrderNumber(), order.getSupportActionBar().getTitle().toString());
        order.finish();
        back(order, cards);

        // the flight whose schedule changed is cancelled from its card's order: the refreshed cards drop its card
        clickable(find(findCard(content, "Изменилось расписание"), "Открыть заказ")).performClick();
        // This order is reached from the schedule-change card, so cancelling it should remove that
        // card after the refresh.
        OrderActivity booked = open(cards, OrderActivity.class);
        booked.findViewById(R.id.button_cancel).performClick();
        // Idling lets the confirmation dialog fragment attach before its dialog is read by tag.
        AppHost.idle();
        ((AlertDialog) ((DialogFragment) booked.getSupportFragmentManager().findFragmentByTag("dialogBuyOrCancel")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The success dialog only appears after the cancel request comes back from the server.
        AppHost.waitFor(() -> booked.getSupportFragmentManager().findFragmentByTag("dialogOrderCancelSuccessful") != null);
        booked.finish();
        back(booked, cards);
        // The request count is taken before the refresh, so the wait below needs a new request and
        // cannot be satisfied by the one made at sign-in.
        int before = count("GET /api/infocards");
        // The refresh is called directly, the same call a pull-to-refresh gesture would make.
        cards.onRefresh();
        // The model must have stopped updating as well, or the cards could be counted before the
        // new list is stored.
        AppHost.waitFor(() -> count("GET /api/infocards") > before && !App.getInstance().model.orders.isUpdating());
        // Both the database and the screen must drop to three cards; either one alone could still
        // lag behind.
        AppHost.waitFor(() -> DbUtils.countActiveCards(mMain, System.currentTimeMillis()) == 3 && cardCount(content) == 3);
    }

    /** A schedule-change push posts a notification, fetches the unknown card, and its tap opens the cards. */
    @Test
    public void schedulePushNotifiesAndOpensTheCard() throws Exception {
        // The profile entry does not load orders, so sign-in leaves the card list unfetched.
        signInFrom(R.string.profile_title);
        // Zero card requests here proves that the card fetched below comes from the push and not
        // from sign-in.
        assertEquals(0, count("GET /api/infocards"));
        // The server supplies the push payload, and its cardId and body are used for the checks
        // that follow.
        JsonObject push = mServer.getPushMessages().get(0);

        // The intent has the shape of a cloud-messaging receive broadcast, with the payload as a
        // JSON string in the message extra.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "gcm").putExtra("message", push.toString());
        // The service is created and given one start command directly, the way the system would
        // deliver the message.
        Robolectric.buildService(OZTRGcmListenerService.class, message).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
        // Three things must all hold: exactly one notification is posted, exactly one card request
        // is made, and the pushed card is stored under its id.
        AppHost.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1 && count("GET /api/infocards") == 1
                && DbUtils.getCardByCardId(mMain, push.get("cardId").getAsString()) != null);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Изменилось расписание", shadowOf(shown).getContentTitle().toString());
        assertEquals(push.get("body").getAsString(), shadowOf(shown).getContentText().toString());

        // Sending the notification's pending intent starts the cards screen, and follow picks it
        // up from the started-activity queue.
        shown.contentIntent.send();
        NotificationActivity cards = AppHost.follow(NotificationActivity.class);
        ViewGroup content = (ViewGroup) cards.findViewById(R.id.notification_content);
        assertNotNull(find(content, push.get("body").getAsString()));
        // The fetched list holds four cards, and the pushed card is among them.
        assertEquals(4, cardCount(content));
    }

    /** The refresh alarm set at sign-in loads orders and cards, a card's reminder notifies, and boot re-arms the alarms. */
    @Test
    public void alarmsRefreshRemindAndComeBackAfterBoot() throws Exception {
        // Signing in from the profile entry sets the refresh alarm, but it does not load the
        // orders.
        signInFrom(R.string.profile_title);
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The first alarm whose intent targets the refresh receiver is taken; the test fails if
        // none was set.
        ShadowAlarmManager.ScheduledAlarm refresh = AppHost.alarm(alarms, OrdersUpdateReceiver.class).get(0);
        // Firing the alarm delivers its broadcast, and the idle lets the receiver start the update
        // service.
        alarms.fireAlarm(refresh);
        AppHost.idle();
        Intent update = shadowOf(app).getNextStartedService();
        // Services started earlier stay in the same queue, so entries are skipped until the update
        // service appears; the loop fails if it never does.
        while (!OrdersUpdateService.class.getName().equals(update.getComponent().getClassName())) {
            update = shadowOf(app).getNextStartedService();   // the start-up's push registration comes first
        }
        // The intent service's work runs here on the test thread, while its network calls finish
        // in the background.
        Robolectric.buildIntentService(OrdersUpdateService.class, update).create().handleIntent();
        // One orders request and one card request show that the refresh alarm alone loaded
        // everything.
        AppHost.waitFor(() -> count("GET /api/orders") == 1 && count("GET /api/infocards") == 1
                && DbUtils.countActiveCards(app, System.currentTimeMillis()) == 4);
        // The badge on the main screen follows the refreshed cards without any tap.
        AppHost.waitFor(() -> "4".equals(((TextView) mMain.findViewById(R.id.notification_number)).getText().toString()));

        // one reminder per card; the check-in one tells the route
        AppHost.waitFor(() -> AppHost.alarm(alarms, AlarmReceiver.class).size() == 4);
        // The check-in card is found through the first flight position of the performed flight
        // order.
        long checkInCard = DbUtils.getCardByOrderPosId(app, String.valueOf(performedFlightPosition())).id;
        // Each reminder intent carries its card's database id; an alarm whose extra is missing
        // reads as 0 and matches no card.
        ShadowAlarmManager.ScheduledAlarm reminder = null;
        for (ShadowAlarmManager.ScheduledAlarm a : AppHost.alarm(alarms, AlarmReceiver.class)) {
            // When several alarms match, the last one wins.
            if (shadowOf(a.operation).getSavedIntent().getLongExtra(AlarmReceiver.CARD_ID_CODE, 0) == checkInCard) reminder = a;
        }
        alarms.fireAlarm(reminder);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This test has posted no notification before, so the reminder's notification is the only
        // one.
        AppHost.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notification_checkin), shadowOf(shown).getContentTitle().toString());
        // The check-in text is formatted from a resource string with the departure airport and the
        // destination city.
        assertEquals(app.getString(R.string.notification_checkin_description, "Sheremetyevo", "Сочи"), shadowOf(shown).getContentText().toString());
        shown.contentIntent.send();
        NotificationActivity cards = AppHost.follow(NotificationActivity.class);
        // The cards screen is opened with the card's guid, not with its numeric database id.
        assertEquals(DbUtils.getCard(app, checkInCard).guid, cards.getIntent().getStringExtra(NotificationActivity.NOTIFICATION_CARD_ID));
        assertNotNull(find((ViewGroup) cards.findViewById(R.id.notification_content), "Зарегистрироваться"));

        // after a reboot no alarm is left; BootReceiver sets the pending refresh and the three other reminders again
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
        }
        // The broadcast is sent explicitly to BootReceiver, which must then schedule its alarms
        // again from the stored cards and orders.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver.class));
        // One idle of half a second on the looper clock lets the receiver run.
        AppHost.idle();
        // The reminder already fired and shown is not set again, which leaves three.
        assertEquals(3, AppHost.alarm(alarms, AlarmReceiver.class).size());
        // The refresh alarm has to be present again after the boot broadcast.
        assertFalse(AppHost.alarm(alarms, OrdersUpdateReceiver.class).isEmpty());
    }

    /** Documents queued while offline wait, and go out when the connection returns and the screen starts again. */
    @Test
    public void offlineQueueReplaysOnConnectivityAndStart() throws Exception {
        // The orders entry loads orders at sign-in, and one documents request goes out with them.
        signInFrom(R.string.orders_title);
        // After sign-in exactly one documents request has gone out, which gives a baseline for the
        // offline part.
        AppHost.waitFor(() -> documentsRequests() == 1);
        // The current network info is saved so the same connection can be restored later.
        ConnectivityManager connectivity = (ConnectivityManager) mMain.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A disconnected Wi-Fi state makes the app see itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Six idles advance the looper clock by three seconds, giving any queued work time to run.
        for (int i = 0; i < 6; i++) AppHost.idle();
        // No new documents request may go out while the connection is down.
        assertEquals(1, documentsRequests());

        // the screen is locked when the connection returns: the queue waits
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(mMain);
        // Connectivity comes back first, then the broadcast tells the app about it.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        mMain.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Four idles give two seconds of looper time, and still no request may go out while the
        // screen is stopped.
        for (int i = 0; i < 4; i++) AppHost.idle();
        assertEquals(1, documentsRequests());

        // unlocked: the rest goes out and the documents are stored
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(mMain);
        // Two more requests go out once the screen starts again, making three in all.
        AppHost.waitFor(() -> documentsRequests() == 3);
        // The first active order that has hotel positions is the one whose documents the test
        // checks.
        Order hotel = order(o -> !o.hotelPositions.isEmpty());
        // The order id is a numeric string, parsed to long for the database query.
        AppHost.waitFor(() -> !DbUtils.getDocumentsByOrderId(mMain, Long.parseLong(hotel.getOrderId())).isEmpty());
        // The stored documents for that order must include the hotel coupon with the expected
        // title.
        assertEquals("Ваучер на проживание",
                App.getInstance().model.orders.documetsUpdateManager.requestDocumentsFromDB(hotel.getOrderId()).hotelCoupon.title);
    }

    // helpers

    /** Starts the app, opens a drawer entry (by its title) that asks for login, and signs in. */
    private void signInFrom(int title) {
        // Every call starts a fresh app and replaces mMain, so a test calls this once.
        mMain = AppHost.startApp();
        // The entry is looked up by its resource string; when it needs a login, it brings up the
        // login fragment.
        drawer(title);
        // The fragment is waited for together with its view, because it can be attached before its
        // view is created.
        AppHost.waitFor(() -> fragment("LoginFragment") != null && fragment("LoginFragment").getView() != null);
        View login = fragment("LoginFragment").getView();
        ((TextView) login.findViewById(R.id.edit_login_email)).setText(AppHost.USER_EMAIL);
        ((TextView) login.findViewById(R.id.edit_login_password)).setText(AppHost.USER_PASSWORD);
        // The login request runs in the background; the waits below watch the server log and the
        // model.
        login.findViewById(R.id.button_login).performClick();
        // The profile must be requested, no longer updating and present, so it is not read halfway
        // through an update.
        AppHost.waitFor(() -> count("GET /api/profile") > 0 && !App.getInstance().model.profile.isUpdating()
                && App.getInstance().model.profile.getProfileInfo() != null);
        // Only the orders entry loads orders and cards at sign-in, so only that case waits for
        // them.
        if (title == R.string.orders_title) {
            AppHost.waitFor(() -> count("GET /api/infocards") > 0 && !App.getInstance().model.orders.isUpdating()
                    && App.getInstance().model.orders.getOrders() != null);
        }
        // A final idle lets the screens redraw with the loaded data.
        AppHost.idle();
    }

    /**
     * Clicks the drawer row whose text equals the given string resource, or fails if no row has
     * it.
     */
    private void drawer(int title) {
        ListView list = (ListView) mMain.findViewById(R.id.list_drawer);
        // The adapter builds each row anew, so rows that are not laid out can still be checked.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter create a fresh row just for the text check.
            View item = adapter.getView(i, null, list);
            if (((TextView) item.findViewById(R.id.text_item)).getText().toString().equals(mMain.getString(title))) {
                // The row's position is passed both as the position and as the id.
                list.performItemClick(item, i, i);
                AppHost.idle();
                return;
            }
        }
        // Reached only when no row's text matches the resource string.
        throw new AssertionError("no drawer entry " + mMain.getString(title));
    }

    /**
     * Finds a fragment by tag in the main screen's support fragment manager; it returns null while
     * the fragment is absent.
     */
    private Fragment fragment(String tag) {
        return mMain.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * A local one-method interface, so order can take a lambda as its condition.
     */
    private interface Check {
        boolean test(Order order);
    }

    /**
     * Returns the first active order that passes the check, and fails the test if none does.
     */
    private static Order order(Check check) {
        for (Order o : App.getInstance().model.orders.getOrders().activeOrders) if (check.test(o)) return o;
        throw new AssertionError("no such order");
    }

    /**
     * The first active order that has flights and that the model reports as performed.
     */
    private static Order performedFlight() {
        return order(o -> !o.aviaPositions.isEmpty() && App.getInstance().model.orders.isOrderPerformed(o));
    }

    /**
     * The flight position id is stored as a string and parsed to long for the card lookup by
     * position.
     */
    private static long performedFlightPosition() {
        return Long.parseLong(performedFlight().aviaPositions.get(0).orderPos.orderPosId);
    }

    /**
     * Counts the direct children of the content view that are MView; other children are not
     * counted.
     */
    private static int cardCount(ViewGroup content) {
        int n = 0;
        for (int i = 0; i < content.getChildCount(); i++) if (content.getChildAt(i) instanceof MView) n++;
        return n;
    }

    /** The card (MView) that shows a text. */
    private static ViewGroup findCard(ViewGroup content, String text) {
        // Only direct MView children are searched, each one in depth, and the first card that
        // contains the text is returned.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof MView && find((ViewGroup) content.getChildAt(i), text) != null) {
                return (ViewGroup) content.getChildAt(i);
            }
        }
        // Reached when no card shows the text.
        throw new AssertionError("no card shows " + text);
    }

    /** The first text view under root showing the text, or null. */
    private static TextView find(ViewGroup root, String text) {
        // Depth-first and in child order; the text must equal the view's text exactly, so a longer
        // text that only contains it does not match.
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) return (TextView) child;
            if (child instanceof ViewGroup) {
                TextView found = find((ViewGroup) child, text);
                if (found != null) return found;
            }
        }
        // Null tells the caller that nothing under root showed the text.
        return null;
    }

    /** The view itself or the nearest parent that reacts to a tap. */
    private static View clickable(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // Walks up from the view to the first one that has a click listener, and returns the view
        // itself if it has one.
        return view;
    }

    /**
     * Counts the recorded request lines that end in /documents, for every order.
     */
    private int documentsRequests() {
        int n = 0;
        for (String r : mServer.getRequests()) if (r.endsWith("/documents")) n++;
        return n;
    }

    /**
     * Counts the recorded request lines that equal the given method and path exactly, so a query
     * string would stop a match.
     */
    private int count(String request) {
        int n = 0;
        for (String r : mServer.getRequests()) if (r.equals(request)) n++;
        return n;
    }
}
