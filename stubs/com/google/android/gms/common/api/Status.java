// Stand-in for Google Play services common (com.google.android.gms.common.api.Status), which no
// registry serves: whether a call succeeded.
package com.google.android.gms.common.api;

public class Status {

    public static final Status SUCCESS = new Status(true);
    public static final Status FAILURE = new Status(false);

    private final boolean success;

    private Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
