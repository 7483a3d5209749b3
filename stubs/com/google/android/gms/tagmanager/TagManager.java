// Stand-in for Google Tag Manager (com.google.android.gms.tagmanager.TagManager):
// one DataLayer per application; a container "loads" from the app's raw default container resource
// (success when it can be read) and nothing is fetched.
// Stays: play-services-analytics 8.4.0's own Tag Manager (left out of the build) throws in App.onCreate on the app's container ("JSONArrays are not supported").
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TagManager {

    private static TagManager instance;

    private final Context context;
    private final DataLayer dataLayer = new DataLayer();

    private TagManager(Context context) {
        this.context = context;
    }

    public static synchronized TagManager getInstance(Context context) {
        final Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new TagManager(app);
        }
        return instance;
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }

    public void setVerboseLoggingEnabled(boolean enabled) {
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        try (InputStream in = context.getResources().openRawResource(defaultContainerResourceId)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return PendingResults.immediatePendingResult(new ContainerHolder(containerId, out.toString("UTF-8"), new Status(CommonStatusCodes.SUCCESS)));
        } catch (IOException | Resources.NotFoundException e) {
            return PendingResults.immediatePendingResult(new ContainerHolder(containerId, null, new Status(CommonStatusCodes.ERROR)));
        }
    }
}
