/*
 * Checks the rules that the order and info-card jobs rest on, against the app's real databases
 * under Robolectric. Each test resets three singletons and rebuilds the model in setUp. It then
 * passes hand-built server answers into the entry points the app itself calls: the order and
 * document stores, the card alarm, the push handler and the update manager. The outcome is read
 * back from the databases or from the shadow AlarmManager and NotificationManager. The private
 * builders at the bottom turn an order id and a time into a position, a booking cost and one
 * segment of the matching kind. This lets activity be driven by offsets from now rather than by
 * fixed dates.
 */
package travel.ozon.mobile.model.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.greenrobot.event.EventBus;
import travel.ozon.mobile.App;
import travel.ozon.mobile.AppHost;
import travel.ozon.mobile.OZTRGcmListenerService;
import travel.ozon.mobile.model.Model;
import travel.ozon.mobile.model.buy.dto.AeroexpressType;
import travel.ozon.mobile.model.buy.dto.BinaryFilesEntity;
import travel.ozon.mobile.model.buy.dto.ClientOrderBookingCostType;
import travel.ozon.mobile.model.buy.dto.ClientOrderHotelSegmentType;
import travel.ozon.mobile.model.buy.dto.ClientOrderRailwaySegmentType;
import travel.ozon.mobile.model.buy.dto.ClientOrderSegmentType;
import travel.ozon.mobile.model.buy.dto.ClientOrderType;
import travel.ozon.mobile.model.buy.dto.DocumentsResponseType;
import travel.ozon.mobile.model.buy.dto.FareCondition;
import travel.ozon.mobile.model.buy.dto.FareConditionsType;
import travel.ozon.mobile.model.buy.dto.HotelCouponType;
import travel.ozon.mobile.model.buy.dto.InsurancesType;
import travel.ozon.mobile.model.buy.dto.Order;
import travel.ozon.mobile.model.buy.dto.OrdersResponseType;
import travel.ozon.mobile.model.buy.dto.OrdersType;
import travel.ozon.mobile.model.buy.dto.RouteReceiptType;
import travel.ozon.mobile.model.common.CardEntity;
import travel.ozon.mobile.model.common.DbUtils;
import travel.ozon.mobile.model.common.ozon360.AlarmReceiver;
import travel.ozon.mobile.utils.LocaleManager;

