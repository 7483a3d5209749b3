// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which no registry serves: with() keeps the
// context and the kits it is given and starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    public final Context context;
    public final List<Object> kits;

    private Fabric(Context context, Object[] kits) {
        this.context = context;
        this.kits = Arrays.asList(kits);
    }

    public static synchronized Fabric with(Context context, Object... kits) {
        singleton = new Fabric(context, kits);
        return singleton;
    }

    /**
     * The instance the last with() call made, or null.
     */
    public static synchronized Fabric getInstance() {
        return singleton;
    }
}
