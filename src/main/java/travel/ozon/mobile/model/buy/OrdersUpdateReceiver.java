/*
 * Handles a broadcast that may carry an update type. It clears the saved alarm preference for info
 * cards, orders, or both when no type is given, then starts the update service with the same type.
 * Nothing happens when the update manager instance is null.
 */
package travel.ozon.mobile.model.buy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Приемник, сбрасывающий сохраненные будильники обновления и запускающий сервис обновления заказов и информационных карт.
 */
public class OrdersUpdateReceiver extends BroadcastReceiver {
	public static final String UPDATE_TYPE_CODE = "update_type";

	@Override
	public void onReceive(Context context, Intent intent) {
		OrdersUpdateManager updateManager = OrdersUpdateManager.getInstance();
		if (updateManager != null) {

			// A missing extra yields null, which selects both branches below.
			OrdersUpdateService.OrdersUpdateType currentUpdateType = (OrdersUpdateService.OrdersUpdateType) intent.getSerializableExtra(UPDATE_TYPE_CODE);
			if (currentUpdateType == null || OrdersUpdateService.OrdersUpdateType.InfoCards == currentUpdateType) {
				updateManager.clearInfoCardAlarmPref();
			}

			if (currentUpdateType == null || OrdersUpdateService.OrdersUpdateType.Orders == currentUpdateType) {
				updateManager.clearOrderAlarmPref();
			}

			Intent updateService = new Intent(context, OrdersUpdateService.class);
			// Null is forwarded unchanged.
			updateService.putExtra(UPDATE_TYPE_CODE, currentUpdateType);
			context.startService(updateService);
		}
	}
}
