/*
 * Keeps the app's copy of the user's travel orders and rebuilds them for display. insertOrders
 * writes a server response in one pass: order positions, flight segments and booking costs go into
 * three SQLite tables, and railway, hotel and transfer segments and railway tickets go through the
 * entity manager returned by em(). getOrders reads the position rows back, groups adjacent rows
 * that share an order id into Order objects, and attaches segments, booking costs and location
 * names from LocationsDatabaseModel. It then files each order as active or other by arrival or
 * check-out time plus one day and by state names. clear and updateOrder change stored rows in
 * place.
 */
package travel.ozon.mobile.model.buy;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import travel.ozon.mobile.model.buy.dto.AviaOrderPosition;
import travel.ozon.mobile.model.buy.dto.ClientOrderBookingCostType;
import travel.ozon.mobile.model.buy.dto.ClientOrderHotelSegmentType;
import travel.ozon.mobile.model.buy.dto.ClientOrderRailwaySegmentType;
import travel.ozon.mobile.model.buy.dto.ClientOrderSegmentType;
import travel.ozon.mobile.model.buy.dto.ClientOrderTransferSegmentType;
import travel.ozon.mobile.model.buy.dto.ClientOrderType;
import travel.ozon.mobile.model.buy.dto.HotelOrderPosition;
import travel.ozon.mobile.model.buy.dto.HotelSegmentEntity;
import travel.ozon.mobile.model.buy.dto.Order;
import travel.ozon.mobile.model.buy.dto.OrderPosition;
import travel.ozon.mobile.model.buy.dto.OrdersResponseType;
import travel.ozon.mobile.model.buy.dto.OrdersType;
import travel.ozon.mobile.model.buy.dto.RailwayOrderPosition;
import travel.ozon.mobile.model.buy.dto.RailwaySegmentEntity;
import travel.ozon.mobile.model.buy.dto.RailwayTicketEntity;
import travel.ozon.mobile.model.buy.dto.TransferSegmentEntity;
import travel.ozon.mobile.model.common.DatabaseBase;
import travel.ozon.mobile.model.common.Location;
import travel.ozon.mobile.model.common.LocationsDatabaseModel;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.TimeMark;
import travel.ozon.mobile.utils.TimeUtils;

/**
 * Database model that supplies its create and drop SQL to DatabaseBase. All reads and writes go
 * through the inherited query, rawQuery, insert, update and em() helpers.
 */
public class OrdersDatabaseModel extends DatabaseBase.DatabaseModel {

	/**
	 * Only getDropTablesSql uses this table name in this class; the class creates neither this
	 * table nor the one below.
	 */
	public static final String TABLE_CLIENT_ORDER_CONDITIONS = "ClientOrderConditions";

	public static final String TABLE_CLIENT_ORDER_ROUTE_RECIPE = "ClientOrderRecipe";

	private static final String TABLE_CLIENT_ORDERS = "ClientOrders";

	private static final String TABLE_CLIENT_ORDER_SEGMENTS = "ClientOrderSegments";

	private static final String TABLE_CLIENT_ORDER_BOOKING_COSTS = "ClientOrderBookingCosts";

	/**
	 * Column that holds the passenger's full name as one string in the booking-cost table; the
	 * name lookups below match against it.
	 */
	public static final String KEY_PASSANGER_NAME = "PassengerName";

	public static final String KEY_CLIENT_ID = "ClientId";
	
	private static final String DROP_TABLE_CLIENT_ORDERS = 
			"drop table if exists " + TABLE_CLIENT_ORDERS + ";";
	
	/**
	 * Order id and position id columns are shared by all three tables and are how segment and cost
	 * rows are joined back to their position.
	 */
	public static final String KEY_CLIENT_ORDER_ID = "ClientOrderId";
	public static final String KEY_CLIENT_ORDER_POS_ID = "ClientOrderPosId";
	private static final String KEY_CLIENT_ORDER_NUMBER = "ClientOrderNumber";
	private static final String KEY_CLIENT_ORDER_TYPE = "ClientOrderType";
	private static final String KEY_CLIENT_ORDER_TYPE_DESCRIPTION = "ClientOrderTypeDesc";
	private static final String KEY_CLIENT_ORDER_TYPE_DESCRIPTION_EN = "ClientOrderTypeDescEn";
	private static final String KEY_BOOKING_NAME = "BookingName";
	private static final String KEY_CREATE_DATE = "CreateDate";
	private static final String KEY_PRICE = "Price";
	private static final String KEY_PAID = "Paid";
	private static final String KEY_STATE_SYS_NAME = "StateSysName";
	private static final String KEY_STATE_NAME = "StateName";
	private static final String KEY_STATE_NAME_EN = "StateNameEn";
	private static final String KEY_POS_STATE_SYS_NAME = "PosStateSysName";
	private static final String KEY_POS_STATE_NAME = "PosStateName";
	private static final String KEY_POS_STATE_NAME_EN = "PosStateNameEn";
	private static final String KEY_BOOKING_PASSENGER_COUNT = "BookingPassengerCount";
	private static final String KEY_BOOKING_SYSTEM = "BookingSystem";
	private static final String KEY_CHANGE_DATE = "ChangeDate";

	/**
	 * One row per order position: an order with three positions has three rows with the same
	 * ClientOrderId and different ClientOrderPosId. Order-level fields such as CreateDate and
	 * StateSysName are repeated on each row.
	 */
	private static final String CREATE_TABLE_CLIENT_ORDERS =
			"create table if not exists " + TABLE_CLIENT_ORDERS + " ("
					+ "_id" + " integer primary key, "
					+ KEY_CLIENT_ORDER_ID + " text not null, "
					+ KEY_CLIENT_ORDER_POS_ID + " text not null, "
					+ KEY_CLIENT_ORDER_NUMBER + " text not null, "
					+ KEY_BOOKING_NAME + " text, "
					+ KEY_CLIENT_ORDER_TYPE + " text not null, "
					+ KEY_CLIENT_ORDER_TYPE_DESCRIPTION + " text, "
					+ KEY_CLIENT_ORDER_TYPE_DESCRIPTION_EN + " text, "
					+ KEY_CREATE_DATE + " text not null, "
					+ KEY_PRICE + " text not null, "
					+ KEY_PAID + " text, "
					+ KEY_BOOKING_PASSENGER_COUNT + " integer not null, "
					+ KEY_BOOKING_SYSTEM + " text, "
					+ KEY_STATE_SYS_NAME + " text not null, "
					+ KEY_STATE_NAME + " text, "
					+ KEY_STATE_NAME_EN + " text, "
					+ KEY_POS_STATE_SYS_NAME + " text not null, "
					+ KEY_POS_STATE_NAME + " text, "
					+ KEY_POS_STATE_NAME_EN + " text, "
					+ KEY_CHANGE_DATE + " text not null "
					+ ");";

	private static final String DROP_TABLE_CLIENT_ORDER_SEGMENTS =
			"drop table if exists " + TABLE_CLIENT_ORDER_SEGMENTS + ";";

