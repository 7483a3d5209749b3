/*
 * Fetches a push token for the sender id on the IntentService worker thread and saves it through
 * GcmHelper, where requestInit and booking calls read it. A failed fetch is only logged.
 */
package travel.ozon.mobile;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.GcmHelper;

/**
 * Started by GcmHelper.register when no push token is stored. It gets the token and stores it,
 * so the next requestInit sends it.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegistrationIntentService";
    private static final String GcmSenderId = "YOUR_GCM_SENDER_ID";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // getToken blocks on network I/O, which is why it runs here in onHandleIntent and not
            // on the main thread.
            String token = InstanceID.getInstance(this).getToken(GcmSenderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            GcmHelper.getInstance().setRegistrationId(this, token);
        } catch (IOException e) {
            // Nothing is stored on failure, so GcmHelper.register still finds no token and starts
            // this service again on its next call.
            CommonUtils.logE(TAG, "can't get the push token " + e.getMessage());
        }
    }
}
