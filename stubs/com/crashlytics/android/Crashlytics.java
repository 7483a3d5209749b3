// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), which no registry serves: keeps
// what the app hands it (user id, int keys, logged exceptions) in memory and sends nothing.
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics {

    public static volatile String userIdentifier;
    public static final Map<String, Integer> INTS = new HashMap<>();
    public static final List<Throwable> EXCEPTIONS = new ArrayList<>();

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static synchronized void setInt(String key, int value) {
        INTS.put(key, value);
    }

    public static synchronized void logException(Throwable throwable) {
        EXCEPTIONS.add(throwable);
    }
}