	private static final String KEY_SEGMENT_NUMBER = "SegmentNumber";
	private static final String KEY_LEG_NUMBER = "LegNumber";
	private static final String KEY_BOOKING_DEPTH = "BookingDepth";
	private static final String KEY_SEGMENT_AVIA_ID = "SegmentAviaId";
	private static final String KEY_FLIGHT_DURATION = "FlightDuration";
	private static final String KEY_FLIGHT_NUMBER = "FlightNumber";
	private static final String KEY_FLIGHT_CLASS = "FlightClass";
	private static final String KEY_FROM_CODE = "FromCode";
	private static final String KEY_FROM_TERMINAL = "FromTerminal";
	private static final String KEY_FROM_AIRPORT = "FromAirport";
	private static final String KEY_TO_CODE = "ToCode";
	private static final String KEY_TO_TERMINAL = "ToTerminal";
	private static final String KEY_TO_AIRPORT = "ToAirport";
	private static final String KEY_FROM_DATE = "FromDate";
	private static final String KEY_FROM_TIME = "FromTime";
	private static final String KEY_TO_DATE = "ToDate";
	private static final String KEY_TO_TIME = "ToTime";
	private static final String KEY_STOP_TIME = "StopTime";
	private static final String KEY_AIRLINE_CODE = "AirlineCode";
	private static final String KEY_AIRLINE_NAME = "AirlineName";

	/**
	 * Flight segments of avia positions. One leg and segment pair can have several rows that
	 * differ only in BookingDepth; the reader keeps the lowest depth of each pair.
	 */
	private static final String CREATE_TABLE_CLIENT_ORDER_SEGMENTS =
			"create table if not exists " + TABLE_CLIENT_ORDER_SEGMENTS + " ("
					+ "_id" + " integer primary key, "
					+ KEY_CLIENT_ORDER_ID + " text not null, "
					+ KEY_CLIENT_ORDER_POS_ID + " text not null, "
					+ KEY_LEG_NUMBER + " integer not null, "
					+ KEY_SEGMENT_NUMBER + " integer not null, "
					+ KEY_BOOKING_DEPTH + " integer not null, "
					+ KEY_SEGMENT_AVIA_ID + " text not null, "
					+ KEY_FLIGHT_DURATION + " text, "
					+ KEY_FLIGHT_NUMBER + " text, "
					+ KEY_FLIGHT_CLASS + " text, "
					+ KEY_FROM_CODE + " text, "
					+ KEY_FROM_TERMINAL + " text, "
					+ KEY_FROM_AIRPORT + " text, "
					+ KEY_TO_CODE + " text, "
					+ KEY_TO_TERMINAL + " text, "
					+ KEY_TO_AIRPORT + " text, "
					+ KEY_FROM_DATE + " text, "
					+ KEY_FROM_TIME + " text, "
					+ KEY_TO_DATE + " text, "
					+ KEY_TO_TIME + " text, "
					+ KEY_STOP_TIME + " integer, "
					+ KEY_AIRLINE_CODE + " text, "
					+ KEY_AIRLINE_NAME + " text, "
					+ KEY_STATE_SYS_NAME + " text, "
					+ KEY_CHANGE_DATE + " text not null "
					+ ");";

	private static final String DROP_TABLE_CLIENT_ORDER_BOOKING_COSTS =
			"drop table if exists " + TABLE_CLIENT_ORDER_BOOKING_COSTS + ";";

	private static final String KEY_TICKET_ID = "TicketId";
	private static final String KEY_PASSENGER_ID = "PassengerId";
	private static final String KEY_LAST_NAME = "LastName";
	private static final String KEY_FIRST_NAME = "FirstName";
	private static final String KEY_TICKET_NUMBER = "TicketNumber";
	private static final String KEY_DOC_TYPE = "DocType";
	private static final String KEY_COUNTRY_ID = "CountryId";
	private static final String KEY_TOZON_GDS_DOC_NUMBER = "TozonGDSDocNumber";
	private static final String KEY_TOZON_GDS_DOC_EXPIRY_DATE = "TozonGDSDocExpiryDate";
	private static final String KEY_TARIFF_AMOUNT = "TariffAmount";
	private static final String KEY_TAX_AND_FEES_AMOUNT = "TaxAndFeesAmount";
	private static final String KEY_MARGIN_AMOUNT = "MarginAmount";

	/**
	 * One row per passenger cost line of an order. Here ClientOrderPosId and ClientId are declared
	 * INTEGER, while ClientOrderPosId is text in the other two tables.
	 */
	private static final String CREATE_TABLE_CLIENT_ORDER_BOOKING_COSTS =
			"create table if not exists " + TABLE_CLIENT_ORDER_BOOKING_COSTS + " ("
					+ "_id" + " integer primary key, "
					+ KEY_CLIENT_ORDER_ID + " text not null, "
					+ KEY_TICKET_ID + " text, "
					+ KEY_PASSENGER_ID + " text, "
					+ KEY_LAST_NAME + " text, "
					+ KEY_FIRST_NAME + " text, "
					+ KEY_TICKET_NUMBER + " text, "
					+ KEY_DOC_TYPE + " text, "
					+ KEY_COUNTRY_ID + " text, "
					+ KEY_TOZON_GDS_DOC_NUMBER + " text, "
					+ KEY_TOZON_GDS_DOC_EXPIRY_DATE + " text, "
					+ KEY_TARIFF_AMOUNT + " real, "
					+ KEY_TAX_AND_FEES_AMOUNT + " real, "
					+ KEY_MARGIN_AMOUNT + " real, "
					+ KEY_CLIENT_ORDER_POS_ID + " INTEGER, "
					+ KEY_PASSANGER_NAME + " text, "
					+ KEY_CLIENT_ID + " INTEGER, "
					+ KEY_CHANGE_DATE + " text "
					+ ");";

	private static final String INDEX_CLIENT_ORDERS = "ClientOrdersIndex";

	private static final String DROP_INDEX_CLIENT_ORDERS =
			"drop index if exists " + INDEX_CLIENT_ORDERS + ";";

	/**
	 * Index columns and directions match the sort used by getOrders.
	 */
	private static final String CREATE_INDEX_CLIENT_ORDERS =
			"create index if not exists " + INDEX_CLIENT_ORDERS + " on "
					+ TABLE_CLIENT_ORDERS + " ("
					+ KEY_CREATE_DATE + " desc"
					+ ", " + KEY_CLIENT_ORDER_ID
					+ ", " + KEY_CLIENT_ORDER_POS_ID
					+ ");";

	private static final String INDEX_CLIENT_ORDER_SEGMENTS = "ClientOrderSegmentsIndex";

	private static final String DROP_INDEX_CLIENT_ORDER_SEGMENTS =
			"drop index if exists " + INDEX_CLIENT_ORDER_SEGMENTS + ";";

	/**
	 * Index columns match the filter of SELECT_CLIENT_ORDER_SEGMENTS and the filter of
	 * SELECT_ORDER_SEGMENT on position and segment id.
	 */
	private static final String CREATE_INDEX_CLIENT_ORDER_SEGMENTS =
			"create index if not exists " + INDEX_CLIENT_ORDER_SEGMENTS + " on "
					+ TABLE_CLIENT_ORDER_SEGMENTS + " ("
					+ KEY_CLIENT_ORDER_ID
					+ ", " + KEY_CLIENT_ORDER_POS_ID
					+ ", " + KEY_SEGMENT_AVIA_ID
					+ ");";

	private static final String INDEX_CLIENT_ORDER_BOOKING_COSTS = "ClientOrderBookingCostsIndex";

	private static final String DROP_INDEX_CLIENT_ORDER_BOOKING_COSTS =
			"drop index if exists " + INDEX_CLIENT_ORDER_BOOKING_COSTS + ";";

	private static final String CREATE_INDEX_CLIENT_ORDER_BOOKING_COSTS =
			"create index if not exists " + INDEX_CLIENT_ORDER_BOOKING_COSTS + " on "
					+ TABLE_CLIENT_ORDER_BOOKING_COSTS + " ("
					+ KEY_CLIENT_ORDER_ID
					+ ");";


