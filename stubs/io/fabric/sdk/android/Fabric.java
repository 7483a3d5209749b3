// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which no registry serves: with() starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Starts none of the given kits and returns a new object on every call, unlike Fabric, which
     * initializes the kits and keeps one shared instance.
     */
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
