// Stand-in for the Yandex.Metrica SDK (com.yandex.metrica.YandexMetrica). The real AAR
// (com.yandex.android:mobmetricalib 2.62) is served, but its activate() rejects the app's placeholder
// API key with an IllegalArgumentException, so App.onCreate could not finish. This keeps the events the
// app reports in memory and sends nothing.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class YandexMetrica {

    public static final List<String> EVENTS = new ArrayList<>();

    private YandexMetrica() {
    }

    public static void activate(Context context, String key) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }

    /**
     * Keeps only the event name and drops the attributes, where the real SDK reports both.
     */
    public static synchronized void reportEvent(String name, Map<String, Object> attributes) {
        EVENTS.add(name);
    }
}