	/**
	 * Public key names for the condition and receipt data; nothing in this class reads them.
	 */
	public static final String KEY_ORDER_CONDITION_BOOKING = "ConditionBooking";

	public static final String KEY_ORDER_ROUTE_RECEIPT = "ItineraryReceipt";

	/**
	 * The %s slots carry no quotes because callers fill them with quote() output, which adds the
	 * quotes itself. The sort by leg, segment, then depth is what lets
	 * getOrderAviaPositionSegments group rows in one pass.
	 */
	private static final String SELECT_CLIENT_ORDER_SEGMENTS =
			"select * from " + TABLE_CLIENT_ORDER_SEGMENTS + " where " + KEY_CLIENT_ORDER_ID + "=%s and "
					+ KEY_CLIENT_ORDER_POS_ID + "=%s order by " + KEY_LEG_NUMBER + ", " + KEY_SEGMENT_NUMBER
					+ ", " + KEY_BOOKING_DEPTH;

	private static final String DROP_TABLE_CLIENT_ORDER_FARE_CONDITIONS = "drop table if exists "
			+ TABLE_CLIENT_ORDER_CONDITIONS + ";";

	private static final String DROP_TABLE_CLIENT_ORDER_ROUTE_RECIPES = "drop table if exists "
			+ TABLE_CLIENT_ORDER_ROUTE_RECIPE + ";";

	/**
	 * The %s slots are already quoted because they are filled with long values, e.g. 42 becomes
	 * '42'. Sorting by ascending BookingDepth with limit 1 returns the lowest-depth row.
	 */
	private static final String SELECT_ORDER_SEGMENT =
			"select * from " + TABLE_CLIENT_ORDER_SEGMENTS + " where " + KEY_CLIENT_ORDER_POS_ID + "='%s' and "
					+ KEY_SEGMENT_AVIA_ID + "='%s' order by " + KEY_BOOKING_DEPTH + " limit 1";

	/**
	 * Returns each distinct first-name and last-name pair from the cost table.
	 */
	private static final String SELECT_PASSENGERS_FULL_NAME =
			"select distinct " + KEY_FIRST_NAME + " , " + KEY_LAST_NAME + " from "
					+ TABLE_CLIENT_ORDER_BOOKING_COSTS;
	private static final String SELECT_PASSENGERS_FULL_NAME_NEW =
			"select distinct " + KEY_PASSANGER_NAME + " from " + TABLE_CLIENT_ORDER_BOOKING_COSTS;

	/**
	 * Compares the upper-cased stored name with the literal. The caller must upper-case the value
	 * and double its single quotes before filling the slot.
	 */
	private static final String SELECT_ORDER_IDS_BY_PASSENGERS =
			"select distinct " + KEY_CLIENT_ORDER_ID + " from "
					+ TABLE_CLIENT_ORDER_BOOKING_COSTS + " where upper(" + KEY_PASSANGER_NAME + ") ='%s'";

	private static final String TAG = "OrdersDatabaseModel";

	/**
	 * Resolves airport codes to Location records, whose city or airport names are written into
	 * segments.
	 */
	private final LocationsDatabaseModel mLocationsDatabaseModel;
	
	public OrdersDatabaseModel(LocationsDatabaseModel locationsDatabaseModel) {
		mLocationsDatabaseModel = locationsDatabaseModel;
	}

	/**
	 * Creates the three tables this class writes directly. Entity tables for railway, hotel and
	 * transfer data are not listed here.
	 */
	@Override
	protected String[] getCreateTablesIfNotExistSql() {
		return new String[] {
			CREATE_TABLE_CLIENT_ORDERS, 
			CREATE_TABLE_CLIENT_ORDER_SEGMENTS, 
			CREATE_TABLE_CLIENT_ORDER_BOOKING_COSTS, 
		};
	}

	/**
	 * Besides this class's three tables, drops the condition and receipt tables named by the
	 * public constants above.
	 */
	@Override
	protected String[] getDropTablesSql() {
		return new String[] {
			DROP_TABLE_CLIENT_ORDERS, 
			DROP_TABLE_CLIENT_ORDER_SEGMENTS, 
			DROP_TABLE_CLIENT_ORDER_FARE_CONDITIONS,
			DROP_TABLE_CLIENT_ORDER_ROUTE_RECIPES,
			DROP_TABLE_CLIENT_ORDER_BOOKING_COSTS, 
		};
	}


	/**
	 * Returns the lowest-depth segment whose position id and SegmentAviaId match, or null when
	 * none matches. On a match it sets the segment's from-date string and, when the departure code
	 * resolves to a Location, its airport name as the from location.
	 */
	public ClientOrderSegmentType getOrderSegmentByPositionId(
			long orderPosId, long segmentStartId) {
		
		// Both ids are longs, so String.format writes plain digits into the quoted slots and no
		// escaping is needed.
		DatabaseBase.CursorWrapper c = rawQuery(String.format(SELECT_ORDER_SEGMENT, orderPosId, segmentStartId));
		ClientOrderSegmentType orderSegmentType = null;
		if (c.moveToNext()) {
			orderSegmentType = getOrderSegmentFromCursor(c);
			orderSegmentType.setFromDateString();
			final Location location = mLocationsDatabaseModel.getLocation(orderSegmentType.fromCode);
			if (location != null) {
				orderSegmentType.setFromLocation(location.getAirportName());
			}
		}

		// The cursor is closed whether or not a row was found.
		c.close();
		return orderSegmentType;
	}


