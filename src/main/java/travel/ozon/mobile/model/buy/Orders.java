/*
 * Keeps the user's orders in memory, backed by a local database, and refreshes them and their info
 * cards from the server. Server orders are written to the database on a background task and read
 * back into mOrders; info cards are requested at the same time, and document updates are started
 * for performed positions. Info cards are stored as card entities, and each one that has not
 * expired gets an alarm keyed by its record id, which clearOnUnauthorization later cancels. The
 * background tasks hand results back on the main thread through onPostExecute, where they replace
 * mOrders and end the running request with stopRequest.
 */
package travel.ozon.mobile.model.buy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Pair;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.buy.dto.AviaOrderPosition;
import travel.ozon.mobile.model.buy.dto.ClientOrderSegmentType;
import travel.ozon.mobile.model.buy.dto.ClientOrderType;
import travel.ozon.mobile.model.buy.dto.HotelOrderPosition;
import travel.ozon.mobile.model.buy.dto.Order;
import travel.ozon.mobile.model.buy.dto.OrdersResponseType;
import travel.ozon.mobile.model.buy.dto.OrdersType;
import travel.ozon.mobile.model.buy.dto.RailwayOrderPosition;
import travel.ozon.mobile.model.common.CardEntity;
import travel.ozon.mobile.model.common.DbUtils;
import travel.ozon.mobile.model.common.RefreshToken;
import travel.ozon.mobile.model.common.RefreshTokenPerformerModel;
import travel.ozon.mobile.model.common.ozon360.AlarmReceiver;
import travel.ozon.mobile.model.common.ozon360.Card;
import travel.ozon.mobile.model.common.ozon360.InfoCardsResponseType;
import travel.ozon.mobile.model.common.ozon360.Parameter;
import travel.ozon.mobile.model.common.ozon360.Parser;
import travel.ozon.mobile.model.common.preferences.LongPreference;
import travel.ozon.mobile.network.ModelHandler;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.LocaleManager;
import travel.ozon.mobile.utils.TimeUtils;

public class Orders extends RefreshTokenPerformerModel<RefreshToken.Error, Orders.State> implements LocaleManager.LocaleChangeListener
{
    private static final String TAG = "Orders";
    /**
     * Index of the single argument passed to each AsyncTask's varargs doInBackground.
     */
    protected final int FIRST_POSITION = 0;

    public enum State
    {
        Orders,
        InfoCards,
        Documents
    }

    /**
     * Receives the ids of performed active orders each time addOrdersToView runs.
     */
    public DocumetsUpdateManager documetsUpdateManager;

    private final RefreshToken mRefreshToken;
    private final OrdersDatabaseModel mOrdersDatabaseModel;

    private LoadOrdersFromDatabaseTask mLoadOrdersFromDatabaseTask;
    private InsertOrdersIntoDatabaseTask insertOrdersIntoDatabaseTask;

    /**
     * Null means nothing is cached; requestOrders uses this to choose between a database load and
     * a server request.
     */
    private OrdersType mOrders;

    /**
     * Rebuilt on each database load to hold the ids of all active orders, followed by all other
     * orders.
     */
    public ArrayList<String> filteredOrderIds = new ArrayList<>();

    public ArrayList<String> selectedPassengers = new ArrayList<>();


    public Orders(RefreshToken refreshToken, OrdersDatabaseModel ordersDatabaseModel)
    {
        // The base class is given NotAuthorized as its error type, the same error requestOrders
        // fires when no token exists.
        super(refreshToken, RefreshToken.Error.NotAuthorized);
        mRefreshToken = refreshToken;
        mOrdersDatabaseModel = ordersDatabaseModel;
        documetsUpdateManager = new DocumetsUpdateManager(App.getInstance().model.backgroundRequestsModel, mRefreshToken, mWebClient);

        // Registers for locale changes so that onLocaleChanged can reread the orders from the
        // database.
        LocaleManager.getInstance().addListener(this);
    }

    @Override
    public void clear()
    {
        super.clear();
        mOrdersDatabaseModel.clear();
        // Unlike clearCache, this also empties the orders database.
        mOrders = null;
    }

    public void clearCache()
    {
        // Only the in-memory copy is dropped, so the next requestOrders or requestOrdersFromDb
        // reloads from the database.
        mOrders = null;
    }

