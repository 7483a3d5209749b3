/*
 * Schedules background refreshes of orders and info cards and reacts to the result of each Orders
 * request. requestOrders and requestInfoCards act only when a token exists; if Orders is already
 * busy, they set a short retry alarm and post a completion event instead. onStateChanged,
 * registered as a listener on Orders, posts events when a request finishes and, on errors other
 * than NotAuthorized, schedules a one-hour retry. The wall-clock target of each alarm is stored in
 * preferences so that restoreAlarms can set it again, and alarms are delivered to
 * OrdersUpdateReceiver.
 */
package travel.ozon.mobile.model.buy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.Model;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.RefreshToken;
import travel.ozon.mobile.model.common.preferences.LongPreference;

public class OrdersUpdateManager implements ModelBase.Listener
{
    private static final String TAG = "OrdersUpdateManager";

    /**
     * 5 min in ms (300000).
     */
    public static final long ORDERS_UPDATE_INTERVAL = 5 * 60 * 1000;
    /**
     * Retry delay after a failed request: one hour in ms.
     */
    private static final long ORDERS_UPDATE_FALL_INTERVAL = 60 * 60 * 1000;
    /**
     * Retry delay used when Orders is busy: 30 s in ms.
     */
    private static final long RETRY_INTERVAL = 30 * 1000;

    /**
     * Wall-clock target times in ms for the pending alarms; null means nothing is scheduled for
     * that type.
     */
    private static final LongPreference ORDER_TARGET_PREFERENCE = new LongPreference("ordersTargetUpdateTime", null);
    private static final LongPreference CARD_TARGET_PREFERENCE = new LongPreference("cardsTargetUpdateTime", null);
    /**
     * Same key that Orders.requestInfoCards reads to build its last-update date.
     */
    private static final LongPreference INFO_CARD_LAST_UPDATE_PREFERENCE = new LongPreference("infoCardsLastUpdate", null);

    /**
     * Non-null whenever an instance exists, because getInstance builds one only after the model
     * has its orders.
     */
    private Orders orders = App.getInstance().model.orders;

    private static OrdersUpdateManager instance;

    private OrdersUpdateManager()
    {
        orders.addListener(this);
    }

    /**
     * Lazily creates the single instance; returns null while the App model has no orders yet.
     */
    public static OrdersUpdateManager getInstance()
    {
        if (instance == null && App.getInstance().model.orders != null)
        {
            instance = new OrdersUpdateManager();
        }
        return instance;
    }

    public void requestInfoCards()
    {
        final Model mModel = App.getInstance().model;

        if (mModel.refreshToken.isTokenExists())
        {
            // Busy: retry in 30 s and post OrdersRequestCompleteEvent right away, although no
            // request was started.
            if (orders.isUpdating())
            {
                setUpdateAlarm(App.getInstance(), RETRY_INTERVAL, OrdersUpdateService.OrdersUpdateType.InfoCards);
                EventBus.getDefault().post(new OrdersRequestCompleteEvent());
            }
            else
            {
                orders.requestInfoCards(false);
            }
        }
    }


    public void requestOrders()
    {
        final Model mModel = App.getInstance().model;

        if (mModel.refreshToken.isTokenExists())
        {
            if (orders.isUpdating())
            {
                setUpdateAlarm(App.getInstance(), RETRY_INTERVAL, OrdersUpdateService.OrdersUpdateType.Orders);
                EventBus.getDefault().post(new OrdersRequestCompleteEvent());
            }
            else
            {
                orders.requestOrdersFromServer(false);
            }
        }
    }

