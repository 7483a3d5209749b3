package travel.ozon.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import bookingserver.BookingServer;
import travel.ozon.mobile.view.start.MainActivity;
import travel.ozon.mobile.view.start.SplashActivity;

/**
 * The run command: starts the app as the launcher does and shows the splash and the flight search
 * screen (screenshots in target/screens/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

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
    public void splashOpensFlightSearchAndReferenceDataArrives() throws Exception {
        // Built without the launcher intent that startApp passes.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Shown so that each idle draws the splash.
        AppHost.show(splash.get());
        // the first frame starts the splash animation; the next ones play it
        for (int i = 0; i < 6; i++) {
            // Each round is 500 ms of looper time plus a drawn frame.
            AppHost.idle();
        }
        // screenshot lays the window out again at its own size before drawing.
        System.out.println("Shown: splash -> " + AppHost.screenshot(splash.get(), "1-splash"));

        // Waits until the splash starts MainActivity, then sets it up and shows it.
        MainActivity main = AppHost.follow(MainActivity.class);
        AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("AviaFragment") != null);
        // Requests are matched by substring, so any URL containing the path counts.
        AppHost.waitFor(() -> mServer.getRequests().stream().anyMatch(r -> r.contains("/api/init")));
        System.out.println("Requests the app sent: " + mServer.getRequests());
        AppHost.waitFor(() -> mServer.getRequests().stream().anyMatch(r -> r.contains("/api/sync")));
        // Waits for the reference data sync to finish before reading the database.
        AppHost.waitFor(() -> !App.getInstance().model.sync.isUpdating());
        // the route planner adds its first bubble a moment after its first frame
        AppHost.idle();
        System.out.println("Shown: flight search -> " + AppHost.screenshot(main, "2-flight-search"));
        System.out.println("Requests the app sent: " + mServer.getRequests());

        // isVisible requires the fragment to be added, not hidden and its view shown.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("AviaFragment").isVisible());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("ozon.travel.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor settings = db.rawQuery("SELECT SettingValue FROM Settings WHERE SettingID = ?", new String[]{"LastImportDate"})) {
            assertTrue(settings.moveToFirst());
            // The value the finished sync left in Settings; the copy from assets holds a different
            // date (see DevStartSwitchesTest).
            assertEquals("2026-11-01T00:00:00", settings.getString(0));
            System.out.println("Reference data imported at " + settings.getString(0));
        }
        db.close();
    }
}
