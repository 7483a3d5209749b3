package travel.ozon.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

import bookingserver.BookingServer;
import de.greenrobot.event.EventBus;
import travel.ozon.mobile.model.buy.OrdersUpdateManager;
import travel.ozon.mobile.utils.LocaleManager;
import travel.ozon.mobile.view.common.DevActivity;
import travel.ozon.mobile.view.start.MainActivity;
import travel.ozon.mobile.view.start.SplashActivity;

/**
 * Plays Android's part for the tests and the run command: starts the booking stand-in, points the
 * debug host at it, launches the activities the app starts, and lets time pass.
 */
public final class AppHost {

    public static final String USER_EMAIL = "user@example.com";
    public static final String USER_PASSWORD = "secret";

    /** The activity on screen: each frame of waitFor draws it, as the display would. */
    private static Activity sShown;
    private static Bitmap sFrame;
    /** Each activity follow brought up, with the controller that plays its lifecycle. */
    private static final Map<Activity, ActivityController<?>> sControllers = new WeakHashMap<>();

    private AppHost() {
    }

    /** Starts the stand-in on a free port and maps the debug build's host to it (the dev screen's URL replace). */
    public static BookingServer startServer() throws Exception {
        // each app start is a new process: the app's singletons start empty, not holding an earlier test's screens
        for (Field field : new Field[]{EventBus.class.getDeclaredField("defaultInstance"),
                OrdersUpdateManager.class.getDeclaredField("instance"), LocaleManager.class.getDeclaredField("instance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // Android's default SAX parser reports local names; the JDK's does so only when namespace-aware.
        System.setProperty("javax.xml.parsers.SAXParserFactory", NamespaceAwareSaxFactory.class.getName());
        // a display's frames: every 16 ms of the clock, which only waitFor and idle advance
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        BookingServer server = new BookingServer(USER_EMAIL, USER_PASSWORD);
        server.start(0);
        EditText replace = new EditText(RuntimeEnvironment.getApplication());
        replace.setText(Environment.getHost() + "=" + server.getUrl());
        DevActivity.URL_REPLACE.save(replace);
        return server;
    }

    /** The launcher's start: SplashActivity, its animation and update, then the MainActivity it opens. */
    public static MainActivity startApp() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        show(Robolectric.buildActivity(SplashActivity.class, launcher).setup().get());
        return follow(MainActivity.class);
    }

    /** Waits for the app to start an activity of the given class, then creates and shows it. */
    public static <T extends Activity> T follow(Class<T> activityClass) {
        final Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(activityClass.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, started[0]).setup();
        sControllers.put(controller.get(), controller);
        T activity = show(controller.get());
        idle();
        return activity;
    }

    /** The system took the activity back while it was away and makes it anew from its saved state. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T activity) {
        Bundle state = new Bundle();
        sControllers.remove(activity).pause().stop().saveInstanceState(state).destroy();
        ActivityController<T> controller = Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent()).setup(state);
        sControllers.put(controller.get(), controller);
        T recreated = show(controller.get());
        idle();
        return recreated;
    }

    /** Runs the main looper (advancing its clock) while background threads work, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawFrame();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The app started the next screen from the one shown: it comes up, the one below pauses. */
    public static <T extends Activity> T open(Activity from, Class<T> next) {
        T activity = follow(next);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        return activity;
    }

    /** A screen has finished: its result goes to the one below if that one asked for it, and the one below resumes. */
    public static void back(Activity finished, Activity below) {
        assertTrue(finished.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(finished);
        try {
            shadowOf(below).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        } catch (RuntimeException notForResult) {
            // started without asking for a result
        }
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(below);
        show(below);
        idle();
    }

    /** The scheduled alarms whose intent goes to the given receiver. */
    public static List<ShadowAlarmManager.ScheduledAlarm> alarm(ShadowAlarmManager alarms, Class<?> receiver) {
        List<ShadowAlarmManager.ScheduledAlarm> result = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(a.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) result.add(a);
        }
        return result;
    }

    /** A finger down and up at (x, y) of the view, sent through its window as the display does (to the view itself if in none). */
    public static void tap(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View target = view.isAttachedToWindow() ? view.getRootView() : view;
        long now = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x + at[0], y + at[1], 0));
        target.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x + at[0], y + at[1], 0));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        drawFrame();
    }

    /** Puts the activity on screen: from now on each frame draws it. */
    public static <T extends Activity> T show(T activity) {
        sShown = activity;
        return activity;
    }

    private static void drawFrame() {
        if (sShown == null || sShown.isFinishing()) {
            return;
        }
        View root = sShown.getWindow().getDecorView();
        // the display draws only after the layout pass a change asked for
        if (root.getWidth() <= 0 || root.getHeight() <= 0 || root.isLayoutRequested()) {
            return;
        }
        if (sFrame == null || sFrame.getWidth() != root.getWidth() || sFrame.getHeight() != root.getHeight()) {
            sFrame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        }
        root.draw(new Canvas(sFrame));
    }

    /** Draws the activity's window into target/screens/NAME.png (needs NATIVE graphics). */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertNotNull(file);
        return file;
    }

    /** The JDK's SAX parser factory, made namespace-aware by default as Android's is. */
    public static class NamespaceAwareSaxFactory extends SAXParserFactory {
        private final SAXParserFactory mFactory = SAXParserFactory.newDefaultInstance();

        public NamespaceAwareSaxFactory() {
            mFactory.setNamespaceAware(true);
        }

        @Override
        public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
            return mFactory.newSAXParser();
        }

        @Override
        public void setNamespaceAware(boolean awareness) {
        }

        @Override
        public boolean isNamespaceAware() {
            return true;
        }

        @Override
        public void setFeature(String name, boolean value)
                throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
            mFactory.setFeature(name, value);
        }

        @Override
        public boolean getFeature(String name)
                throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
            return mFactory.getFeature(name);
        }
    }
}
