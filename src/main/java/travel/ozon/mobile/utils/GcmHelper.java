/*
 * Keeps the push registration id in private shared preferences and checks that Google Play
 * services are available. register reads the stored id and starts RegistrationIntentService only
 * when none is stored. setRegistrationId writes a new id, and getRegistrationId reports a missing
 * id as an empty string.
 */
package travel.ozon.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import travel.ozon.mobile.RegistrationIntentService;

import static travel.ozon.mobile.utils.CommonUtils.logD;

public class GcmHelper {
    private static final String TAG = "GcmHelper";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Created lazily on the first getInstance call.
     */
    private static GcmHelper instance;

    public static GcmHelper getInstance() {
        if (instance == null) {
            instance = new GcmHelper();
        }
        return instance;
    }

    public void register(Context context) {

        String regid = getRegistrationId(context);
        if (regid.isEmpty()) {
            Intent intent = new Intent(context, RegistrationIntentService.class);
            context.startService(intent);
        } else {
            logD(TAG, "regId: " + regid);
        }
    }

    public void setRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getInstance().getGCMPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        // apply writes to disk in the background, but getRegistrationId sees the new value at once
        // through the in-memory preferences.
        editor.apply();
    }

    public String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        return registrationId;
    }

    public SharedPreferences getGCMPreferences(Context context) {
        // The file name comes from the class's simple name, so renaming the class switches to a
        // new file and the stored id is no longer found.
        return context.getSharedPreferences(GcmHelper.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        // Any result other than SUCCESS returns false. A user-fixable result also shows the Play
        // services resolution dialog, whose outcome comes back to the activity under
        // PLAY_SERVICES_RESOLUTION_REQUEST.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                logD(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }
}