    @Override
    public void abortRequest()
    {
        super.abortRequest();
        // cancel(false) lets a running doInBackground finish, but AsyncTask then skips
        // onPostExecute, so an aborted task no longer changes mOrders or calls stopRequest.
        if (mLoadOrdersFromDatabaseTask != null)
        {
            mLoadOrdersFromDatabaseTask.cancel(false);
            mLoadOrdersFromDatabaseTask = null;
        }

        if (insertOrdersIntoDatabaseTask != null)
        {
            insertOrdersIntoDatabaseTask.cancel(false);
            insertOrdersIntoDatabaseTask = null;
        }
    }

    @Override
    public void clearOnUnauthorization(boolean manual)
    {
        // Besides the base state, this cancels card alarms while their cards are still stored,
        // wipes user data from the database and cancels every shown notification. It also forgets
        // the info-card last-update time, so the next request asks for all cards.
        super.clearOnUnauthorization(manual);

        deleteAllAppAlarms(App.getInstance());
        DbUtils.clearOnUnAuthorization(App.getInstance());

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(App.getInstance());
        notificationManager.cancelAll();

        OrdersUpdateManager.getInstance().clearInfoCardLastUpdatePref();
    }

    /**
     * Начинает запрос заказов. Если заказов в кеше нет, они загружаются из базы,
     * иначе запрашиваются с сервера.
     * Если <b>afterAuthorization</b> = true, заказы принудительно запрашиваются с сервера
     * @param afterAuthorization запрос сразу после авторизации
     */
    public void requestOrders(boolean afterAuthorization)
    {
        if (afterAuthorization)
        {
            requestOrdersFromServer(true);
        }
        else if (mRefreshToken.isTokenExists())
        {
            // Cold start: the database copy is shown first, and startRequest marks the model busy
            // until the load task calls stopRequest; if the database is empty, that task then asks
            // the server itself.
            if (mOrders == null)
            {
                loadOrdersFromDatabaseAsync();
                startRequest(null, null);
            }
            else
            {
                requestOrdersFromServer(false);
            }
        }
        else
        {
            fireError(RefreshToken.Error.NotAuthorized);
        }
    }

    /**
     * Unlike requestOrders, this passes false to the load task, so an empty database does not lead
     * to a server request; it does nothing when orders are already cached or no token exists.
     */
    public void requestOrdersFromDb(){
        if (mRefreshToken.isTokenExists())
        {
            if (mOrders == null)
            {
                mLoadOrdersFromDatabaseTask = new LoadOrdersFromDatabaseTask(false);
                mLoadOrdersFromDatabaseTask.execute();
                startRequest(null, null);
            }
        }
    }

    public ClientOrderSegmentType getSegmentByPositionId(long orderPositionId, long segmentStartId)
    {
        return mOrdersDatabaseModel.getOrderSegmentByPositionId(orderPositionId, segmentStartId);
    }



    public void requestInfoCards(boolean afterAuthorization)
    {
        // The request is tagged with State.InfoCards, which is how OrdersUpdateManager tells this
        // request apart from an orders request when the state changes.
        requestWithRefreshToken(State.InfoCards, afterAuthorization, new Runnable()
        {
            @Override
            public void run()
            {
                // Same preference key that OrdersUpdateManager nulls in
                // clearInfoCardLastUpdatePref.
                final LongPreference lastUpdatePref = new LongPreference("infoCardsLastUpdate", null);

                String lastUpdateStr = "1900-01-01";

                //дата последнего обновления инфокарт будем определяться следующим путем:
                //если поле NULL, ходить на сервер, передавая фиксированно 1900-01-01
                //если не NULL, ходить на сервер, передавая дату последнего обновления
                if (lastUpdatePref.get() != null)
                {
                    final Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(lastUpdatePref.get());
                    lastUpdateStr = TimeUtils.calendarToString(cal, TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS, false);
                }

                startRequest(State.InfoCards, mWebClient.requestInfoCards(lastUpdateStr, new ModelHandler<InfoCardsResponseType>(InfoCardsResponseType.class, Orders.this)
                {
                    @Override
                    public void onReceiveValidResult(InfoCardsResponseType infoCardsResponse)
                    {
                        if (infoCardsResponse != null)
                        {
                            // The device's receive time is stored as soon as any non-null response
                            // arrives, before SyncInfoCardsAsyncTask writes the cards.
                            lastUpdatePref.set(System.currentTimeMillis());
                            // The sync task calls stopRequest when it finishes, which ends this
                            // InfoCards request.
                            new SyncInfoCardsAsyncTask(infoCardsResponse).execute();
                        }
                    }
                }));
            }
        });
    }