/**
 * The rules the order and info-card jobs rest on, on the app's own databases (built as on a first
 * launch): which orders are active, the passenger filter, documents read back by type, card
 * reminders, the push types that notify, and the refresh alarms restored from their targets.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersRulesTest {

    /**
     * Second-precision local date-time text with no zone or fraction, used for create and change
     * dates and for railway and hotel segment times.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * The App's model, rebuilt by setUp before every test so its orders part is never null when a
     * test starts.
     */
    private Model mModel;

    @Before
    public void setUp() throws Exception {
        // Clears the static instance fields so each test gets a fresh update manager, event bus
        // and locale manager instead of ones left over from an earlier test in the same JVM.
        for (Field field : new Field[]{OrdersUpdateManager.class.getDeclaredField("instance"),
                EventBus.class.getDeclaredField("defaultInstance"), LocaleManager.class.getDeclaredField("instance")}) {
            // setAccessible lets the static fields be written whatever their declared access.
            field.setAccessible(true);
            field.set(null, null);
        }
        // The models are built as on a first launch, and the wait holds until the orders model
        // exists and the update has finished.
        mModel = App.getInstance().model;
        mModel.updateApplicationModel.updateApplicationAsync();
        AppHost.waitFor(() -> mModel.orders != null && !mModel.updateApplicationModel.isUpdating());
    }

    @Test
    public void ordersStayActiveUntilADayAfterTheTripUnlessStopped() {
        // Avia and railway times are offsets from the UTC clock, while hotels use the local date,
        // matching the kind of value each builder writes.
        LocalDateTime utc = LocalDateTime.now(ZoneOffset.UTC);
        OrdersResponseType response = new OrdersResponseType();
        // Order 11 landed 20 hours ago, which is less than a day, so it must still be active.
        avia(response, "11", utc.minusHours(20), "ClientOrderPositionAviaPerformed");          // landed 20 h ago
        // Order 12 landed 30 hours ago, more than a day, so it must have moved to the other
        // orders.
        avia(response, "12", utc.minusHours(30), "ClientOrderPositionAviaPerformed");          // landed 30 h ago
        // Order 13 lies five days ahead, but its position state is cancelled, so its future date
        // does not keep it active.
        avia(response, "13", utc.plusDays(5), "ClientOrderPositionAviaCancelled");             // stopped
        railway(response, "21", utc.plusDays(2), "ClientOrderPerformed");
        // Railway cancellation is carried by the order state, since railway() always sets the
        // position state to performed.
        railway(response, "22", utc.plusDays(2), "ClientOrderCancelled");
        railway(response, "23", utc.minusDays(2), "ClientOrderPerformed");
        // A stay whose check-out day is today still counts as active, while one that ended three
        // days ago does not.
        hotel(response, "31", LocalDate.now());                                                 // leaves today
        hotel(response, "32", LocalDate.now().minusDays(3));
        // All eight orders are written in one answer, and getOrders splits them into active and
        // other orders.
        mModel.ordersDatabaseModel.insertOrders(response);

        OrdersType orders = mModel.ordersDatabaseModel.getOrders();
        // Worked split: 11 (within a day of landing), 21 (two days ahead, performed) and 31
        // (leaves today) are active; everything else is in otherOrders.
        assertEquals(new HashSet<>(Arrays.asList("11", "21", "31")), ids(orders.activeOrders));
        assertEquals(new HashSet<>(Arrays.asList("12", "13", "22", "23", "32")), ids(orders.otherOrders));
        // avia() gives every avia order the order state ClientOrderPerformed, so the true and
        // false results here come from the position state alone.
        assertTrue(mModel.orders.isOrderPerformed(orders.activeOrders.stream().filter(o -> o.getOrderId().equals("11")).findFirst().get()));
        assertFalse(mModel.orders.isOrderPerformed(orders.otherOrders.stream().filter(o -> o.getOrderId().equals("13")).findFirst().get()));

        // the passenger filter finds an order by "first last" or "last first" as the name was stored
        assertEquals(new HashSet<>(Arrays.asList("21", "22", "23")),
                new HashSet<>(mModel.ordersDatabaseModel.getOrderIdsByPassengerNames("Сидорова", "Мария")));
        // The railway passenger's name is stored last name first, so only the same word order
        // finds orders 21 to 23, and the swapped order finds none.
        assertTrue(mModel.ordersDatabaseModel.getOrderIdsByPassengerNames("Мария", "Сидорова").isEmpty());
        // The set drops repeats, leaving the two distinct names: the railway passenger and the one
        // name every avia and hotel cost carries.
        assertEquals(2, new HashSet<>(mModel.ordersDatabaseModel.getPassengerFullNameFromBookingCost()).size());
    }

    @Test
    public void documentsAreReadBackByTypeAndReplacedByTheNextAnswer() {
        DocumentsResponseType answer = new DocumentsResponseType();
        answer.routeReceipt = new RouteReceiptType("Маршрутная квитанция", "<p>receipt</p>");
        answer.hotelCoupon = new HotelCouponType("Ваучер", "<p>voucher</p>");
        answer.fareConditions = new FareConditionsType();
        answer.fareConditions.title = "Условия тарифа";
        answer.fareConditions.conditions = new ArrayList<>();
        // Two fare conditions, both for position 7, so the read-back count of 2 shows that both
        // are kept rather than one replacing the other.
        for (String text : new String[]{"A", "B"}) {
            FareCondition condition = new FareCondition();
            condition.PositionID = "7";
            condition.condition = text;
            answer.fareConditions.conditions.add(condition);
        }
        // Two insurances of the same type that differ only in URL, number and passenger, so the
        // PDF check below tells them apart by URL.
        answer.insurances = Arrays.asList(new InsurancesType("Medical", "Медицинская", "http://h/1", "1", "Петров Иван"),
                new InsurancesType("Medical", "Медицинская", "http://h/2", "2", "Петрова Анна"));
        answer.aeroexpress = new AeroexpressType(Arrays.asList(new AeroexpressType.ExpressTicket("http://h/a")), "Аэроэкспресс");
        // Static call that stores every document of the answer under the order id given as text.
        DocumetsUpdateManager.parseDocumentSaveData(answer, "501");
        // Only the second insurance's PDF is saved, keyed by the same order number and that
        // insurance's URL.
        DbUtils.saveInsurancePDF(RuntimeEnvironment.getApplication(), new BinaryFilesEntity(501, "http://h/2", new byte[]{1}));

        DocumentsResponseType stored = mModel.orders.documetsUpdateManager.requestDocumentsFromDB("501");
        assertEquals("<p>receipt</p>", stored.routeReceipt.receipt.ItineraryReceipt);
        assertEquals("Ваучер", stored.hotelCoupon.title);
        // No check coupon was set in the answer, and none appears when it is read back.
        assertNull(stored.checkCoupon);
        assertEquals(2, stored.fareConditions.conditions.size());
        assertEquals(1, stored.aeroexpress.tickets.size());
        // only insurances whose PDF has arrived are offered
        List<InsurancesType> ready = DocumetsUpdateManager.getFullinsurances(stored.insurances);
        // The first insurance has no saved PDF, so it is filtered out and only the second remains.
        assertEquals(1, ready.size());
        assertEquals("Петрова Анна", ready.get(0).passengerName);

        DocumentsResponseType later = new DocumentsResponseType();
        later.routeReceipt = new RouteReceiptType("Маршрутная квитанция", "<p>new</p>");
        // The later answer carries only a receipt for the same order.
        DocumetsUpdateManager.parseDocumentSaveData(later, "501");
        stored = mModel.orders.documetsUpdateManager.requestDocumentsFromDB("501");
        assertEquals("<p>new</p>", stored.routeReceipt.receipt.ItineraryReceipt);
        // The coupon and the fare conditions from the first answer are gone, so saving an answer
        // replaces the order's documents rather than merging into them.
        assertNull(stored.hotelCoupon);
        assertNull(stored.fareConditions);
        // An order with no stored documents reads back as null, not as an empty answer.
        assertNull(mModel.orders.documetsUpdateManager.requestDocumentsFromDB("502"));
    }

    @Test
    public void remindersSkipEndedCardsAndOnlyScheduleChangesNotify() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // 3600000 ms is one hour: the first card's window ended an hour ago, and the second's
        // starts in an hour.
        long now = System.currentTimeMillis();
        CardEntity ended = new CardEntity("G1", 1, now - 7200000, now - 3600000, "Ozon360Info", "<card/>", 1, 1, "t", "b");
        CardEntity coming = new CardEntity("G2", 2, now + 3600000, now + 7200000, "Ozon360ChkIn", "<card/>", 1, 1, "t", "b");
        Orders.setCardAlarm(context, ended);
        // No alarm is set for a card whose window has already ended.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        Orders.setCardAlarm(context, coming);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The alarm fires at the card's start time, now plus one hour, and not at its end.
        assertEquals(now + 3600000, alarms.getScheduledAlarms().get(0).triggerAtTime);
        // The pending intent targets AlarmReceiver, which handles the reminder when it fires.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().getComponent().getClassName());

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An info-type push and a message that is not valid JSON must both leave the notification
        // list empty; the bad JSON must not throw out of the handler.
        push("{\"type\":\"Ozon360Info\",\"cardId\":\"5\",\"title\":\"Info\",\"body\":\"b\"}");
        push("{not json");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Only the schedule-change type posts a notification, so the count goes from 0 to 1.
        push("{\"type\":\"ozon360changedschedule\",\"cardId\":\"5\",\"title\":\"Schedule\",\"body\":\"b\"}");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void refreshAlarmsAreRestoredFromTheirTargets() {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        OrdersUpdateManager manager = OrdersUpdateManager.getInstance();
        // The orders refresh is due one full interval from now.
        manager.setUpdateAlarm(context, OrdersUpdateManager.ORDERS_UPDATE_INTERVAL, OrdersUpdateService.OrdersUpdateType.Orders);
        // A negative delay puts the info-cards target in the past, so it is already due.
        manager.setUpdateAlarm(context, -1000, OrdersUpdateService.OrdersUpdateType.InfoCards);   // already due
        // Cancelling every alarm forces restoreAlarms to work from the stored targets, since the
        // AlarmManager no longer lists anything.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) alarmManager.cancel(a.operation);

        manager.restoreAlarms();
        // Both targets come back as alarms, the past one included.
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(a.operation).getSavedIntent();
            // Trigger times are compared against the elapsed-realtime clock, giving the delay
            // still left on each alarm.
            long delay = a.triggerAtTime - SystemClock.elapsedRealtime();
            // Each alarm's intent carries its update type as a category. The orders delay must be
            // nearly the full interval, with 5000 ms allowed for test time, and the due info-cards
            // alarm must have a delay of zero or less.
            if (intent.hasCategory("Orders")) assertTrue(delay > OrdersUpdateManager.ORDERS_UPDATE_INTERVAL - 5000);
            else assertTrue(intent.hasCategory("InfoCards") && delay <= 0);
        }

        // a fired alarm forgets its target, so nothing is restored for it
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) alarmManager.cancel(a.operation);
        // Delivering the info-cards update to the receiver acts as that alarm firing, which clears
        // its stored target.
        new OrdersUpdateReceiver().onReceive(context, new Intent().putExtra(OrdersUpdateReceiver.UPDATE_TYPE_CODE,
                OrdersUpdateService.OrdersUpdateType.InfoCards));
        // Only the orders target is still stored, so a single alarm is restored, and it carries
        // the Orders category.
        manager.restoreAlarms();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().hasCategory("Orders"));
    }

    // helpers

    private static void push(String message) {
        // The payload is delivered as JSON text under the "message" key of the push bundle.
        android.os.Bundle data = new android.os.Bundle();
        data.putString("message", message);
        // A fresh service is built and created for every push, then handed the message directly.
        Robolectric.buildService(OZTRGcmListenerService.class).create().get().onMessageReceived("gcm", data);
        // Runs the work the handler posted, so notifications exist before the caller asserts on
        // them.
        AppHost.idle();
    }

    /**
     * Collects order ids into a set, so the assertions ignore order and repeats.
     */
    private static Set<String> ids(List<Order> orders) {
        Set<String> result = new HashSet<>();
        for (Order o : orders) result.add(o.getOrderId());
        return result;
    }

    /**
     * Adds one position of the given kind and one booking cost to the answer and returns the
     * position. Ids are derived from orderId: for "11" the position id is "110" and the order
     * number is "OT-11". orderId must be numeric, because the position id is parsed as a long for
     * the cost.
     */
    private static ClientOrderType position(OrdersResponseType response, String orderId, String kind, String state, String posState) {
        ClientOrderType p = new ClientOrderType();
        p.orderId = orderId;
        p.orderPosId = orderId + "0";
        p.orderNumber = "OT-" + orderId;
        p.orderPosType = "ClientOrderPosition" + kind;
        p.stateSysName = state;
        p.posStateSysName = posState;
        // The same text fills all four display names, in both languages, for the order and the
        // position.
        p.stateName = p.stateNameEn = p.posStateName = p.posStateNameEn = state;
        // Create and change dates are the local time now, at second precision.
        p.createDate = p.changeDate = LocalDateTime.now().withNano(0).format(DATE_TIME);
        p.bookingPassengerCount = 1;
        response.clientOrders.add(p);
        ClientOrderBookingCostType cost = new ClientOrderBookingCostType();
        cost.orderId = orderId;
        cost.orderPosId = Long.parseLong(p.orderPosId);
        cost.passengerId = orderId + "1";
        // The passenger name depends on the kind, so the railway orders have their own passenger
        // and the name filter can single them out.
        cost.passengerName = kind.equals("Railway") ? "Сидорова Мария" : "Петров Иван";
        response.clientOrderBookingCosts.add(cost);
        return p;
    }

    /**
     * Adds an avia order whose single segment is a three-hour flight ending at the given arrival.
     * The order state is always performed, so only the position state varies.
     */
    private static void avia(OrdersResponseType response, String orderId, LocalDateTime arrival, String posState) {
        ClientOrderType p = position(response, orderId, "Avia", "ClientOrderPerformed", posState);
        ClientOrderSegmentType s = new ClientOrderSegmentType();
        s.orderId = orderId;
        s.orderPosId = p.orderPosId;
        // Segment id follows on from the position id, so for order "11" it is "1100".
        s.segmentAviaId = p.orderPosId + "0";
        s.changeDate = p.changeDate;
        s.fromCode = "SVO";
        s.toCode = "AER";
        // The departure may fall on the day before the arrival, for example an arrival at 01:00
        // departs at 22:00 the day before, which is why the two dates are taken separately.
        LocalDateTime departure = arrival.minusHours(3);
        s.fromDate = departure.toLocalDate().toString();
        s.toDate = arrival.toLocalDate().toString();
        // Times are written as HH:mm:ss text, separate from the date fields.
        s.toTime = arrival.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        s.fromTime = departure.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        response.clientOrderSegments.add(s);
    }

    /**
     * Adds a railway order with an eight-hour segment ending at the given arrival. The order state
     * is passed in, and the position state is always performed.
     */
    private static void railway(OrdersResponseType response, String orderId, LocalDateTime arrival, String state) {
        ClientOrderType p = position(response, orderId, "Railway", state, "ClientOrderPositionRailwayPerformed");
        ClientOrderRailwaySegmentType s = new ClientOrderRailwaySegmentType();
        s.orderId = Long.parseLong(orderId);
        s.orderPosId = Long.parseLong(p.orderPosId);
        // For order "21", the position id 210 gives segment id 2100.
        s.railwaySegmentId = s.orderPosId * 10;
        s.startDate = arrival.minusHours(8).withNano(0).format(DATE_TIME);
        s.endDate = arrival.withNano(0).format(DATE_TIME);
        s.bookingDepth = 1;
        response.clientOrderRailwaySegments.add(s);
    }

    /**
     * Adds a hotel order with a two-night stay, checking in two days before dateOut; both times
     * are at midnight.
     */
    private static void hotel(OrdersResponseType response, String orderId, LocalDate dateOut) {
        ClientOrderType p = position(response, orderId, "Hotel", "ClientOrderPerformed", "ClientOrderPositionHotelPerformed");
        ClientOrderHotelSegmentType s = new ClientOrderHotelSegmentType();
        s.clientOrderID = Long.parseLong(orderId);
        s.orderPosId = Long.parseLong(p.orderPosId);
        s.dateIn = dateOut.minusDays(2).atStartOfDay().format(DATE_TIME);
        s.dateOut = dateOut.atStartOfDay().format(DATE_TIME);
        // bookingDepth is text on hotel segments, whereas the railway segment holds a number.
        s.bookingDepth = "1";
        response.clientOrderHotelSegments.add(s);
    }
}
