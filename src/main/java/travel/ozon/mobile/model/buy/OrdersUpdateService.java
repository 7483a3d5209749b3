/*
 * Turns one update intent into model requests. The update type is read from the intent on the
 * worker thread. A Runnable is then posted to the main thread, where it asks OrdersUpdateManager
 * for orders, info cards or both. Nothing waits for the requests to finish.
 */
package travel.ozon.mobile.model.buy;

import android.app.IntentService;
import android.content.Intent;

import travel.ozon.mobile.utils.CommonUtils;

/**
 * Started by OrdersUpdateReceiver to refresh orders, info cards, or both when the intent carries
 * no update type.
 */
public class OrdersUpdateService extends IntentService {

    private static final String TAG = "OrdersUpdateService";

    public enum OrdersUpdateType {
        Orders,
        InfoCards
    }

    public OrdersUpdateService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an intent with no extra gives a null type, which later matches both
        // branches and requests everything.
        final OrdersUpdateType updateType = intent == null ? null
                : (OrdersUpdateType) intent.getSerializableExtra(OrdersUpdateReceiver.UPDATE_TYPE_CODE);

        // This runs on the service's worker thread, so the requests are posted to the main
        // thread, where the model runs them.
        CommonUtils.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                final OrdersUpdateManager updateManager = OrdersUpdateManager.getInstance();
                // With no manager instance the update is dropped, not retried.
                if (updateManager == null) {
                    return;
                }
                if (updateType == null || updateType == OrdersUpdateType.Orders) {
                    updateManager.requestOrders();
                }
                if (updateType == null || updateType == OrdersUpdateType.InfoCards) {
                    updateManager.requestInfoCards();
                }
            }
        });
    }
}
