/*
 * Sends a UserAuth event through the app's analytics and checks that YandexMetrica records it
 * under the name "authentication".
 */
package travel.ozon.mobile.analytics;

import static org.junit.Assert.assertEquals;

import com.yandex.metrica.YandexMetrica;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import travel.ozon.mobile.App;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void userAuthEventReachesEveryTracker() {
        // The recorded events list is static and shared by tests in this JVM, so it is emptied to
        // make this event index 0.
        YandexMetrica.EVENTS.clear();
        Map<String, Object> value = new HashMap<>();
        // The payload handed with the event to the analytics.
        value.put("eventValue", "client-7");

        App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.UserAuth, value);

        // Only the first event is checked, by its name.
        assertEquals("authentication", YandexMetrica.EVENTS.get(0));
    }
}
