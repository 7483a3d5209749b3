/*
 * Drives the developer screen end to end against two local booking servers. It checks that the
 * screen is a launcher entry, then rewrites the host mapping so the next app start sends its init
 * request to the second server. It then reopens the screen, skips the token check and queues two
 * orders' card saves, whose requests must reach the second server only. setUp starts both servers
 * before each test and tearDown stops them after resetting the token-check switch.
 */
package travel.ozon.mobile.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import bookingserver.BookingServer;
import travel.ozon.mobile.AppHost;
import travel.ozon.mobile.Environment;
import travel.ozon.mobile.R;
import travel.ozon.mobile.view.common.preferences.PropertyBase;

/** The developer screen from its launcher entry points the app at another server and replays queued requests. */
@RunWith(RobolectricTestRunner.class)
public class DevScreenJobTest {

    /**
     * The server the environment host maps to at first; by the end of the test it must have
     * received no request at all.
     */
    private BookingServer mServer;
    private BookingServer mOtherServer;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.startServer();
        // A second server built with the same user credentials, the target the URL mapping is
        // switched to.
        mOtherServer = new BookingServer(AppHost.USER_EMAIL, AppHost.USER_PASSWORD);
        mOtherServer.start(0);
    }

    @After
    public void tearDown() {
        // the switches are static: back to their defaults for the next test in this JVM
        CheckBox off = new CheckBox(RuntimeEnvironment.getApplication());
        // A newly made CheckBox is unchecked, so saving from it turns the switch off again.
        DevActivity.BACKGROUND_REQUESTS_CHECK_TOKEN_SUCCESSFUL.save(off);
        mOtherServer.stop();
        mServer.stop();
    }

    @Test
    public void urlReplaceAndQueuedCardRequestsGoToTheNewServer() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        // The screen must appear among the launcher activities; the intent then gets an explicit
        // class so buildActivity starts exactly this activity with the launcher action and
        // category.
        assertTrue(entries.stream().anyMatch(e -> e.activityInfo.name.equals(DevActivity.class.getName())));
        launcher.setClass(app, DevActivity.class);

        // common tab: the URL replace field shows the current mapping; point it at the other server
        ActivityController<DevActivity> screen = Robolectric.buildActivity(DevActivity.class, launcher).setup();
        DevActivity dev = AppHost.show(screen.get());
        EditText replace = control((ViewGroup) dev.findViewById(R.id.view_common), DevActivity.URL_REPLACE);
        // The field holds a host=url pair, mapping the environment host to the first server until
        // it is edited.
        assertEquals(Environment.getHost() + "=" + mServer.getUrl(), replace.getText().toString());
        replace.setText(Environment.getHost() + "=" + mOtherServer.getUrl());
        // leaving the screen saves it; the app opened next talks to the other server
        screen.pause().stop().destroy();
        AppHost.startApp().finish();
        AppHost.waitFor(() -> mOtherServer.getRequests().contains("POST /api/init"));

        // the screen again from its launcher entry: background requests tab, token check skipped,
        // two orders' card saves queued and approved as on an app start
        screen = Robolectric.buildActivity(DevActivity.class, launcher).setup();
        dev = AppHost.show(screen.get());
        ViewGroup common = (ViewGroup) dev.findViewById(R.id.view_common);
        // The reopened screen reads the mapping back, which shows it was persisted.
        assertEquals(Environment.getHost() + "=" + mOtherServer.getUrl(),
                ((EditText) control(common, DevActivity.URL_REPLACE)).getText().toString());
        // Clicking the tab header swaps the sections: background becomes visible and common is
        // hidden.
        dev.findViewById(R.id.text_background_requests).performClick();
        ViewGroup background = (ViewGroup) dev.findViewById(R.id.view_background_requests);
        assertEquals(View.VISIBLE, background.getVisibility());
        assertEquals(View.GONE, common.getVisibility());
        ((CheckBox) control(background, DevActivity.BACKGROUND_REQUESTS_CHECK_TOKEN_SUCCESSFUL)).performClick();
        EditText orderId = (EditText) dev.findViewById(R.id.edit_order_id);
        // Each id is typed before its button press, so two separate save-card requests are queued,
        // one per order.
        for (String id : new String[]{"100001", "100002"}) {
            orderId.setText(id);
            button(background, "push not approved save card").performClick();
        }
        // Pressing the app-started button releases the queue, after which both card POSTs must
        // arrive at the second server.
        button(background, "on app started").performClick();

        AppHost.waitFor(() -> mOtherServer.getRequests().contains("POST /api/orders/100001/card")
                && mOtherServer.getRequests().contains("POST /api/orders/100002/card"));
        // An empty log on the first server shows that every request since the remap, the init
        // included, went to the second one.
        assertTrue(mServer.getRequests().isEmpty());
        screen.pause().stop().destroy();
    }

    /** The control the screen built for the property (tagged with it). */
    @SuppressWarnings("unchecked")
    private static <V extends View> V control(ViewGroup group, PropertyBase property) {
        // Compares tags by identity, so only the exact property instance the screen tagged
        // matches. When none does, fail throws, so the null return is never reached.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getTag() == property) {
                return (V) group.getChildAt(i);
            }
        }
        fail("no control for the property");
        return null;
    }

    /**
     * Looks only at direct children and needs the whole text; contentEquals compares it with the
     * button's CharSequence as it stands.
     */
    private static Button button(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
        }
        fail("no button " + text);
        return null;
    }
}
