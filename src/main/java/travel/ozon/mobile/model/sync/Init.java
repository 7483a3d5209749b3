/*
 * Registers the device with the server and, when the server asks, starts a data sync. requestInit
 * sends device details, the app version, the last sync import date and the GCM registration id. A
 * valid reply stores the returned device id in preferences, sets the app-wide device-id flag and
 * may call Sync.requestSync before stopping the request. After a network error, a connectivity
 * broadcast receiver is registered so that init is retried when connectivity changes, and the next
 * valid reply unregisters it.
 */
package travel.ozon.mobile.model.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import travel.ozon.mobile.App;
import travel.ozon.mobile.Environment;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.SettingsDatabaseModel;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.model.sync.dto.InitResponseType;
import travel.ozon.mobile.network.ModelHandler;
import travel.ozon.mobile.utils.GcmHelper;

public class Init extends ModelBase<Void, Void> {

    private final Context mContext;
    private final Sync mSync;
    private final SettingsDatabaseModel mSettingsDatabaseModel;
    /**
     * Retries init on each connectivity broadcast, but only while isUpdating() reports false, so a
     * retry does not overlap a running request.
     */
    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isUpdating()) {
                requestInit();
            }
        }
    };
    /**
     * Guards registerReceiver and unregisterReceiver so each runs at most once per registration;
     * Android throws if an unregistered receiver is unregistered.
     */
    private boolean mConnectivityReceiverRegistered;

    public Init(Context context, Sync sync, SettingsDatabaseModel settingsDatabaseModel) {
        mContext = context;
        mSync = sync;
        mSettingsDatabaseModel = settingsDatabaseModel;
    }

    public void requestInit() {
        final String deviceId = Environment.getDeviceId(mContext);
        final String deviceModel = Environment.getDeviceModel();
        final String osVersion = Environment.getOsVersion();
        // The version name is followed by the version code in parentheses, for example "2.1 (45)".
        final String appVersion = Environment.getVersionName(mContext) + " (" + Environment.getVersionCode(mContext) + ")";
        final String lastSyncDate = mSettingsDatabaseModel.getSyncLastImportDate();
        final String gcmDeviceToken = GcmHelper.getInstance().getRegistrationId(mContext);

        startRequest(null, mWebClient.requestInit(
                deviceId, deviceModel, osVersion, appVersion, lastSyncDate, gcmDeviceToken,
                new ModelHandler<InitResponseType>(InitResponseType.class, this) {

            @Override
            public void onReceiveValidResult(InitResponseType result) {
                // Once init succeeds, the retry receiver is no longer needed.
                if (mConnectivityReceiverRegistered) {
                    mContext.unregisterReceiver(mConnectivityReceiver);
                    mConnectivityReceiverRegistered = false;
                }

                String deviceId = result.deviceId;
                Preferences.INSTANCE.deviceId.set(deviceId);
                App.getInstance().setIsDeviceIdWasSet(true);

                // A sync is started only when the server's reply sets the sync flag.
                if (result.sync) {
                    mSync.requestSync();
                }

                stopRequest();
            }
        }));
    }

    @Override
    public void fireNetworkError() {
        super.fireNetworkError();

        // Repeated network errors register the receiver only once.
        if (!mConnectivityReceiverRegistered) {
            mContext.registerReceiver(mConnectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mConnectivityReceiverRegistered = true;
        }
    }
}