	/**
	 * Two passes. First, position rows sorted by create date (newest first), then order id, then
	 * position id are folded into Order objects; a new Order starts whenever the order id differs
	 * from that of the row that opened the current one. Second, each Order is put into
	 * activeOrders or otherOrders in the returned OrdersType. Grouping needs all rows of an order
	 * to be adjacent, which the sort gives as long as they share one CreateDate.
	 */
	public OrdersType getOrders() {
		final TimeMark t = TimeMark.now();
		final OrdersType ordersType = new OrdersType();
		final List<Order> allOrders = new ArrayList<Order>();
		
		DatabaseBase.CursorWrapper c = query(TABLE_CLIENT_ORDERS, null, 
				KEY_CREATE_DATE + " desc" + ", " + KEY_CLIENT_ORDER_ID + ", " + KEY_CLIENT_ORDER_POS_ID);
		// Holds the row that opened the current Order; it is replaced only when a new order
		// starts.
		ClientOrderType prevOrderPol = null;
		Order order = null;
		while (c.moveToNext()) {
			final ClientOrderType orderPos = getOrderPosFromCursor(c);
			final String orderId = orderPos.orderId;
			if (prevOrderPol == null || !prevOrderPol.orderId.equals(orderId)) {
				order = new Order();
				order.setCreateDateString(orderPos.createDate);
				order.aviaPositions = new ArrayList<AviaOrderPosition>();
				order.additionalPositions = new ArrayList<ClientOrderType>();
				order.railwayPositions = new ArrayList<RailwayOrderPosition>();
				order.hotelPositions = new ArrayList<HotelOrderPosition>();
				order.allBuyingPositions = new ArrayList<OrderPosition>();
				// Booking costs are read once per order, keyed by the order id, not once per
				// position.
				order.bookingCosts = getOrderBookingCosts(orderId);
				// Railway segment and tickets are looked up only for the row that opens an order.
				// If that first row is of another type, these fields stay unset even when later
				// rows of the same order are railway. Hotel segments are loaded by the first hotel row.
				if (ClientOrderType.OrderPositionType.Railway == orderPos.getOrderPosType()) {
					// Takes the single result of a query sorted by BOOKING_DEPTH descending. This
					// is the opposite direction from the avia segment reader, which keeps the
					// lowest depth.
					order.railwaySegment = em().createQuery(RailwaySegmentEntity.class)
					        .where("CLIENT_ORDER_ID").isEqualTo(orderId)
					        .and("CLIENT_ORDER_POS_ID").isEqualTo(orderPos.orderPosId)
					        .orderBy("BOOKING_DEPTH", "desc")
					        .loadSingle();
					if (order.railwaySegment != null) {
					    // The query can return nothing, so the link back to the position is set
					    // only when a segment was found.
					    order.railwaySegment.orderPos = orderPos;
					}

					// Tickets are matched by ORDER_POS_ID of this opening row only, not by order
					// id.
					order.railwayTickets =  em().createQuery(RailwayTicketEntity.class)
							.where("ORDER_POS_ID").isEqualTo(orderPos.orderPosId)
							.load();

				}
				allOrders.add(order);
				prevOrderPol = orderPos;
			}
			// Avia, railway and hotel rows go into allBuyingPositions. Every other type, such as
			// insurance or transfer, reaches only additionalPositions in the final else.
			if( orderPos.getOrderPosType() == ClientOrderType.OrderPositionType.Avia || 
					orderPos.getOrderPosType() == ClientOrderType.OrderPositionType.Railway ||
					orderPos.getOrderPosType() == ClientOrderType.OrderPositionType.Hotel){
				final OrderPosition orderPosition = new OrderPosition();
				orderPosition.orderPos = orderPos;
				order.allBuyingPositions.add(orderPosition);
			}
			if (orderPos.getOrderPosType() == ClientOrderType.OrderPositionType.Avia) {
				final AviaOrderPosition aviaOrderPos = new AviaOrderPosition();
				aviaOrderPos.orderPos = orderPos;
				// Each avia position loads its own segments, grouped by leg, from the segments
				// table.
				aviaOrderPos.segments = getOrderAviaPositionSegments(orderId, aviaOrderPos.orderPos.orderPosId);
				order.aviaPositions.add(aviaOrderPos);
			}
			else if (orderPos.getOrderPosType() == ClientOrderType.OrderPositionType.Railway) {
				final RailwayOrderPosition railwayOrderPosition = new RailwayOrderPosition();
				railwayOrderPosition.orderPos = orderPos;
				order.railwayPositions.add(railwayOrderPosition);
			}
			else if (orderPos.getOrderPosType() == ClientOrderType.OrderPositionType.Hotel) {
				final HotelOrderPosition hotelOrderPosition = new HotelOrderPosition();
				hotelOrderPosition.orderPos = orderPos;
				order.hotelPositions.add(hotelOrderPosition);
				// The hotel segments of the whole order are loaded on the first hotel row, grouped
				// per position id. The null check keeps later hotel rows of the same order from
				// querying again.
				if (order.hotelSegments == null) {
					order.hotelSegments = em().createQuery(HotelSegmentEntity.class)
							.where("CLIENT_ORDER_ID").isEqualTo(orderId)
							.orderBy("BookingDepth", "desc")
							.groupBy("CLIENT_ORDER_POS_ID")
							.load();
				}

			}
			else {
				order.additionalPositions.add(orderPos);
			}
		}
		c.close();
		// A single timestamp is taken so every order is judged against the same instant.
		final long now = Calendar.getInstance().getTimeInMillis();
		// The branches are tried in order railway, avia, hotel, so an order with both railway and
		// avia positions is judged only by its railway data. An order with none of the three types
		// enters neither list.
		for (int i = 0; i < allOrders.size(); ++i) {
			final Order currentOrder = allOrders.get(i);
			boolean isActive = true;
			if (currentOrder.railwayPositions != null && !currentOrder.railwayPositions.isEmpty()) {

				// The raw cast lets the position list be handed to checkIsOrderStateNameActive,
				// which reads only orderPos from each element.
				List<OrderPosition> orderPositions = (List) currentOrder.railwayPositions;

				// A railway order starts active. A missing segment or end date only logs, so such
				// an order is then judged by state names alone.
				if (isActive) {
					if (currentOrder.railwaySegment != null) {
						if (currentOrder.railwaySegment.endDate != null) {
							// Parses the arrival with the TimeUtils date-time format and adds one
							// day. For example, an arrival at 10:00 on the 5th keeps the order
							// active until 10:00 on the 6th.
							final Calendar arriveCalendarPlus24Hours = TimeUtils.stringToCalendar(currentOrder.railwaySegment.endDate, TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS, false);
							arriveCalendarPlus24Hours.add(Calendar.DAY_OF_YEAR, 1);
							isActive = (now < arriveCalendarPlus24Hours.getTimeInMillis());
						} else {
							CommonUtils.logD(TAG, " no endDate at order: " + currentOrder.getOrderId());
						}
					} else {
						CommonUtils.logD(TAG, " no railwaySegment at order with railwayPosition: " + currentOrder.getOrderId());
					}
				}
				if (isActive) {
					// Reached only when the time test passed; a cancelled, not-formed or stopped
					// position moves the order to otherOrders.
					isActive = checkIsOrderStateNameActive(orderPositions);
				}
				if (isActive) {
					ordersType.activeOrders.add(currentOrder);

				} else {
					ordersType.otherOrders.add(currentOrder);
				}
			} else if (currentOrder.aviaPositions != null && !currentOrder.aviaPositions.isEmpty()) {
				// Any exception in the avia branch, for example from date handling, is logged, and
				// the order is then added to neither list.
				try {
					List<OrderPosition> orderPositions = (List) currentOrder.aviaPositions;

					// Counts positions whose position state Order.isPosStateSysNameEqualsStopped
					// reports as stopped.
					int stoppedCounter = 0;
					for (AviaOrderPosition aviaOrderPosition : currentOrder.aviaPositions) {
						if (Order.isPosStateSysNameEqualsStopped(aviaOrderPosition.orderPos.posStateSysName)) {
							stoppedCounter++;
						}
					}

					if (isActive) {
						// Arrival times are checked only when at least one position is not
						// stopped. With two positions and one stopped, the order stays active only
						// if some position's last segment arrived less than a day ago.
						if (stoppedCounter < currentOrder.aviaPositions.size()) {
							isActive = false;
							for (AviaOrderPosition orderPos : currentOrder.aviaPositions) {
								if (orderPos.segments.size() > 0) {
									// The last segment of the last leg group is the final arrival
									// of that position; empty groups are skipped.
									final List<ClientOrderSegmentType> lastSegmentGroup = orderPos.segments.get(orderPos.segments.size() - 1);
									if (lastSegmentGroup.size() > 0) {
										final ClientOrderSegmentType lastSegment = lastSegmentGroup.get(lastSegmentGroup.size() - 1);
										final Calendar arriveCalendarPlus24Hours = lastSegment.getToCalendar();
										arriveCalendarPlus24Hours.add(Calendar.DAY_OF_YEAR, 1);
										if (now < arriveCalendarPlus24Hours.getTimeInMillis()) {
											isActive = true;
											break;
										}
									}
								}
							}
						}
					}
					// Repeats the stopped count, so an order whose positions are all stopped goes
					// to otherOrders even though isActive stayed true. The avia branch does not
					// call checkIsOrderStateNameActive.
					if (isActive && stoppedCounter < currentOrder.aviaPositions.size()) {
						ordersType.activeOrders.add(currentOrder);
					} else {
						ordersType.otherOrders.add(currentOrder);
					}
				}catch (Exception e){
					CommonUtils.logE(TAG, "Exception " + e.getMessage());
				}
			}
			else if(currentOrder.hotelPositions != null && !currentOrder.hotelPositions.isEmpty()){

				List<OrderPosition> orderPositions = (List) currentOrder.hotelPositions;
				// A hotel order starts inactive and becomes active only if some segment's
				// check-out day is not yet over.
				isActive = false;
				// hotelSegments was set when the order's first hotel row was read, which the
				// non-empty hotelPositions guarantees happened.
				for(HotelSegmentEntity en: currentOrder.hotelSegments){
					// dateOut is parsed as a date only, without time zone, and moved one day on.
					// Check-out on the 5th keeps the order active until the start of the 6th.
					final Calendar toCalendar = TimeUtils.stringToCalendarWithoutTimeZone(
							en.dateOut,
							TimeUtils.DATE_FORMAT_YYYYMMDD);
					toCalendar.add(Calendar.DAY_OF_YEAR, 1);
					if(toCalendar.getTimeInMillis() > now) {
						isActive = true;
						break;
					}
				}
				if(isActive){
					for(HotelOrderPosition en: currentOrder.hotelPositions){
						final Calendar todaysCalendar = TimeUtils.stringToCalendarWithoutTimeZone(en.orderPos.changeDate, TimeUtils.DATE_FORMAT_YYYYMMDD);
						todaysCalendar.add(Calendar.DAY_OF_YEAR, 1);
						if(todaysCalendar.getTimeInMillis() > now){
							isActive = true;
							break;
						}
					}
				}
				if (isActive) {
					isActive = checkIsOrderStateNameActive(orderPositions);
				}
				if (isActive) {
					ordersType.activeOrders.add(currentOrder);
				} else {
					ordersType.otherOrders.add(currentOrder);
				}
			}
		}
		CommonUtils.logD(TAG, "get orders request " + t.elapsedMillis());
		return ordersType;
	}
	
