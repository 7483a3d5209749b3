/*
 * Sets the developer screen's network options through the same views and save calls the screen
 * uses: a radio group for the host, and text fields for URL replace, drop URL and connection
 * delay. Requests then go to a local BookingServer to show each option's effect. The options are
 * static, so tearDown puts them back to their defaults. Outcome records how each request ended and
 * sets its done flag, which AppHost.waitFor polls.
 */
package travel.ozon.mobile.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URI;

import bookingserver.BookingServer;
import travel.ozon.mobile.App;
import travel.ozon.mobile.AppHost;
import travel.ozon.mobile.Environment;
import travel.ozon.mobile.view.common.DevActivity;
import travel.ozon.mobile.view.common.preferences.PropertyText;

/** The developer screen's network settings, as the web client and the request performer read them. */
@RunWith(RobolectricTestRunner.class)
public class DevNetworkSwitchesTest {

    private BookingServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // A new server is started for each test and stopped in tearDown.
        mServer = AppHost.startServer();
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // the settings are static: back to their defaults for the next test in this JVM
        hostSwitch(DevActivity.DEVELOPMENT_HOST_POSITION);
        type(DevActivity.DROP_URL, "");
        type(DevActivity.CONNECTION_DELAY, "");
        mServer.stop();
    }

    @Test
    public void hostSwitchDropUrlAndDelayTakeEffectOnRequests() {
        // host switch (debug build): production host, replaced by the stand-in
        hostSwitch(DevActivity.PRODUCTION_HOST_POSITION);
        // Saving the radio group changes what Environment.getHost returns at once.
        assertEquals(Environment.PRODUCTION_HOST, Environment.getHost());
        // URL replace takes "host=url" text, here sending the production host to the local server.
        type(DevActivity.URL_REPLACE, Environment.PRODUCTION_HOST + "=" + mServer.getUrl());
        Outcome init = new Outcome();
        App.getInstance().model.getWebClient().requestInit("device-1", "model", "15", "1.0", null, "", init);
        AppHost.waitFor(() -> init.done);
        // A 200 from init shows that the request reached the local server through the replacement.
        assertEquals(Integer.valueOf(200), init.code);

        // drop URL: a matching request fails without reaching the server, another one passes
        type(DevActivity.DROP_URL, "lastImportDate=2017");
        // The performer is created after the drop-URL option is saved and is used for all three
        // requests.
        WebRequestsPerformer performer = new WebRequestsPerformer(mContext);
        // The first URL contains the drop text and the second does not, so only the first is
        // dropped.
        Outcome dropped = send(performer, mServer.getUrl() + "/api/sync?lastImportDate=2017-06-01");
        Outcome passed = send(performer, mServer.getUrl() + "/api/sync?lastImportDate=2026-11-01");
        AppHost.waitFor(() -> dropped.done && passed.done);
        // A dropped request reaches the handler as a server error.
        assertEquals("server", dropped.error);
        assertNull(passed.error);
        // Recorded requests are method plus path, without the query. One GET in total means the
        // dropped request never reached the server.
        assertEquals(1, mServer.getRequests().stream().filter(r -> r.equals("GET /api/sync")).count());

        // connection delay in seconds: the answer is held that long
        type(DevActivity.DROP_URL, "");
        // The delay is given in seconds, so "1" must hold the answer for at least 1000 ms.
        type(DevActivity.CONNECTION_DELAY, "1");
        long start = System.currentTimeMillis();
        Outcome delayed = send(performer, mServer.getUrl() + "/api/sync");
        AppHost.waitFor(() -> delayed.done);
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals(Integer.valueOf(200), delayed.code);
    }

    /** The screen's radio group for the host, with the given position checked, saved. */
    private void hostSwitch(int position) {
        RadioGroup group = (RadioGroup) DevActivity.HOST_OPTION.getView(mContext,
                new String[]{"stage host", "development host", "production host"}, DevActivity.PRODUCTION_HOST_POSITION);
        // Child positions follow the label order stage, development, production, so the position
        // constants must match that order.
        group.check(group.getChildAt(position).getId());
        DevActivity.HOST_OPTION.save(group);
    }

    /** The screen's text field for the property, typed into and saved. */
    private void type(PropertyText property, String text) {
        EditText field = (EditText) property.getView(mContext, "", 1);
        field.setText(text);
        property.save(field);
    }

    private static Outcome send(WebRequestsPerformer performer, String url) {
        WebRequest request = new WebRequest(URI.create(url));
        // The request is sent once and not retried, so each outcome is decided by a single
        // attempt.
        request.disableRetryOnIOException();
        Outcome outcome = new Outcome();
        performer.sendRequest(request, outcome);
        return outcome;
    }

    /**
     * Records the first way a request ended. The fields are volatile, so the polling test thread
     * sees writes from whichever thread delivers the callbacks.
     */
    private static class Outcome extends WebResponseHandler<Void> {
        volatile boolean done;
        volatile Integer code;
        volatile String error;

        @Override
        public void parse(WebRequest request, InputStream response, int statusCode) {
            // The body is never read: only the status code is passed on, through send, with no
            // parsed result.
            send(request, null, false, false, false, statusCode, null);
        }

        @Override
        public void onReceiveResult(Void result, int statusCode) {
            code = statusCode;
            // done is written after code, so once a reader sees done the code is visible too.
            done = true;
        }

        @Override
        public void onNetworkError() {
            error = "network";
            done = true;
        }

        @Override
        public void onServerError() {
            error = "server";
            done = true;
        }

        @Override
        public void onUnknownError() {
            error = "unknown";
            done = true;
        }
    }
}
