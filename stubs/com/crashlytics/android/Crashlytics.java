// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), which no registry serves: takes
// what the app hands it (user id, int keys, logged exceptions) and sends nothing.
package com.crashlytics.android;

/**
 * Every method here has an empty body, so the id, keys and exceptions are dropped, while
 * Crashlytics keeps them with its reports.
 */
public class Crashlytics {

    public static void setUserIdentifier(String identifier) {
    }

    public static void setInt(String key, int value) {
    }

    public static void logException(Throwable throwable) {
    }
}
