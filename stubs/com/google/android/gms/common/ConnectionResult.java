// Stand-in for Google Play services common (com.google.android.gms.common.ConnectionResult), which
// no registry serves: the result code the app compares with.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