    /**
     * Запрос заказов с сервера.
     * На приходе данных запрашиваются инфокарты, а заказы сохраняются в базу
     * @param afterAuthorization запрос сразу после авторизации
     */
    public void requestOrdersFromServer(boolean afterAuthorization)
    {
        requestWithRefreshToken(afterAuthorization, new Runnable()
        {
            @Override
            public void run()
            {
                // Started with a null state, so this request carries no State tag of its own.
                startRequest(null, mWebClient.requestOrders(0, 50, new ModelHandler<OrdersResponseType>(OrdersResponseType.class, Orders.this)
                {
                    @Override
                    public void onReceiveValidResult(OrdersResponseType ordersFromServer)
                    {
                        // Info cards are requested while the orders are still being written to the
                        // database, not after.
                        requestInfoCards(true);

                        //сохранение заказов в бд
                        insertOrdersIntoDatabaseAsync(ordersFromServer);
                    }
                }));
            }
        });
    }

    public OrdersType getOrders()
    {
        return mOrders;
    }


    /**
     * Linear search by id over the active orders only; returns null when no order matches, and
     * needs the orders to be loaded first, because getOrders() returns null before that.
     */
    public Order getActiveOrderById(String orderId){
        for (Order order: getOrders().activeOrders){
            if (orderId.equals(order.getOrderId())){
                return order;
            }
        }
        return null;
    }

    /**
     * Загрузка заказов из базы
     */
    private void loadOrdersFromDatabaseAsync()
    {
        mLoadOrdersFromDatabaseTask = new LoadOrdersFromDatabaseTask();
        mLoadOrdersFromDatabaseTask.execute();
    }

    /**
     * Сохранение заказов в базу
     */
    public void insertOrdersIntoDatabaseAsync(OrdersResponseType orders)
    {
        insertOrdersIntoDatabaseTask = new InsertOrdersIntoDatabaseTask();
        insertOrdersIntoDatabaseTask.execute(orders);
    }

    /**
     * Обновление заказа в базе
     */
    public void updateOrderIntoDatabaseAsync(ClientOrderType order)
    {
        new UpdateOrderIntoDatabaseTask().execute(order);
    }

    /**
     * При смене локали заказы перечитываются из базы
     */
    @Override
    public void onLocaleChanged()
    {
        invalidateOrders();
    }

    public void invalidateOrders()
    {
        clearCache();
        requestOrdersFromDb();
    }


    /**
     * Shared by the insert and update tasks: it publishes the database copy, collects the ids of
     * active orders whose position state matches the performed name for that order's type, passes
     * them to documetsUpdateManager and ends the request.
     */
    private void addOrdersToView(OrdersType orders)
    {
        // The insert task has finished by the time this runs, so its reference is dropped to keep
        // abortRequest from cancelling it.
        insertOrdersIntoDatabaseTask = null;
        mOrders = orders;
        final LinkedList<String> orderIdList = new LinkedList<>();
        for (final Order order : mOrders.activeOrders)
        {
            switch (order.getOrderPosType())
            {
                case Avia:
                    // For example, an Avia order in state ClientOrderPositionAviaPerformed is
                    // collected, while a Railway order in that state is not, because each type is
                    // checked against its own name.
                    if ("ClientOrderPositionAviaPerformed".equals(order.getPosStateSysName()))
                    {
                        orderIdList.add(order.getOrderId());
                    }
                    break;

                case Railway:
                    if ("ClientOrderPositionRailwayPerformed".equals(order.getPosStateSysName()))
                    {
                        orderIdList.add(order.getOrderId());
                    }
                    break;

                case Hotel:
                    if ("ClientOrderPositionHotelPerformed".equals(order.getPosStateSysName()))
                    {
                        orderIdList.add(order.getOrderId());
                    }
                    break;
            }

            loadOrdersFromDatabaseAsync();
        }

        documetsUpdateManager.startRequestAllOrdersFromServer(orderIdList);

        stopRequest();
    }