	/**
	 * Returns false for an empty list. Otherwise returns true only if no position's order state is
	 * ClientOrderCancelled or ClientOrderNotFormed and no position state counts as stopped. A
	 * cancelled order state ends the loop at once; a stopped position sets false and the loop goes
	 * on, which does not change the result.
	 */
	private boolean checkIsOrderStateNameActive(List<OrderPosition> orderPositions) {
		boolean isActive = orderPositions.isEmpty() ? false : true;
		for (OrderPosition orderPosition : orderPositions) {
			if (orderPosition.orderPos.stateSysName.equals("ClientOrderCancelled") || 
					orderPosition.orderPos.stateSysName.equals("ClientOrderNotFormed")) {
				isActive = false;
				break;
			}else if(Order.isPosStateSysNameEqualsStopped(orderPosition.orderPos.posStateSysName)){
				isActive = false;
			}
		}
		return isActive;
	}

	/**
	 * Turns segment rows into one list per leg, keeping only the lowest-depth row of each leg and
	 * segment pair. Rows (leg 1, seg 1, depth 0), (1, 1, 1), (1, 2, 0), (2, 1, 0) give [[1/1/0,
	 * 1/2/0], [2/1/0]]. Rows with equal lowest depth are all kept.
	 */
	private List<List<ClientOrderSegmentType>> getOrderAviaPositionSegments(
			String orderId, String orderPosId) {
		final List<List<ClientOrderSegmentType>> orderPosSegments = new ArrayList<List<ClientOrderSegmentType>>(); 
		List<ClientOrderSegmentType> segments = null;
		
		// The -1 start values make the first row open a new pair and a new leg list, so segments
		// is set before it is used, as long as no leg number is -1.
		int prevLegNumber = -1;
		int prevSegmentNumber = -1;
		int minBookingDepth = 0;
		DatabaseBase.CursorWrapper c = rawQuery(String.format(SELECT_CLIENT_ORDER_SEGMENTS, quote(orderId), quote(orderPosId)));
		while (c.moveToNext()) {
			final ClientOrderSegmentType orderSegment = getOrderSegmentFromCursor(c);
			
			if (orderSegment.legNumber != prevLegNumber || 
					orderSegment.segmentNumber != prevSegmentNumber) {
				// Because rows arrive sorted by ascending depth, the first row of a pair carries
				// the pair's lowest depth. Later rows of the pair with a greater depth are
				// skipped.
				minBookingDepth = orderSegment.bookingDepth;
			}
			else if (orderSegment.bookingDepth > minBookingDepth) {
				continue;
			}
			
			if( orderSegment.legNumber != prevLegNumber) {
				segments = new ArrayList<ClientOrderSegmentType>();
				orderPosSegments.add(segments);
			}
			
			segments.add(orderSegment);
			
			prevLegNumber = orderSegment.legNumber;
			prevSegmentNumber = orderSegment.segmentNumber;
		}
		c.close();
		
		// Every list holds at least one segment, because a list is created only when a row is
		// about to be added. Only the first segment gets a from-date string and a from city, and
		// only the last gets a to city.
		for (List<ClientOrderSegmentType> list : orderPosSegments) {
			list.get(0).setFromDateString();
			final String fromCode = list.get(0).fromCode;
			if (!TextUtils.isEmpty(fromCode)) {
				final Location fromLocation = mLocationsDatabaseModel.getLocation(fromCode);
				// getCity returns null when the code has no Location, so the from location can be
				// set to null.
				list.get(0).setFromLocation(getCity(fromLocation));
			}
			final String toCode = list.get(list.size() - 1).toCode;
			if (!TextUtils.isEmpty(toCode)) {
				final Location toLocation = mLocationsDatabaseModel.getLocation(toCode);
				list.get(list.size() - 1).setToLocation(getCity(toLocation));
			}
			
		}
		return orderPosSegments;
	}

	private String getCity(Location location) {
		return location == null ? null : location.getCityName();
	}

	/**
	 * String.valueOf turns null into the text null before escaping. sqlEscapeString wraps the
	 * value in single quotes and doubles inner ones, so O'Neil becomes 'O''Neil'.
	 */
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Builds the search key as the trimmed, upper-cased first name, a space and the trimmed,
	 * upper-cased last name; "anna " and " smith" become ANNA SMITH. Returns the distinct order
	 * ids whose stored passenger name matches it, ignoring case.
	 */
	public ArrayList<String> getOrderIdsByPassengerNames(String firstName, String lastName) {
		final ArrayList<String> list = new ArrayList<String>();
		// single quotes are doubled so the name stays a valid SQL literal
		final String query = String.format(SELECT_ORDER_IDS_BY_PASSENGERS,
				(firstName.toUpperCase().trim() + " " + lastName.toUpperCase().trim()).replace("'", "''"));
		DatabaseBase.CursorWrapper c = rawQuery(query);
		while (c.moveToNext()) {
			// Null order ids are left out, so the list can be shorter than the row count.
			if (c.getString(0) != null) {
				final String s = c.getString(0);
				list.add(s);
			}

		}
		c.close();
		return list;
	}

	//check Orders Passengers Count
	public int getOrdersPassengersCount() {
		// Counts cost rows by stepping through all of them, so a passenger listed on two orders or
		// two positions is counted twice.
		DatabaseBase.CursorWrapper c = rawQuery("select * from ClientOrderBookingCosts");
		int counter = 0;
		while (c.moveToNext()) {
			counter++;
		}
		c.close();
		return counter;

	}

