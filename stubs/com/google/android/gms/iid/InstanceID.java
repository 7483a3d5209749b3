// Stand-in for Google Instance ID (com.google.android.gms.iid.InstanceID), which no registry serves:
// hands out a push token, a random string made on first request and kept for the install (per
// sender and scope) in its own preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("com.google.android.gms.iid.InstanceID", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * Never fails here, whereas the library fetches the token from Google's servers and throws
     * IOException when that fails.
     */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        final String key = authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            final byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            final StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            token = sb.toString();
            prefs.edit().putString(key, token).apply();
        }
        return token;
    }
}
