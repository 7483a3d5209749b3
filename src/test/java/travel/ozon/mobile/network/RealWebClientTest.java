/*
 * Runs the app's own models through RealWebClient against a local BookingServer: fares, sign-in,
 * account and token refresh. It checks how failures map onto error kinds and how the access token
 * is renewed. setUp builds the models only when the app reports it needs to, as a first launch
 * does, and then points the debug host at the server. Answers come from worker threads through the
 * main looper, which is why every wait goes through waitFor and pumps that looper.
 */
package travel.ozon.mobile.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

import bookingserver.BookingServer;
import travel.ozon.mobile.App;
import travel.ozon.mobile.Environment;
import travel.ozon.mobile.model.Model;
import travel.ozon.mobile.model.fares.Fares;
import travel.ozon.mobile.view.common.DevActivity;

/**
 * The app's own models and handlers, through RealWebClient, against the booking server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RealWebClientTest {

    /**
     * One fixed search string shared by the fare tests.
     */
    private static final String SEARCH = "MOW-LED/2030-06-01/2-1-0/economy/false";

    private BookingServer mServer;
    private Model mModel;

    @Before
    public void setUp() throws Exception {
        // The server accepts this one account, which the sign-in tests use.
        mServer = new BookingServer("user@example.com", "secret");
        mServer.start(0);

        App app = (App) RuntimeEnvironment.getApplication();
        mModel = app.model;
        // as SplashActivity does on a first launch: copy the asset DB, then build the models
        if (mModel.isAppUpdating(app)) {
            mModel.updateApplicationModel.updateApplicationAsync();
            waitFor(() -> !mModel.updateApplicationModel.isUpdating());
        }
        // the debug build's host goes to the stand-in
        EditText replace = new EditText(app);
        // URL replace takes "host=url" text, so whatever host the build uses is redirected to the
        // server.
        replace.setText(Environment.getHost() + "=" + mServer.getUrl());
        DevActivity.URL_REPLACE.save(replace);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void unreachableServerEndsInServerError() {
        // With the server stopped but the network still reported as up, the failure must come out
        // as a server error and not a network error.
        mServer.stop();
        Fares fares = mModel.fares;
        fares.requestFares(() -> { }, SEARCH);
        waitFor(() -> !fares.isUpdating());

        assertTrue(fares.getError().isServerError());
    }

    @Test
    public void noConnectionEndsInNetworkError() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the request must end as a network error without reaching the
        // server, so the server's request list stays empty.
        shadowOf(cm).setActiveNetworkInfo(null);
        Fares fares = mModel.fares;
        fares.requestFares(() -> { }, SEARCH);
        waitFor(() -> !fares.isUpdating());

        assertTrue(fares.getError().isNetworkError());
        assertTrue(mServer.getRequests().isEmpty());
    }

    @Test
    public void authorizedCallRefreshesTheTokenFirst() {
        // Sign-in finishes only when a token is stored and the profile has stopped updating, so
        // both are awaited.
        mModel.profile.requestAuthorize("user@example.com", "secret");
        waitFor(() -> mModel.refreshToken.getToken() != null && !mModel.profile.isUpdating());
        String signInToken = mModel.refreshToken.getToken().getAccessToken();

        mModel.account.requestAccount(false);
        waitFor(() -> !mModel.account.isUpdating());

        assertNull(mModel.account.getError());
        assertNotNull(mModel.account.getData().balance);
        // A different access token and the order of the last two requests show that the account
        // call refreshed the token first and then called the account with the new one.
        assertNotEquals(signInToken, mModel.refreshToken.getToken().getAccessToken());
        List<String> requests = mServer.getRequests();
        assertEquals("POST /api/account/token", requests.get(requests.size() - 2));
        assertEquals("GET /api/account", requests.get(requests.size() - 1));
    }

    @Test
    public void signOutWhileATokenRefreshIsAnsweredStaysSignedOut() throws Exception {
        mModel.profile.requestAuthorize("user@example.com", "secret");
        waitFor(() -> mModel.refreshToken.getToken() != null && !mModel.profile.isUpdating());
        // The account request starts a token refresh, which the loop below waits for.
        mModel.account.requestAccount(false);
        // the refresh's answer is on its way to the main thread when the user signs out
        for (int i = 0; i < 6000 && !mServer.getRequests().contains("POST /api/account/token"); i++) Thread.sleep(10);
        Thread.sleep(300);
        Environment.unauthorize(true);
        // Draining the main looper after sign-out delivers the late refresh answer, which must not
        // store a token again.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);

        assertNull(mModel.refreshToken.getToken());
    }

    /** Runs the main looper until done (the web client answers on its own threads). */
    private static void waitFor(BooleanSupplier done) {
        // A test fails after 60 s instead of hanging.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Runs the tasks waiting on the main looper, where the web client's answers are
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
