// Stand-in for Google Play services common (com.google.android.gms.common.GoogleApiAvailability):
// Play services always answer available.
// Stays: play-services-base's real one asks the device's Play services app, which the host lacks, so push registration could never start.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Always false, whereas the library answers true for codes such as SERVICE_MISSING or
     * SERVICE_VERSION_UPDATE_REQUIRED.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }
}
