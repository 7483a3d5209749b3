// Stand-in for Google Tag Manager (com.google.android.gms.tagmanager.ContainerHolder), which no
// registry serves: the loaded container, i.e. the text of the app's default container resource.
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Status;

public class ContainerHolder {

    public final String containerId;
    public final String container;
    private final Status status;

    ContainerHolder(String containerId, String container, Status status) {
        this.containerId = containerId;
        this.container = container;
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
