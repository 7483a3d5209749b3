/*
 * Re-creates scheduled alarms when the broadcast arrives, because AlarmManager alarms do not
 * survive a reboot. Order update alarms are restored for any action, while card alarms are
 * rescheduled only on BOOT_COMPLETED.
 */
package travel.ozon.mobile.model.common.ozon360;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.List;

import travel.ozon.mobile.model.buy.Orders;
import travel.ozon.mobile.model.buy.OrdersUpdateManager;
import travel.ozon.mobile.model.common.CardEntity;
import travel.ozon.mobile.model.common.DbUtils;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        OrdersUpdateManager oum = OrdersUpdateManager.getInstance();
        // A null manager skips the order alarm restore, but card alarms are still handled.
        if (null != oum) {
            oum.restoreAlarms();
        }

        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")){

            // Cards are selected against the current time. A SQLiteException from the query or
            // from any scheduling call is logged and ends the loop early.
            try {
                // Set card alarm for each active card with alarm
                List<CardEntity> cardEntities = DbUtils.getAlarmCards(context, System.currentTimeMillis());
                for (CardEntity entity : cardEntities) {
                    Orders.setCardAlarm(context, entity);
                }
            } catch (SQLiteException e){
                Log.e(TAG, "SORM exeption during count active cards" + e.getMessage());
            }
        }
    }
}
