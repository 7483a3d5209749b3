/*
 * Robolectric tests that drive the main activity through its navigation drawer while a local
 * booking server, started fresh for each test, answers the app's requests. Each test opens a
 * drawer entry by its tag and, where needed, signs in through the login fragment. It then waits on
 * model flags and on the server's request log before asserting on views, stored data, alarms or
 * notifications. The drawer, sign-in and view-lookup helpers are static; `count` is the only
 * helper that needs the current test's server.
 */
package travel.ozon.mobile.view.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import bookingserver.BookingServer;
import travel.ozon.mobile.App;
import travel.ozon.mobile.AppHost;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.Model;
import travel.ozon.mobile.model.common.DbUtils;
import travel.ozon.mobile.model.common.Profile;
import travel.ozon.mobile.model.common.ozon360.AlarmReceiver;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.ProfileRegistrationActivity;

/**
 * Account jobs from the drawer against the booking stand-in: sign in or register, the account
 * balance, the profile and sign-out and the public offer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {

    /**
     * Created in setUp and stopped in tearDown, so `count` sees only the requests made during the
     * current test.
     */
    private BookingServer mServer;

    @Before
    public void setUp() throws Exception {
        // Started before the app launches so that every request the app makes reaches this server.
        mServer = AppHost.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** A wrong password keeps the login; registering (after an empty e-mail) signs in and the profile shows the new user. */
    @Test
    public void wrongPasswordThenRegistrationSignsInTheNewUser() throws Exception {
        MainActivity main = AppHost.startApp();
        drawer(main, "ProfileFragment");
        signIn(main, AppHost.USER_EMAIL, "wrong-password");
        // Exactly one authorize call is expected, and the check below confirms that a failed login
        // never goes on to fetch the profile.
        assertEquals(1, count("POST /api/account/authorize"));
        assertNotNull("the login stays after a wrong password", fragment(main, "LoginFragment"));
        // the app's own wrong-password reaction (the field shakes), no error alert
        assertEquals(Profile.Error.NotAuthorized, App.getInstance().model.profile.getError().getErrorType());
        assertNull(fragment(main, "AlertDialogFragment"));
        assertEquals(0, count("GET /api/profile"));

        // The register link opens a separate activity, which `follow` picks up as the activity the
        // app started.
        fragment(main, "LoginFragment").getView().findViewById(R.id.text_register_newuser).performClick();
        ProfileRegistrationActivity registration = AppHost.follow(ProfileRegistrationActivity.class);
        text(registration, R.id.edit_last_name).setText("Смирнова");
        text(registration, R.id.edit_first_name).setText("Анна");
        registration.findViewById(R.id.view_gender).performClick();
        text(registration, R.id.edit_phone).setText("+79161234567");
        // This first attempt leaves the e-mail empty, so the form shows the fill-email error and
        // no register request reaches the server.
        registration.findViewById(R.id.button_register).performClick();
        AppHost.idle();
        assertTrue(text(registration, R.id.text_error).getText().toString()
                .contains(registration.getString(R.string.buy_error_fill_email)));
        assertEquals(0, count("POST /api/account/register"));

        text(registration, R.id.edit_email).setText("anna@example.com");
        registration.findViewById(R.id.button_register).performClick();
        // The activity finishes itself once registration succeeds, with RESULT_OK as its result.
        AppHost.waitFor(registration::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
        AppHost.show(main);
        // Robolectric does not hand a finished activity's result back on its own, so the result is
        // fed to the main activity here; the wait that follows expects a profile request after it.
        shadowOf(main).receiveResult(registration.getIntent(), Activity.RESULT_OK, null);
        // Both conditions are needed: the request alone does not mean the model has finished
        // applying the answer to the views.
        AppHost.waitFor(() -> count("GET /api/profile") > 0 && !App.getInstance().model.profile.isUpdating());
        AppHost.idle();

        assertNull(fragment(main, "LoginFragment"));
        View profile = fragment(main, "ProfileFragment").getView();
        assertEquals("Анна", text(profile, R.id.text_first_name).getText().toString());
        assertEquals("Смирнова", text(profile, R.id.text_last_name).getText().toString());
        assertEquals("anna@example.com", text(profile, R.id.text_email).getText().toString());
        // Only the digits are compared, so any spacing or brackets in the displayed number do not
        // matter. For example, "+7 (916) 123-45-67" becomes "79161234567", which ends with
        // "9161234567".
        assertTrue(text(profile, R.id.text_phone).getText().toString().replaceAll("\\D", "").endsWith("9161234567"));
        AppHost.screenshot(main, "account-registered-profile");
    }

    /** The account screen shows the configured user's balance and bonus points. */
    @Test
    public void accountShowsBalanceAndBonuses() throws Exception {
        MainActivity main = AppHost.startApp();
        drawer(main, AccountFragment.TAG);
        signIn(main, AppHost.USER_EMAIL, AppHost.USER_PASSWORD);
        // Waits until the account request has been made, its data is stored, and no update is
        // still running; only then do the views hold final values.
        AppHost.waitFor(() -> count("GET /api/account") > 0 && App.getInstance().model.account.getData() != null
                && !App.getInstance().model.account.isUpdating());
        AppHost.idle();

        View account = fragment(main, AccountFragment.TAG).getView();
        // Each amount is expected as the formatted price, then a space, then the rouble string,
        // e.g. `getPrice(2500)` followed by " " and `currency_rub`.
        String rub = " " + main.getString(R.string.currency_rub);
        assertEquals(CommonUtils.getPrice(2500) + rub, text(account, R.id.text_account_balance).getText().toString());
        assertEquals(CommonUtils.getPrice(2500) + rub, text(account, R.id.text_account_available).getText().toString());
        assertEquals(CommonUtils.getPrice(0) + rub, text(account, R.id.text_account_blocked).getText().toString());
        // 1% of the paid orders, and of the booked one while it waits for payment
        assertTrue(Integer.parseInt(digits(account, R.id.text_active_bonuses)) > 100);
        assertTrue(Integer.parseInt(digits(account, R.id.text_not_active_bonuses)) > 10);
        AppHost.screenshot(main, "account-balance");
    }

    /** The profile shows the signed-in user; signing out clears the token, data, cards and asks for login again. */
    @Test
    public void profileShowsUserAndSignOutClearsEverything() throws Exception {
        MainActivity main = AppHost.startApp();
        drawer(main, "OrdersFragment");
        signIn(main, AppHost.USER_EMAIL, AppHost.USER_PASSWORD);
        Model model = App.getInstance().model;
        // The active-card count is taken at the current time, so the wait ends only once the cards
        // are stored and not yet expired.
        AppHost.waitFor(() -> count("GET /api/infocards") > 0 && !model.orders.isUpdating()
                && DbUtils.countActiveCards(main, System.currentTimeMillis()) > 0);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        // The test first waits until a reminder alarm for AlarmReceiver is scheduled, so the empty
        // check after sign-out shows it was actually cancelled.
        AppHost.waitFor(() -> !AppHost.alarm(alarms, AlarmReceiver.class).isEmpty());

        drawer(main, "ProfileFragment");
        AppHost.waitFor(() -> !model.profile.isUpdating() && model.profile.getProfileInfo() != null);
        AppHost.idle();
        View profile = fragment(main, "ProfileFragment").getView();
        assertEquals("Иван", text(profile, R.id.text_first_name).getText().toString());
        assertEquals("Петров", text(profile, R.id.text_last_name).getText().toString());
        assertEquals(AppHost.USER_EMAIL, text(profile, R.id.text_email).getText().toString());

        // Signing out is expected to bring back the login fragment. Once it appears, the token,
        // profile, account, orders, passengers and cards must all be gone.
        profile.findViewById(R.id.button_exit).performClick();
        AppHost.waitFor(() -> fragment(main, "LoginFragment") != null);
        assertFalse(model.refreshToken.isTokenExists());
        assertNull(model.profile.getProfileInfo());
        assertNull(model.account.getData());
        assertTrue(model.ordersDatabaseModel.getOrders().isEmpty());
        assertEquals(0, model.ordersDatabaseModel.getOrdersPassengersCount());
        assertEquals(0, DbUtils.countActiveCards(main, System.currentTimeMillis()));
        // the card reminders set before signing out are cancelled with the cards
        assertTrue(AppHost.alarm(alarms, AlarmReceiver.class).isEmpty());
        // Pending work is flushed before notifications are checked, so a notification posted late
        // would still be caught.
        AppHost.idle();
        assertTrue(shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    /** The public offer shows the bundled page. */
    @Test
    public void offerShowsTheBundledPage() throws Exception {
        MainActivity main = AppHost.startApp();
        drawer(main, "OfferFragment");
        AppHost.waitFor(() -> fragment(main, "OfferFragment") != null && fragment(main, "OfferFragment").isVisible());
        WebView web = (WebView) fragment(main, "OfferFragment").getView().findViewById(R.id.web);
        // Robolectric's WebView shadow records the last URL it was asked to load instead of
        // rendering it, so the URL is what gets checked.
        assertEquals("file:///android_asset/htmls/ru_offer.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(main.getString(R.string.offer_title), main.getSupportActionBar().getTitle().toString());
        // The asset is read directly to prove it is bundled and complete up to its closing tag.
        assertTrue(new String(readAsset("htmls/ru_offer.html"), "UTF-8").contains("</html>"));
    }

    // helpers

    private byte[] readAsset(String name) throws Exception {
        // try-with-resources closes the asset stream even when reading fails.
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Finds the drawer row whose ListEntry tag matches and clicks it with a freshly built row
     * view, passing the position as the id too. If no row matches, the test fails with an
     * AssertionError.
     */
    static void drawer(MainActivity main, String tag) {
        ListView list = (ListView) main.findViewById(R.id.list_drawer);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((DrawerAdapter.ListEntry) adapter.getItem(i)).tag.equals(tag)) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + tag);
    }

    /** Types into the login shown on the main screen and taps the button, then waits for the answer. */
    static void signIn(MainActivity main, String email, String password) {
        // The fragment can be attached before its view exists, so the wait also requires the view
        // before any field is typed into.
        AppHost.waitFor(() -> fragment(main, "LoginFragment") != null && fragment(main, "LoginFragment").getView() != null);
        View login = fragment(main, "LoginFragment").getView();
        text(login, R.id.edit_login_email).setText(email);
        text(login, R.id.edit_login_password).setText(password);
        login.findViewById(R.id.button_login).performClick();
        // The profile model's update flag covers the login request, so clearing it means the
        // server's answer has arrived, whether success or failure.
        AppHost.waitFor(() -> !App.getInstance().model.profile.isUpdating());
        AppHost.idle();
    }

    /**
     * Returns null when no fragment has the tag, which the tests rely on in their null and
     * non-null checks.
     */
    static Fragment fragment(MainActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static TextView text(View root, int id) {
        return (TextView) root.findViewById(id);
    }

    static TextView text(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    private static String digits(View root, int id) {
        return text(root, id).getText().toString().replaceAll("\\D", "");
    }

    /**
     * Counts exact matches of strings such as "GET /api/profile" among every request the server
     * has logged since this test started it.
     */
    private int count(String request) {
        List<String> requests = mServer.getRequests();
        int n = 0;
        for (String r : requests) if (r.equals(request)) n++;
        return n;
    }
}
