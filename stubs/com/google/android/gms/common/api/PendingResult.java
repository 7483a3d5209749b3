// Stand-in for Google Play services common (com.google.android.gms.common.api.PendingResult), which
// no registry serves: a result that is already there; setResultCallback hands it over at once.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }
}
