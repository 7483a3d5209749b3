package travel.ozon.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bookingserver.BookingServer;
import travel.ozon.mobile.utils.GcmHelper;
import travel.ozon.mobile.view.start.MainActivity;

/** The first start registers for push; the next start sends the token in init. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationJobTest {

    private BookingServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void tokenFromRegistrationGoesWithTheNextInit() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = AppHost.startApp();
        AppHost.waitFor(() -> mServer.getInits().size() == 1);
        // Empty before any registration has run.
        assertEquals("", mServer.getInits().get(0).get("PushXGUID").getAsString());

        // MainActivity asked for the registration service; the host runs it
        List<Intent> started = startedRegistrations(app);
        // Exactly one registration, not one per screen or start.
        assertEquals(1, started.size());
        // The service runs on the test thread: create, handle the intent, destroy.
        Robolectric.buildIntentService(RegistrationIntentService.class, started.get(0)).create().handleIntent().destroy();
        // The token as the service left it for the app to read.
        String token = GcmHelper.getInstance().getRegistrationId(app);
        assertFalse(token.isEmpty());

        // the user leaves and opens the app again: init carries the token, no new registration
        main.finish();
        // A second launcher start through the splash, as after reopening the app.
        AppHost.startApp();
        AppHost.waitFor(() -> mServer.getInits().size() == 2);
        // The second init carries the token the service stored.
        assertEquals(token, mServer.getInits().get(1).get("PushXGUID").getAsString());
        // Empty means nothing was started since the first check, so the second start started no
        // registration.
        assertTrue(startedRegistrations(app).isEmpty());
    }

    /** The registration services the app started since the last call (others are skipped). */
    private static List<Intent> startedRegistrations(Application app) {
        List<Intent> found = new ArrayList<>();
        // Each call takes one intent off the queue, so the loop empties it.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(RegistrationIntentService.class.getName())) {
                found.add(next);
            }
        }
        return found;
    }
}