	/**
	 * Returns each distinct stored passenger name with null names dropped, in the order the
	 * database returns them.
	 */
	public List<String> getPassengerFullNameFromBookingCost() {
		final List<String> filterList = new ArrayList<String>();
		DatabaseBase.CursorWrapper c = rawQuery(SELECT_PASSENGERS_FULL_NAME_NEW);
		while (c.moveToNext()) {
			final String fullName = c.getString(0);
			if (c.getString(0) != null)
				filterList.add(fullName);

		}
		c.close();
		return filterList;

	}

	/**
	 * Returns every cost row of one order, with the id escaped by quote(); an unknown id gives an
	 * empty list.
	 */
	private List<ClientOrderBookingCostType> getOrderBookingCosts(String orderId) {

		final List<ClientOrderBookingCostType> orderBookingCostTypes = new ArrayList<ClientOrderBookingCostType>();
		DatabaseBase.CursorWrapper c = query(TABLE_CLIENT_ORDER_BOOKING_COSTS, KEY_CLIENT_ORDER_ID + "=" + quote(orderId));
		while (c.moveToNext()) {
			final ClientOrderBookingCostType orderBookingCost = getOrderBookingCostFromCursor(c);
			orderBookingCostTypes.add(orderBookingCost);
		}
		c.close();
		return orderBookingCostTypes;

	}

	/**
	 * Same as the per-order reader, but filtered on PassengerId.
	 */
	public List<ClientOrderBookingCostType> getPassengerBookingCosts(String passengerId) {

		final List<ClientOrderBookingCostType> orderBookingCostTypes = new ArrayList<ClientOrderBookingCostType>();
		DatabaseBase.CursorWrapper c = query(TABLE_CLIENT_ORDER_BOOKING_COSTS, KEY_PASSENGER_ID + "=" + quote(passengerId));
		while (c.moveToNext()) {
			final ClientOrderBookingCostType orderBookingCost = getOrderBookingCostFromCursor(c);
			orderBookingCostTypes.add(orderBookingCost);
		}
		c.close();
		return orderBookingCostTypes;

	}

	/**
	 * Reads one ClientOrders row by column name. Price and Paid are stored in text columns and
	 * read back as doubles.
	 */
	private ClientOrderType getOrderPosFromCursor(DatabaseBase.CursorWrapper c) {
		final ClientOrderType orderType = new ClientOrderType();
		orderType.orderId = c.getString(KEY_CLIENT_ORDER_ID);
		orderType.orderPosId = c.getString(KEY_CLIENT_ORDER_POS_ID);
		orderType.orderNumber = c.getString(KEY_CLIENT_ORDER_NUMBER);
		orderType.orderPosType = c.getString(KEY_CLIENT_ORDER_TYPE);
		orderType.orderPosTypeDescription = c.getString(KEY_CLIENT_ORDER_TYPE_DESCRIPTION);
		orderType.orderPosTypeDescriptionEn = c.getString(KEY_CLIENT_ORDER_TYPE_DESCRIPTION_EN);
		orderType.bookingName = c.getString(KEY_BOOKING_NAME);
		orderType.createDate = c.getString(KEY_CREATE_DATE);
		orderType.price = c.getDouble(KEY_PRICE);
		orderType.paid = c.getDouble(KEY_PAID);
		orderType.stateSysName = c.getString(KEY_STATE_SYS_NAME);
		orderType.stateName = c.getString(KEY_STATE_NAME);
		orderType.stateNameEn = c.getString(KEY_STATE_NAME_EN);
		orderType.posStateSysName = c.getString(KEY_POS_STATE_SYS_NAME);
		orderType.posStateName = c.getString(KEY_POS_STATE_NAME);
		orderType.posStateNameEn = c.getString(KEY_POS_STATE_NAME_EN);
		orderType.bookingPassengerCount = c.getInt(KEY_BOOKING_PASSENGER_COUNT);
		orderType.bookingSystem = c.getString(KEY_BOOKING_SYSTEM);
		orderType.changeDate = c.getString(KEY_CHANGE_DATE);
		return orderType;
	}

	/**
	 * FlightDuration is a text column but is read with getInt, the same way the segment reader
	 * reads it everywhere in this class.
	 */
	private ClientOrderSegmentType getOrderSegmentFromCursor(DatabaseBase.CursorWrapper c) {
		final ClientOrderSegmentType orderSegmentType = new ClientOrderSegmentType();
		orderSegmentType.orderId = c.getString(KEY_CLIENT_ORDER_ID);
		orderSegmentType.orderPosId = c.getString(KEY_CLIENT_ORDER_POS_ID);
		orderSegmentType.segmentNumber = c.getInt(KEY_SEGMENT_NUMBER);
		orderSegmentType.legNumber = c.getInt(KEY_LEG_NUMBER);
		orderSegmentType.bookingDepth = c.getInt(KEY_BOOKING_DEPTH);
		orderSegmentType.segmentAviaId = c.getString(KEY_SEGMENT_AVIA_ID);
		orderSegmentType.flightDuration = c.getInt(KEY_FLIGHT_DURATION);
		orderSegmentType.flightNumber = c.getString(KEY_FLIGHT_NUMBER);
		orderSegmentType.flightClass = c.getString(KEY_FLIGHT_CLASS);
		orderSegmentType.fromCode = c.getString(KEY_FROM_CODE);
		orderSegmentType.fromTerminal = c.getString(KEY_FROM_TERMINAL);
		orderSegmentType.fromAirportName = c.getString(KEY_FROM_AIRPORT);
		orderSegmentType.toCode = c.getString(KEY_TO_CODE);
		orderSegmentType.toTerminal = c.getString(KEY_TO_TERMINAL);	
		orderSegmentType.toAirportName = c.getString(KEY_TO_AIRPORT);
		orderSegmentType.fromDate = c.getString(KEY_FROM_DATE);
		orderSegmentType.fromTime = c.getString(KEY_FROM_TIME);
		orderSegmentType.toDate = c.getString(KEY_TO_DATE);
		orderSegmentType.toTime = c.getString(KEY_TO_TIME);
		orderSegmentType.stopTime = c.getInt(KEY_STOP_TIME);
		orderSegmentType.airlineCode = c.getString(KEY_AIRLINE_CODE);
		orderSegmentType.airlineName = c.getString(KEY_AIRLINE_NAME);
		orderSegmentType.stateSysName = c.getString(KEY_STATE_SYS_NAME);
		orderSegmentType.changeDate = c.getString(KEY_CHANGE_DATE);
		return orderSegmentType;
	}

