// Stand-in for the AppsFlyer SDK (com.appsflyer.AppsFlyerLib), which no registry serves: keeps the
// tracked events in EVENTS (a test reads them there) and sends nothing. A registered conversion
// listener is answered at once with organic install data.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    /**
     * One tracked event: its name and a copy of its values.
     */
    public static class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    public static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<Event>());

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public volatile String devKey;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void startTracking(Application application, String key) {
        devKey = key;
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        final Map<String, String> conversionData = new HashMap<>();
        conversionData.put("af_status", "Organic");
        conversionData.put("is_first_launch", "true");
        listener.onInstallConversionDataLoaded(conversionData);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        EVENTS.add(new Event(eventName, eventValues == null ? null : new HashMap<>(eventValues)));
    }
}
