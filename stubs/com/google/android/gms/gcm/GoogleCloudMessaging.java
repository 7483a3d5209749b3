// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging), which no
// registry serves: the scope a GCM token is asked for with.
package com.google.android.gms.gcm;

/**
 * Only the scope constant is here; the library class also offers getInstance, register and send.
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