    /**
     * Заказ считается выполненным, если хотя бы одна его позиция выполнена
     */
    public boolean isOrderPerformed(Order order)
    {
        for (AviaOrderPosition aviaPosition : order.aviaPositions)
        {
            if (aviaPosition.orderPos.posStateSysName.equals("ClientOrderPositionAviaPerformed"))
            {
                return true;
            }
        }

        for (RailwayOrderPosition railwayPosition : order.railwayPositions)
        {
            if (railwayPosition.orderPos.posStateSysName.equals("ClientOrderPositionRailwayPerformed"))
            {
                return true;
            }
        }

        for (HotelOrderPosition hotelPosition : order.hotelPositions)
        {
            if (hotelPosition.orderPos.posStateSysName.equals("ClientOrderPositionHotelPerformed"))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches on order id against the cached active orders; mOrders must be non-null, though a
     * null active list returns false.
     */
    public boolean isOrderLoadedAndActive(Order order)
    {
        if (mOrders.activeOrders != null)
        {
            for (final Order currentOrder : mOrders.activeOrders)
            {
                if (currentOrder.getOrderId().equals(order.getOrderId()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads every stored order on a worker thread and installs the result on the main thread.
     */
    private class LoadOrdersFromDatabaseTask extends AsyncTask<Void, Void, OrdersType>
    {
        public LoadOrdersFromDatabaseTask()
        {
            super();
        }

        /**
         * Defaults to true; only requestOrdersFromDb turns off the follow-up server request.
         */
        boolean requestFromServer = true;

        public LoadOrdersFromDatabaseTask(boolean requestFromServer)
        {
            super();
            this.requestFromServer = requestFromServer;
        }

        @Override
        protected OrdersType doInBackground(Void... params)
        {
            return mOrdersDatabaseModel.getOrders();
        }

        @Override
        protected void onPostExecute(OrdersType orders)
        {
            mLoadOrdersFromDatabaseTask = null;
            mOrders = orders;
            
            filteredOrderIds.clear();
            for (final Order order : mOrders.activeOrders)
            {
                filteredOrderIds.add(order.getOrderId());
            }

            for (final Order order : mOrders.otherOrders)
            {
                filteredOrderIds.add(order.getOrderId());
            }

            // The load request is stopped before any server request starts, so the two are not
            // merged into one.
            stopRequest();

            // A server request follows only when the database is empty and this load allows it; a
            // non-empty database is just shown.
            if (requestFromServer && orders.isEmpty())
            {
                requestOrdersFromServer(false);
            }
        }
    }

    private class InsertOrdersIntoDatabaseTask extends AsyncTask<OrdersResponseType, Void, OrdersType>
    {
        @Override
        protected OrdersType doInBackground(OrdersResponseType... params)
        {
            OrdersResponseType orders = params[FIRST_POSITION];

            // Existing rows are cleared only for a real, non-null response; a response flagged
            // fakeResponce is inserted on top of what is already stored.
            if (orders != null && !orders.fakeResponce)
            {
                mOrdersDatabaseModel.clear();
            }

            mOrdersDatabaseModel.insertOrders(orders);

            // Reads everything back so the view gets the orders as stored, not the raw server
            // response.
            return mOrdersDatabaseModel.getOrders();
        }

        @Override
        protected void onPostExecute(OrdersType orders)
        {
            addOrdersToView(orders);
        }
    }

    /**
     * Writes one changed order, rereads all orders and goes through addOrdersToView, so document
     * updates are started again.
     */
    private class UpdateOrderIntoDatabaseTask extends AsyncTask<ClientOrderType, Void, OrdersType>
    {
        @Override
        protected OrdersType doInBackground(ClientOrderType... params)
        {
            ClientOrderType order = params[FIRST_POSITION];

            mOrdersDatabaseModel.updateOrder(order);

            return mOrdersDatabaseModel.getOrders();
        }

        @Override
        protected void onPostExecute(OrdersType orders)
        {
            addOrdersToView(orders);
        }
    }

    /**
     * Синхронизирует полученные с сервера инфокарты с базой и ставит по ним будильники
     */
    private class SyncInfoCardsAsyncTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Compared with each card's operation; any other value is treated as an insert or update.
         */
        final int OPERATION_DELETE = 0;

        /**
         * Cards of any other type are skipped without touching the database.
         */
        final ImmutableSet<String> CARD_TYPES = ImmutableSet.of("Ozon360ChkIn", "Ozon360Info", "Ozon360SendSms", "Ozon360ChangedSchedule");

        InfoCardsResponseType cardsResponse;

        public SyncInfoCardsAsyncTask(InfoCardsResponseType cardsResponse)
        {
            this.cardsResponse = cardsResponse;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            final Parser cardparser = new Parser();
            for (InfoCardsResponseType.InfoCard card : cardsResponse.cards)
            {
                if (CARD_TYPES.contains(card.typeSysname))
                {
                    // The stored card with this guid is removed first, so an updated card replaces
                    // its old row; guids are uppercased so that case differences still match.
                    DbUtils.deleteCardByGuid(App.getInstance(), card.guid.toUpperCase());

                    if (card.operation == OPERATION_DELETE)
                    {
                        DbUtils.deleteCardCheckboxes(App.getInstance(), card.guid.toUpperCase());
                    }
                    else
                    {
                        // The parser callback saves the card with its active range and sets its
                        // alarm, on this worker thread.
                        cardparser.parse(card.xml, new Parser.OnParsingCompleteListener()
                        {
                            @Override
                            public void onParsingComplete(Card parsedCard)
                            {
                                CardEntity entity = saveCard(parsedCard, card.xml, card.cardId, card.clientOrderPositionId, card.segmentStartId, card.typeSysname, card.title, card.body);
                                setCardAlarm(App.getInstance(), entity);
                            }
                        });
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Ends the InfoCards request so listeners such as OrdersUpdateManager see it finish.
            stopRequest();
        }
    }

    /**
     * Cancels the alarm with request code 0 and one alarm per stored alarm card with its id as
     * request code, matching how setCardAlarm builds them; extras are ignored when PendingIntents
     * are matched, so the card_id extra does not have to be set here.
     */
    public static void deleteAllAppAlarms(Context context)
    {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentToReceiver = new Intent(context, AlarmReceiver.class);
        PendingIntent prevAlarm = PendingIntent.getBroadcast(context, 0, intentToReceiver, 0);

        try
        {
            mgr.cancel(prevAlarm);
            for (CardEntity card : DbUtils.getAlarmCards(context, System.currentTimeMillis()))
            {
                mgr.cancel(PendingIntent.getBroadcast(context, (int) card.id, intentToReceiver, 0));
            }
        }
        catch (Exception e)
        {
            CommonUtils.logE(TAG, "can't delete alarms " + e.getMessage());
        }
    }

    /**
     * Persists the parsed card with its computed range and returns the entity so that setCardAlarm
     * can use its id and times.
     */
    private CardEntity saveCard(Card card, String xml, long cardId, long clientOrderPositionId, long segmentStartId, String typeSysname, String title, String body)
    {
        Pair<Long, Long> activeRange = getCardActiveRange(card);

        CardEntity entity = new CardEntity(card.guid, cardId, activeRange.first, activeRange.second, typeSysname, xml, clientOrderPositionId, segmentStartId, title, body);
        DbUtils.saveCard(App.getInstance(), entity);

        return entity;
    }

    /**
     * Either end stays 0 when its condition or parameters are missing; for example, a card without
     * conditions gets (0, 0), and setCardAlarm then skips it as already expired.
     */
    private Pair<Long, Long> getCardActiveRange(Card card)
    {
        long from = 0;
        long till = 0;

        if (card.conditions != null)
        {
            if (card.conditions.conditionActiveFrom != null && card.conditions.conditionActiveFrom.parameters != null)
            {
                from = getActiveTimeParameter(card.conditions.conditionActiveFrom.parameters);
            }

            if (card.conditions.conditionActiveTill != null && card.conditions.conditionActiveTill.parameters != null)
            {
                till = getActiveTimeParameter(card.conditions.conditionActiveTill.parameters);
            }
        }

        return Pair.create(from, till);
    }

    /**
     * Only the first parameter is parsed as a timestamp; an empty list yields 0.
     */
    private long getActiveTimeParameter(List<Parameter> params)
    {
        long activeTime = 0;

        if (!params.isEmpty())
        {
            activeTime = TimeUtils.stringToMillis(params.get(0).value, TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSSZZZZZ);
        }

        return activeTime;
    }

    /**
     * Each card has its own pending broadcast carrying card_id for AlarmReceiver.
     */
    public static void setCardAlarm(Context context, CardEntity entity)
    {
        //не ставим, если просрочено
        if (System.currentTimeMillis() > entity.activeTo)
        {
            return;
        }

        AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent serviceIntent = new Intent(context, AlarmReceiver.class);

        serviceIntent.putExtra("card_id", entity.id);

        //id записи - request code, по нему alarm снимается при выходе.
        PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, (int) entity.id, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        //Если пришлют pending card в прошлом - будет тут же издан.
        mAlarmManager.set(AlarmManager.RTC, entity.activeFrom, mAlarmSender);
    }
}
