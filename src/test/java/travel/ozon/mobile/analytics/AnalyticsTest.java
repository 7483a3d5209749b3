package travel.ozon.mobile.analytics;

import static org.junit.Assert.assertEquals;

import com.appsflyer.AppsFlyerLib;
import com.yandex.metrica.YandexMetrica;

import io.branch.referral.Branch;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import travel.ozon.mobile.App;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void userAuthEventReachesEveryTracker() throws JSONException {
        AppsFlyerLib.EVENTS.clear();
        Branch.ACTIONS.clear();
        YandexMetrica.EVENTS.clear();
        Map<String, Object> value = new HashMap<>();
        value.put("eventValue", "client-7");

        App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.UserAuth, value);

        AppsFlyerLib.Event event = AppsFlyerLib.EVENTS.get(AppsFlyerLib.EVENTS.size() - 1);
        assertEquals("authentication", event.name);
        assertEquals("client-7", event.values.get("clientId"));
        Branch.Action action = Branch.ACTIONS.get(Branch.ACTIONS.size() - 1);
        assertEquals("authentication", action.name);
        assertEquals("client-7", action.metadata.getString("clientId"));
        assertEquals("authentication", YandexMetrica.EVENTS.get(0));
    }
}
