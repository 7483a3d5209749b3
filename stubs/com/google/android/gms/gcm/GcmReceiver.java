// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GcmReceiver), which no registry
// serves: takes a "com.google.android.c2dm.intent.RECEIVE" broadcast and starts this app's service
// that filters that action (the GcmListenerService), with the broadcast's extras.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!GcmListenerService.ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        final Intent service = new Intent(GcmListenerService.ACTION_RECEIVE);
        service.setPackage(context.getPackageName());
        final ResolveInfo info = context.getPackageManager().resolveService(service, 0);
        if (info == null || info.serviceInfo == null) {
            return;
        }
        service.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        // Starts the service without a wake lock, unlike the library's GcmReceiver, a
        // WakefulBroadcastReceiver that keeps the device awake.
        context.startService(service);
    }
}
