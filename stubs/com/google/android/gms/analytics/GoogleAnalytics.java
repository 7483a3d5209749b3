// Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics), which no registry
// serves: hands out trackers that share one random client id per process and send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.UUID;

public class GoogleAnalytics {

    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();
    private static final String CLIENT_ID = UUID.randomUUID().toString();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId, CLIENT_ID);
    }
}
