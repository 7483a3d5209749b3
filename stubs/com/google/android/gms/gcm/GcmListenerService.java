// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GcmListenerService), which no
// registry serves: a Service that takes a "com.google.android.c2dm.intent.RECEIVE" intent (as
// GcmReceiver forwards it) and calls onMessageReceived(from, data) on a background thread.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * data holds the message's extras without "from".
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            final Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            final String from = data.getString("from");
            data.remove("from");
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        onMessageReceived(from, data);
                    } finally {
                        stopSelf(startId);
                    }
                }
            });
        } else {
            // Any other intent is dropped, whereas the library's service also handles deleted
            // messages and send results through onDeletedMessages, onMessageSent and onSendError.
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