    @Override
    public void onStateChanged()
    {
        // Acts only once a request has finished; while it is still running, nothing is posted.
        if (!orders.isUpdating())
        {
            if (orders.getError() == null && Orders.State.InfoCards == orders.getState())
            {
                EventBus.getDefault().post(new InfoCardsUpdatedEvent(false));
            }
            else if (orders.getError() != null && Orders.State.InfoCards == orders.getState())
            {
                EventBus.getDefault().post(new InfoCardsUpdatedEvent(true));
            }
            else if (orders.getError() != null && RefreshToken.Error.NotAuthorized != orders.getError().getErrorType())
            {
                OrdersUpdateService.OrdersUpdateType type = null;

                if (orders.getState() != null)
                {
                    switch (orders.getState())
                    {
                        case Orders:
                            type = OrdersUpdateService.OrdersUpdateType.Orders;
                            break;

                        case InfoCards:
                            type = OrdersUpdateService.OrdersUpdateType.InfoCards;
                            break;
                    }
                }

                if (type != null)
                {
                    setUpdateAlarm(App.getInstance(), ORDERS_UPDATE_FALL_INTERVAL, type);
                }
            }

            // Posted after every finished request, after any InfoCardsUpdatedEvent.
            EventBus.getDefault().post(new OrdersRequestCompleteEvent());
        }
    }

    /**
     * A null type updates both target preferences. The stored target uses wall-clock time, while
     * the alarm uses elapsed realtime; for example, interval 30000 at wall time T stores T + 30000
     * and fires 30 s after now on the elapsed clock.
     */
    public void setUpdateAlarm(Context context, long interval, OrdersUpdateService.OrdersUpdateType updateType)
    {
        final long targetTime = System.currentTimeMillis() + interval;

        if (updateType == null || updateType == OrdersUpdateService.OrdersUpdateType.Orders)
        {
            ORDER_TARGET_PREFERENCE.set(targetTime);
        }

        if (updateType == null || updateType == OrdersUpdateService.OrdersUpdateType.InfoCards)
        {
            CARD_TARGET_PREFERENCE.set(targetTime);
        }

        AlarmManager mgr =  (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentToReceiver = new Intent(context, OrdersUpdateReceiver.class);
        intentToReceiver.putExtra("update_type", updateType);

        if (updateType != null)
        {
            // The category makes Orders and InfoCards intents differ under intent matching, so
            // with request code 0 and FLAG_CANCEL_CURRENT each type replaces only its own pending
            // alarm.
            intentToReceiver.addCategory(updateType.toString());
        }

        PendingIntent serviceIntent = PendingIntent.getBroadcast(context, 0, intentToReceiver, PendingIntent.FLAG_CANCEL_CURRENT);

        mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, serviceIntent);
    }

    /**
     * A target already in the past gives delay 0 and fires at once; for example, a target 10 s
     * ahead gives 10000 and one 5 min ago gives 0. A null target schedules nothing.
     */
    private void restoreAlarms(OrdersUpdateService.OrdersUpdateType updateType, Long targetTime)
    {
        if (targetTime != null)
        {
            long delay = 0;

            if (targetTime > System.currentTimeMillis())
            {
                delay = targetTime - System.currentTimeMillis();
            }

            setUpdateAlarm(App.getInstance(), delay, updateType);
        }
    }

    /**
     * Each type is restored separately, and setUpdateAlarm stores a fresh target of now plus the
     * remaining delay.
     */
    public void restoreAlarms()
    {
        Long orderTargetTime = ORDER_TARGET_PREFERENCE.get();
        restoreAlarms(OrdersUpdateService.OrdersUpdateType.Orders, orderTargetTime);

        Long cardTargetTime = CARD_TARGET_PREFERENCE.get();
        restoreAlarms(OrdersUpdateService.OrdersUpdateType.InfoCards, cardTargetTime);
    }

    public void clearOrderAlarmPref()
    {
        ORDER_TARGET_PREFERENCE.set(null);
    }

    public void clearInfoCardAlarmPref()
    {
        CARD_TARGET_PREFERENCE.set(null);
    }

    public void clearInfoCardLastUpdatePref()
    {
        INFO_CARD_LAST_UPDATE_PREFERENCE.set(null);
    }

    /**
     * Posted when an InfoCards request finishes; isWithError tells whether Orders reported an
     * error.
     */
    public class InfoCardsUpdatedEvent
    {
        private boolean isWithError = false;

        public InfoCardsUpdatedEvent(boolean isWithError) {
            this.isWithError = isWithError;
        }

        public boolean isWithError() {
            return isWithError;
        }
    }

    /**
     * Carries no data; posted after every finished request and whenever a request is skipped
     * because Orders is busy.
     */
    public class OrdersRequestCompleteEvent
    {

    }
}