	/**
	 * Position and client ids are read as longs to match the INTEGER columns of this table.
	 */
	private ClientOrderBookingCostType getOrderBookingCostFromCursor(DatabaseBase.CursorWrapper c) {
		final ClientOrderBookingCostType costType = new ClientOrderBookingCostType();
		costType.orderId = c.getString(KEY_CLIENT_ORDER_ID);
		costType.orderPosId = c.getLong(KEY_CLIENT_ORDER_POS_ID);
		costType.clientId = c.getLong(KEY_CLIENT_ID);
		costType.passengerName = c.getString(KEY_PASSANGER_NAME);
		costType.ticketId = c.getString(KEY_TICKET_ID);
		costType.passengerId = c.getString(KEY_PASSENGER_ID);
		costType.lastName = c.getString(KEY_LAST_NAME);
		costType.firstName = c.getString(KEY_FIRST_NAME);
		costType.ticketNumber = c.getString(KEY_TICKET_NUMBER);
		costType.docType = c.getString(KEY_DOC_TYPE);
		costType.countryId = c.getString(KEY_COUNTRY_ID);
		costType.tozonGDSDocNumber = c.getString(KEY_TOZON_GDS_DOC_NUMBER);
		costType.tozonGDSDocExpiryDate = c.getString(KEY_TOZON_GDS_DOC_EXPIRY_DATE);
		costType.tariffAmount = c.getDouble(KEY_TARIFF_AMOUNT);
		costType.taxAndFeesAmount = c.getDouble(KEY_TAX_AND_FEES_AMOUNT);
		costType.marginAmount = c.getDouble(KEY_MARGIN_AMOUNT);
		costType.changeDate = c.getString(KEY_CHANGE_DATE);
		return costType;
	}

	/**
	 * Empties the three SQL tables and the railway segment and ticket entities inside one database
	 * transaction. Hotel and transfer entities are not touched here.
	 */
	void clear() {
		beginTransaction();
		clearTable(TABLE_CLIENT_ORDERS);
		clearTable(TABLE_CLIENT_ORDER_SEGMENTS);
		clearTable(TABLE_CLIENT_ORDER_BOOKING_COSTS);
		em().deleteAll(RailwaySegmentEntity.class);
		em().deleteAll(RailwayTicketEntity.class);
		endTransactionSuccessful();
	}

	/**
	 * Each order type has its own filter. Position rows are written only for avia, railway, hotel,
	 * insurance and transfer types, and any other type is dropped. Once one insert fails, success
	 * stays false and the short-circuit skips every later SQL insert. If the third position fails,
	 * no further positions, segments or cost rows are attempted.
	 */
	public void insertOrders(OrdersResponseType ordersType) {
		final TimeMark t = TimeMark.now();
		boolean success = true;
		beginTransaction();
		em().beginTransaction();

		for (ClientOrderType orderType : ordersType.clientOrders) {
			if (ClientOrderType.OrderPositionType.Avia == orderType.getOrderPosType() ||
                    ClientOrderType.OrderPositionType.Railway == orderType.getOrderPosType() ||
                    ClientOrderType.OrderPositionType.Hotel == orderType.getOrderPosType() ||
                    ClientOrderType.OrderPositionType.Insurance == orderType.getOrderPosType() ||
                    ClientOrderType.OrderPositionType.Transfer == orderType.getOrderPosType()) {
				if (!success || !insertOrder(orderType)) {
					success = false;
				}
			}
		}
		for (ClientOrderSegmentType orderSegmentType : ordersType.clientOrderSegments) {
			if (!success || !insertOrderSegment(orderSegmentType)) {
				success = false;
			}
		}
		for (ClientOrderBookingCostType orderBookingCostType : ordersType.clientOrderBookingCosts) {
			if (!success || !insertOrderBookingCost(orderBookingCostType)) {
				success = false;
			}
		}

        // These four lists are optional in the response and are skipped when null. Their entity
        // writes do not affect success.
        if (ordersType.clientOrderRailwaySegments != null) {
            for (ClientOrderRailwaySegmentType segmentType : ordersType.clientOrderRailwaySegments) {
                insertRailwaySegment(segmentType);
            }
        }

		if (ordersType.clientOrderHotelSegments != null) {
			for (ClientOrderHotelSegmentType segmentType : ordersType.clientOrderHotelSegments) {
				insertHotelSegment(segmentType);
			}
		}
		if (ordersType.clientOrderTransferSegments != null){
			for (ClientOrderTransferSegmentType segmentType : ordersType.clientOrderTransferSegments) {
				insertTransferSegment(segmentType);
			}
		}
		if (ordersType.clientOrderRailwayTickets != null){
			for (RailwayTicketEntity ticket : ordersType.clientOrderRailwayTickets) {
				em().create(ticket);
			}
		}

		// setTransactionSuccessful is called only when every SQL insert succeeded. em().commit()
		// runs after endTransaction in every case, so entity writes are committed regardless of
		// success.
		if (success) {
			setTransactionSuccessful();
		}
		endTransaction();
		em().commit();
		CommonUtils.logD(TAG, "insert orders request " + t.elapsedMillis());
	}

