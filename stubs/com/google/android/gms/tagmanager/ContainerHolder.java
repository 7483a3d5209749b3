// Stand-in for Google Tag Manager (com.google.android.gms.tagmanager.ContainerHolder):
// the loaded container, i.e. the text of the app's default container resource.
// Stays: play-services-analytics 8.4.0's own Tag Manager (left out of the build) throws in App.onCreate on the app's container ("JSONArrays are not supported").
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class ContainerHolder implements Result {

    public final String containerId;
    public final String container;
    private final Status status;

    ContainerHolder(String containerId, String container, Status status) {
        this.containerId = containerId;
        this.container = container;
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
