// Stand-in for Google Tag Manager (com.google.android.gms.tagmanager.DataLayer):
// keeps a copy of every pushed map in PUSHED and sends nothing.
// Stays: play-services-analytics 8.4.0's own Tag Manager (left out of the build) throws in App.onCreate on the app's container ("JSONArrays are not supported").
package com.google.android.gms.tagmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataLayer {

    public static final List<Map<String, Object>> PUSHED = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    /**
     * The map is copied, since the caller may change it after the push.
     */
    public void push(Map<String, Object> update) {
        PUSHED.add(new HashMap<>(update));
    }

    /**
     * A map of alternating keys and values: mapOf("k1", v1, "k2", v2).
     */
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("odd number of arguments");
        }
        final Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