	/**
	 * Sets both state columns on every position row of the order, since the filter is the order id
	 * alone. Returns true unless update reports -1.
	 */
	public boolean updateOrder(ClientOrderType order) {
		final ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_STATE_SYS_NAME, order.stateSysName);
		contentValues.put(KEY_POS_STATE_SYS_NAME, order.posStateSysName);
		return update(TABLE_CLIENT_ORDERS, contentValues, KEY_CLIENT_ORDER_ID + "=" + quote(order.orderId)) != -1;
	}

	/**
	 * Writes one position row and logs its values. Returns false when insert reports -1, which
	 * makes insertOrders stop writing SQL rows.
	 */
	private boolean insertOrder(ClientOrderType clientOrderType) {
		final ContentValues values = new ContentValues();
		values.put(KEY_CLIENT_ORDER_ID, clientOrderType.orderId);
		values.put(KEY_CLIENT_ORDER_POS_ID, clientOrderType.orderPosId);
		values.put(KEY_CLIENT_ORDER_NUMBER, clientOrderType.orderNumber);
		values.put(KEY_CLIENT_ORDER_TYPE, clientOrderType.orderPosType);
		values.put(KEY_CLIENT_ORDER_TYPE_DESCRIPTION, clientOrderType.orderPosTypeDescription);
		values.put(KEY_CLIENT_ORDER_TYPE_DESCRIPTION_EN, clientOrderType.orderPosTypeDescriptionEn);
		values.put(KEY_BOOKING_NAME, clientOrderType.bookingName);
		values.put(KEY_CREATE_DATE, clientOrderType.createDate);
		values.put(KEY_PRICE, clientOrderType.price);
		values.put(KEY_PAID, clientOrderType.paid);
		values.put(KEY_STATE_SYS_NAME, clientOrderType.stateSysName);
		values.put(KEY_STATE_NAME, clientOrderType.stateName);
		values.put(KEY_STATE_NAME_EN, clientOrderType.stateNameEn);
		values.put(KEY_POS_STATE_SYS_NAME, clientOrderType.posStateSysName);
		values.put(KEY_POS_STATE_NAME, clientOrderType.posStateName);
		values.put(KEY_POS_STATE_NAME_EN, clientOrderType.posStateNameEn);
		values.put(KEY_BOOKING_PASSENGER_COUNT, clientOrderType.bookingPassengerCount);
		values.put(KEY_BOOKING_SYSTEM, clientOrderType.bookingSystem);
		values.put(KEY_CHANGE_DATE, clientOrderType.changeDate);
		CommonUtils.logD(TAG, values.toString());
		return insert(TABLE_CLIENT_ORDERS, values) != -1;
	}

	/**
	 * Writes one flight segment row; the same leg and segment may be stored several times with
	 * different booking depths.
	 */
	private boolean insertOrderSegment(ClientOrderSegmentType orderSegmentType) {
		final ContentValues values = new ContentValues();
		values.put(KEY_CLIENT_ORDER_ID, orderSegmentType.orderId);
		values.put(KEY_CLIENT_ORDER_POS_ID, orderSegmentType.orderPosId);
		values.put(KEY_SEGMENT_NUMBER, orderSegmentType.segmentNumber);
		values.put(KEY_LEG_NUMBER, orderSegmentType.legNumber);
		values.put(KEY_BOOKING_DEPTH, orderSegmentType.bookingDepth);
		values.put(KEY_SEGMENT_AVIA_ID, orderSegmentType.segmentAviaId);
		values.put(KEY_FLIGHT_DURATION, orderSegmentType.flightDuration);
		values.put(KEY_FLIGHT_NUMBER, orderSegmentType.flightNumber);
		values.put(KEY_FLIGHT_CLASS, orderSegmentType.flightClass);
		values.put(KEY_FROM_CODE, orderSegmentType.fromCode);
		values.put(KEY_TO_CODE, orderSegmentType.toCode);
		values.put(KEY_FROM_TERMINAL, orderSegmentType.fromTerminal);
		values.put(KEY_FROM_AIRPORT, orderSegmentType.fromAirportName);
		values.put(KEY_TO_TERMINAL, orderSegmentType.toTerminal);
		values.put(KEY_TO_AIRPORT, orderSegmentType.toAirportName);
		values.put(KEY_FROM_DATE, orderSegmentType.fromDate);
		values.put(KEY_FROM_TIME, orderSegmentType.fromTime);
		values.put(KEY_TO_DATE, orderSegmentType.toDate);
		values.put(KEY_TO_TIME, orderSegmentType.toTime);
		values.put(KEY_STOP_TIME, orderSegmentType.stopTime);
		values.put(KEY_AIRLINE_CODE, orderSegmentType.airlineCode);
		values.put(KEY_AIRLINE_NAME, orderSegmentType.airlineName);
		values.put(KEY_STATE_SYS_NAME, orderSegmentType.stateSysName);
		values.put(KEY_CHANGE_DATE, orderSegmentType.changeDate);
		return insert(TABLE_CLIENT_ORDER_SEGMENTS, values) != -1;
	}

    /**
     * Copies every field of the response segment into a new entity and hands it to the entity
     * manager inside the transaction opened by insertOrders.
     */
    private void insertRailwaySegment(ClientOrderRailwaySegmentType segmentType) {
        RailwaySegmentEntity en = new RailwaySegmentEntity();
        en.bookingDepth = segmentType.bookingDepth;
		en.carriageNumber = segmentType.carriageNumber;
        en.carriageType = segmentType.carriageType;
        en.checkIn = segmentType.checkIn;
        en.clientId = segmentType.clientId;
        en.duration = segmentType.duration;
        en.endCountryId = segmentType.endCountryId;
        en.endDate = segmentType.endDate;
        en.endStationCode = segmentType.endStationCode;
        en.endStationName = segmentType.endStationName;
        en.endTime = segmentType.endTime;
        en.orderId = segmentType.orderId;
        en.orderPosId = segmentType.orderPosId;
        en.railwaySegmentId = segmentType.railwaySegmentId;
		en.separateCompartment = segmentType.separateCompartment;
        en.serviceType = segmentType.serviceType;
        en.startCountryId = segmentType.startCountryId;
        en.startDate = segmentType.startDate;
        en.startStationCode = segmentType.startStationCode;
        en.startStationName = segmentType.startStationName;
        en.startTime = segmentType.startTime;
        en.stateSysName = segmentType.stateSysName;
        en.trainCategory = segmentType.trainCategory;
        en.trainEndStationName = segmentType.trainEndStationName;
        en.trainNumber = segmentType.trainNumber;
        en.trainStartDate = segmentType.trainStartDate;
        en.trainStartStationName = segmentType.trainStartStationName;
        en.trainStartTime = segmentType.trainStartTime;
        em().create(en);
    }
	/**
	 * Copies the hotel segment into an entity; the order id comes from clientOrderID. The position
	 * id is written to both orderPosId and hotelSegmentId.
	 */
	private void insertHotelSegment(ClientOrderHotelSegmentType segmentType) {
		HotelSegmentEntity en = new HotelSegmentEntity();
		en.orderId = segmentType.clientOrderID;
		en.orderPosId = segmentType.orderPosId;
		en.clientId = segmentType.clientID;
		en.hotelSegmentId = segmentType.orderPosId;
		en.hotelID = segmentType.hotelID;
		en.cityID = segmentType.cityID;
		en.starRating = segmentType.starRating;
		en.cityName = segmentType.cityName;
		en.hotelName = segmentType.hotelName;
		en.breakFastTypeRu = segmentType.breakFastTypeRu;
		en.breakFastTypeEn = segmentType.breakFastTypeEn;
		en.mealTypeRu = segmentType.mealTypeRu;
		en.mealTypeEn = segmentType.mealTypeEn;
		en.bookingDepth = segmentType.bookingDepth;
		en.cancelConditions = segmentType.cancelConditions;
		en.dateIn = segmentType.dateIn;
		en.dateOut = segmentType.dateOut;
		en.descript = segmentType.descript;
		en.roomType = segmentType.roomType;
		em().create(en);
	}
	/**
	 * Stores only the ids and the start and end point names of a transfer segment.
	 */
	private void insertTransferSegment(ClientOrderTransferSegmentType segmentType){
		TransferSegmentEntity en = new TransferSegmentEntity();
		en.orderId = segmentType.clientOrderID;
		en.orderPosId = segmentType.orderPosId;
		en.clientId = segmentType.clientID;
		en.transferSegmentId = segmentType.segmentTransferID;
		en.pointEndName = segmentType.pointEndName;
		en.pointStartName = segmentType.pointStartName;
		em().create(en);

	}
	/**
	 * Writes one cost row, including the full passenger name used by the name lookups. Returns
	 * false when insert reports -1.
	 */
	private boolean insertOrderBookingCost(ClientOrderBookingCostType orderBookingCostType) {
		final ContentValues values = new ContentValues();
		values.put(KEY_CLIENT_ORDER_ID, orderBookingCostType.orderId);
		values.put(KEY_TICKET_ID, orderBookingCostType.ticketId);
		values.put(KEY_PASSENGER_ID, orderBookingCostType.passengerId);
		values.put(KEY_LAST_NAME, orderBookingCostType.lastName);
		values.put(KEY_FIRST_NAME, orderBookingCostType.firstName);
		values.put(KEY_TICKET_NUMBER, orderBookingCostType.ticketNumber);
		values.put(KEY_DOC_TYPE, orderBookingCostType.docType);
		values.put(KEY_COUNTRY_ID, orderBookingCostType.countryId);
		values.put(KEY_TOZON_GDS_DOC_NUMBER, orderBookingCostType.tozonGDSDocNumber);
		values.put(KEY_TOZON_GDS_DOC_EXPIRY_DATE, orderBookingCostType.tozonGDSDocExpiryDate);
		values.put(KEY_TARIFF_AMOUNT, orderBookingCostType.tariffAmount);
		values.put(KEY_TAX_AND_FEES_AMOUNT, orderBookingCostType.taxAndFeesAmount);
		values.put(KEY_MARGIN_AMOUNT, orderBookingCostType.marginAmount);
		values.put(KEY_CLIENT_ORDER_POS_ID, orderBookingCostType.orderPosId);
		values.put(KEY_PASSANGER_NAME, orderBookingCostType.passengerName);
		values.put(KEY_CLIENT_ID, orderBookingCostType.clientId);
		values.put(KEY_CHANGE_DATE, orderBookingCostType.changeDate);
		return insert(TABLE_CLIENT_ORDER_BOOKING_COSTS, values) != -1;
	}
}
