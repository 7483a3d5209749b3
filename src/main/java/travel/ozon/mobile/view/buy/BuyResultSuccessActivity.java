/*
 * Shows the purchase success screen, using either an order stored in preferences or the booking
 * still in progress. onCreate works out the order id, destination city and hotel
 * check-in/check-out dates from that source. It then fills the order info text, inserts optional
 * save-card and add-to-calendar rows, sends analytics and loads a hotel cross-sale page into a
 * WebView. The click handlers toggle card saving and calendar events, and open a hotel search
 * whose room query is built by getRoomsUrl. Calendar inserts and deletes run in AsyncTasks that
 * share the eventsDatas and eventNums lists, and finishing the screen confirms a chosen card save
 * and opens MainActivity.
 */
package travel.ozon.mobile.view.buy;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import travel.ozon.mobile.App;
import travel.ozon.mobile.Environment;
import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.model.buy.BookingHolder;
import travel.ozon.mobile.model.buy.OrderProcessor;
import travel.ozon.mobile.model.buy.OrdersUpdateManager;
import travel.ozon.mobile.model.buy.dto.AviaOrderPosition;
import travel.ozon.mobile.model.buy.dto.ClientOrderSegmentType;
import travel.ozon.mobile.model.buy.dto.ClientOrderType;
import travel.ozon.mobile.model.buy.dto.Order;
import travel.ozon.mobile.model.buy.dto.OrdersResponseType;
import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.buy.dto.PaymentOptionsType;
import travel.ozon.mobile.model.buy.dto.RailwaySegmentEntity;
import travel.ozon.mobile.model.common.Location;
import travel.ozon.mobile.model.common.background_requests.BackgroundRequestsModel;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.model.fares.dto.CheckAvailabilityType;
import travel.ozon.mobile.model.fares.dto.Flight;
import travel.ozon.mobile.model.fares.dto.Leg;
import travel.ozon.mobile.model.fares.dto.Price;
import travel.ozon.mobile.model.railway.train_dto.RailwayAvailabilityType;
import travel.ozon.mobile.model.railway.train_dto.Route;
import travel.ozon.mobile.model.sync.dto.RailwayStation;
import travel.ozon.mobile.utils.CalendarData;
import travel.ozon.mobile.utils.CalendarHelper;
import travel.ozon.mobile.utils.CommonConstants;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.DefaultWebClient;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.view.common.BaseActivity;
import travel.ozon.mobile.view.start.MainActivity;

/**
 * Acts as the click listener for the save-card, other-hotels and add-to-calendar rows, dispatching
 * by view id in onClick.
 */
public class BuyResultSuccessActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Boolean intent extra read in onCreate; when true, the bonus message comes from the payment
     * options and the save-card row is never offered.
     */
    public static final String PURCHASED_WITH_ACCOUNT_CODE = "purchased_with_account";

    private static final int FIRST_POSITION = 0;

    /**
     * Hotel check-in date: arrival of the last outbound segment or leg, or the train arrival.
     */
    private Calendar mStartCalendar;
    /**
     * Hotel check-out date: departure of the return trip when it starts where the outbound trip
     * ends, otherwise one day after mStartCalendar.
     */
    private Calendar mEndCalendar;

    private String mOrderId;
    private String mHotelCityId;

    /**
     * True when the payment did not use an existing card; onPause needs it together with the
     * checkbox before approving the save.
     */
    private boolean mIsNewCard;

    /**
     * Non-null when the screen shows an order stored in preferences; null means the current
     * booking flow, and most branches below pick their data source by this.
     */
    private Order mBookingFromOrdersOrder;
    /**
     * Last avia position awaiting payment in that order; null together with a non-null order marks
     * an order without avia positions.
     */
    private AviaOrderPosition mBookingFromOrdersAviaOrderPosition;

    private ViewGroup mViewItems;
    private View mViewAddToCalendar;
    private View mViewAddToCalendarWithDivider;
    private View mViewSaveCard;
    private View mViewSaveCardWithDivider;
    private View mViewOrderInfo;
    private View mViewInfoDivider;
    private View mViewHotels;
    private View mViewWebHotels;
    private View mHotelsProgress;
    private WebView mWebHotels;
    private View mViewOtherHotels;
    private View mWebViewBottomDivider;

    private CheckBox mCheckSaveCard;
    private CheckBox mCheckAddToCalendar;

    private TextView mTextOrderInfo;

    private OrderProcessor mOrderProcessor;
    private BackgroundRequestsModel mBackgroundRequestsModel;
    private RatingView mViewRating;

    private CalendarHelper calendarHelper;
    /**
     * Ids returned by the calendar helper for inserted events, used by DeleteCalendarEventTask; a
     * failed insert adds no id, so this list need not line up with eventsDatas.
     */
    private LinkedList<Long> eventNums = new LinkedList<>();
    /**
     * One entry per flight with legs, plus one for the train route, filled by
     * checkEventVisibilityAddLists before the calendar row is added.
     */
    private LinkedList<CalendarData> eventsDatas = new LinkedList<>();
    /**
     * Selected flights and the train route are set only on the current-booking path; on the
     * stored-order path they stay null, so that path produces no calendar events.
     */
    private List<Flight> flights;
    private Route railwayRoute;
    /**
     * Passenger validator of the current booking, used for prices in analytics and for child ages
     * in the hotel link; it is fetched again in onResume and onClick while still null.
     */
    private IPassengersValidator validator;
    private RailwaySegmentEntity railwaySegment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithToolbar(R.layout.buy_result_success);

        // The success screen has no up navigation; the continue menu item is the way out through
        // finish.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        mViewItems = (ViewGroup) findViewById(R.id.view_items);

        mViewOrderInfo = mViewItems.findViewById(R.id.view_order_info);
        mTextOrderInfo = (TextView) mViewOrderInfo.findViewById(R.id.text_order_info);

        mViewInfoDivider = mViewItems.findViewById(R.id.view_info_divider);

        mViewRating = (RatingView) mViewItems.findViewById(R.id.view_rating);

        mViewHotels = mViewItems.findViewById(R.id.view_hotels);
        mViewWebHotels = mViewHotels.findViewById(R.id.view_web_hotels);
        mHotelsProgress = mViewWebHotels.findViewById(R.id.progress);
        mWebHotels = (WebView) mViewWebHotels.findViewById(R.id.web_hotels);
        mWebViewBottomDivider = mViewItems.findViewById(R.id.buy_result_success_bottom_webview_divider);

        mViewOtherHotels = mViewHotels.findViewById(R.id.view_other_hotels);

        calendarHelper = new CalendarHelper(this);

        mOrderProcessor = getModel().orderProcessor;
        mBackgroundRequestsModel = getModel().backgroundRequestsModel;

        // Passes 300000 ms (5 * 60 * 1000, five minutes) as the time value for the orders update
        // alarm, with no extra argument.
        OrdersUpdateManager.getInstance().setUpdateAlarm(this, 5 * 60 * 1000, null);

        // A stored order is kept as JSON in preferences; when present, it takes priority over the
        // in-progress booking for every value derived below.
        String orderString = Preferences.INSTANCE.bookingFromOrdersOrder.get();
        mBookingFromOrdersOrder = orderString == null ? null : App.getGson().fromJson(orderString, Order.class);

        String cityCode = null;
        Calendar checkOutDate = null;
        Calendar flightDate = null;

        if (mBookingFromOrdersOrder != null) {
            mBookingFromOrdersAviaOrderPosition = mBookingFromOrdersOrder.getLastExpectsPaymentAviaOrderPosition();
            if (mBookingFromOrdersAviaOrderPosition != null) {
                mOrderId = mBookingFromOrdersOrder.getOrderId();

                // segments is a list of directions, each a list of segments; the last segment of
                // the first direction gives the destination city and the arrival time.
                ClientOrderSegmentType lastSegmentType = mBookingFromOrdersAviaOrderPosition.segments.get(FIRST_POSITION).get(mBookingFromOrdersAviaOrderPosition.segments.get(FIRST_POSITION).size() - 1);
                cityCode = lastSegmentType.toCode;
                mStartCalendar = lastSegmentType.getToCalendar();
                checkOutDate = TimeUtils.cloneCalendar(mStartCalendar);
                // Example: an outbound trip arriving on day 10 with a return leaving the same code
                // on day 15 gives check-out on day 15; a one-way trip arriving on day 10 gives day
                // 11. A return departing from a different code also falls back to one night.
                if ((mBookingFromOrdersAviaOrderPosition.segments.size() > 1) &&
                        (mBookingFromOrdersAviaOrderPosition.segments.get(1).get(0).fromCode.equals(lastSegmentType.toCode))) {
                    mEndCalendar = mBookingFromOrdersAviaOrderPosition.segments.get(1).get(0).getFromCalendar();
                } else {
                    checkOutDate.add(Calendar.DAY_OF_MONTH, 1);
                    mEndCalendar = TimeUtils.cloneCalendar(checkOutDate);
                }
                // Departure of the very first segment, in the default time zone, feeds the rating
                // view.
                flightDate = mBookingFromOrdersAviaOrderPosition.segments.get(FIRST_POSITION).get(FIRST_POSITION).getFromCalendarDefaultTimeZone();
            } else {
                // Without an avia position, the order's railway segment supplies the order id,
                // destination station and arrival; check-out is always one day later and
                // flightDate stays null.
                railwaySegment = mBookingFromOrdersOrder.getRailwaySegment();
                if (railwaySegment != null) {
                    mOrderId = String.valueOf(railwaySegment.orderId);
                    cityCode = railwaySegment.endStationCode;
                    mStartCalendar = TimeUtils.stringToCalendar(railwaySegment.endDate, TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS, false);
                    checkOutDate = TimeUtils.cloneCalendar(mStartCalendar);
                    checkOutDate.add(Calendar.DAY_OF_MONTH, 1);
                    mEndCalendar = TimeUtils.cloneCalendar(checkOutDate);
                }
            }
        } else {
            // Current booking flow: the order id comes from the order processor, and the
            // destination comes from the availability check and the selected flights.
            mOrderId = mOrderProcessor.getBookingOrderId();

            validator = App.getInstance().model.bookingHolder.getCurrentValidator();
            flights = getModel().fares.getSelectedFlights();

            BookingHolder.CheckAvailability checkAvailability = App.getInstance().model.bookingHolder.getCheckAvailability();
            // For a train booking, the request's destination code and the route arrival set the
            // hotel dates; if flights were also selected, the block below overwrites them.
            if (checkAvailability != null && checkAvailability instanceof RailwayAvailabilityType) {
                railwayRoute = ((RailwayAvailabilityType) checkAvailability).getRoute();
                cityCode = ((RailwayAvailabilityType) checkAvailability).getData().getRequest().getTo();
                mStartCalendar = railwayRoute.getToCalendar();
                checkOutDate = TimeUtils.cloneCalendar(mStartCalendar);
                checkOutDate.add(Calendar.DAY_OF_MONTH, 1);
                mEndCalendar = TimeUtils.cloneCalendar(checkOutDate);
            }

            // Guards against empty flights or legs, so a train-only booking keeps the railway
            // values set above.
            if (flights != null && flights.size() > 0 && flights.get(0).legs != null && flights.get(0).legs.size() > 0) {
                Leg lastLeg = flights.get(FIRST_POSITION).legs.get(flights.get(FIRST_POSITION).legs.size() - 1);

                cityCode = lastLeg.to.code;
                mStartCalendar = lastLeg.getToCalendar();
                checkOutDate = TimeUtils.cloneCalendar(mStartCalendar);
                if ((flights.size() > 1) &&
                        (flights.get(1).legs.get(0).from.code.equals(lastLeg.to.code))) {
                    mEndCalendar = flights.get(1).legs.get(0).getFromCalendar();
                } else {
                    checkOutDate.add(Calendar.DAY_OF_MONTH, 1);
                    mEndCalendar = TimeUtils.cloneCalendar(checkOutDate);
                }
                flightDate = flights.get(0).legs.get(FIRST_POSITION).getFromCalendarDefaultTimeZone();
            }
        }

        // flightDate is null for train orders; the second argument is true only on first creation,
        // not after recreation. The info divider hides while the rating view is visible.
        mViewRating.init(flightDate, savedInstanceState == null, new RatingView.Listener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                mViewInfoDivider.setVisibility(visible ? View.GONE : View.VISIBLE);
            }
        });

        // Resolves the hotel city id: an airport maps to its city's id, any other location gives
        // its own id, and a code that is not a known location is tried as a railway station. A
        // null result hides the other-hotels row.
        if (cityCode != null) {
            Location location = getModel().locationsDatabaseModel.getLocation(cityCode);
            String cityId = null;
            if (location == null) {
                RailwayStation railwayStation = getModel().locationsDatabaseModel.getStationByCode(cityCode);
                if (railwayStation != null) {
                    cityId = String.valueOf(railwayStation.cityId);
                }
            }
            if (location != null) {
                cityId = location.isAirport() ? (location.getCity() == null ? null : location.getCity().getId()) : location.getId();
            }
            mHotelCityId = cityId;
        }

        String profileConfirmEmail = getModel().profile.getProfileEmail();
        // The buy-screen email applies only to the current booking, never to a stored order.
        String oldBuyScreenEmail = mBookingFromOrdersOrder == null ? getModel().profile.getBuyEmail() : null;
        // Both empty gives an empty string; two different non-empty addresses give the profile
        // email, a copy phrase and the buy email; otherwise the non-empty one, with the profile
        // email chosen when both are equal.
        String email = CommonUtils.isStringEmpty(profileConfirmEmail) && CommonUtils.isStringEmpty(oldBuyScreenEmail) ? ""
                : !CommonUtils.isStringEmpty(profileConfirmEmail) && !CommonUtils.isStringEmpty(oldBuyScreenEmail) && !profileConfirmEmail.equals(oldBuyScreenEmail) ?
                profileConfirmEmail + " " + getString(R.string.buy_result_info_email_copy) + " " + oldBuyScreenEmail :
                CommonUtils.isStringEmpty(profileConfirmEmail) ? oldBuyScreenEmail : profileConfirmEmail;
        mViewOtherHotels.setVisibility(mHotelCityId == null ? View.GONE : View.VISIBLE);

        boolean purchasedWithAccount = getIntent().getBooleanExtra(PURCHASED_WITH_ACCOUNT_CODE, false);
        PaymentOptionsType paymentOptions = mOrderProcessor.getPaymentOptions();
        // Juridic clients get no bonus text; account purchases take the payment options message,
        // and other purchases take the gateway order message.
        String bonusMessage = paymentOptions.isClientJuridic() ? null : purchasedWithAccount ? mOrderProcessor.getPaymentOptions().bonusMessage : mOrderProcessor.getGatewayOrderBonusMessage();
        // Only a bonus gives the bonus alone, only an email gives the formatted email line, and
        // both give the email line, a newline and the bonus. An empty result hides the info block
        // and its divider.
        String orderInfo = CommonUtils.isStringEmpty(email) && CommonUtils.isStringEmpty(bonusMessage) ? "" :
                (CommonUtils.isStringEmpty(email) ? bonusMessage :
                        ((CommonUtils.isStringEmpty(bonusMessage) ?
                                String.format(getString(R.string.buy_result_info_email), email) :
                                String.format(getString(R.string.buy_result_info_email), email) + "\n" + bonusMessage)));
        if (CommonUtils.isStringEmpty(orderInfo)) {
            mViewOrderInfo.setVisibility(View.GONE);
            mViewInfoDivider.setVisibility(View.GONE);
        } else {
            mTextOrderInfo.setText(orderInfo);
        }

        mIsNewCard = !mOrderProcessor.getIsBuyFromExistingCardPreference();
        // Card saving is offered only for a new card that was not paid by account and not for a
        // juridic client; later code checks for a non-null mCheckSaveCard to know whether this row
        // exists.
        if (mIsNewCard && !purchasedWithAccount && !paymentOptions.isClientJuridic()) {
            mViewSaveCardWithDivider = LayoutInflater.from(this).inflate(R.layout.buy_result_success_save_card, mViewItems, false);
            mViewSaveCard = mViewSaveCardWithDivider.findViewById(R.id.view_save_card);
            mCheckSaveCard = (CheckBox) mViewSaveCard.findViewById(R.id.check_save_card);
            // The row goes right after the hotels view when departure is less than five hours
            // away, otherwise right after the rating view.
            int indexOfAddAfter = mViewItems.indexOfChild(mViewRating.isLessThan5HoursBeforeDeparture() ? mViewHotels : mViewRating) + 1;
            mViewItems.addView(mViewSaveCardWithDivider, indexOfAddAfter);
            mViewSaveCard.setOnClickListener(this);
        }
        // checkEventVisibilityAddLists also fills eventsDatas, which the calendar tasks read
        // later.
        if(checkEventVisibilityAddLists()) {
            mViewAddToCalendarWithDivider = LayoutInflater.from(this).inflate(R.layout.buy_result_success_add_calendar, mViewItems, false);
            mViewAddToCalendar = mViewAddToCalendarWithDivider.findViewById(R.id.view_add_to_calendar);
            mCheckAddToCalendar = (CheckBox) mViewAddToCalendar.findViewById(R.id.check_add_to_calendar);
            // Same condition as the save-card row: when that row exists, the calendar row follows
            // it; otherwise it goes two positions after the info divider.
            if (mIsNewCard && !purchasedWithAccount && !paymentOptions.isClientJuridic()) {
                mViewItems.addView(mViewAddToCalendarWithDivider, mViewItems.indexOfChild(mViewSaveCardWithDivider) + 1);
            } else {
                mViewItems.addView(mViewAddToCalendarWithDivider, mViewItems.indexOfChild(mViewInfoDivider) + 2);
            }
            mViewAddToCalendar.setOnClickListener(this);
        }
        if((mCheckAddToCalendar != null)&&(mBookingFromOrdersOrder != null)&&!mBookingFromOrdersOrder.hotelPositions.isEmpty()){
            mCheckAddToCalendar.setVisibility(View.GONE);
        }

        // Runs only on first creation and skips stored orders without an avia position, because
        // the route and class below are read from that position.
        if (!isOrderWithoutAviaPositions() && savedInstanceState == null) {
            String travelRouteForAnalytics = mBookingFromOrdersOrder == null ? getApp().getAnalytics().getAnalyticDataHelper().getTravelRoute() :
                    mBookingFromOrdersAviaOrderPosition.getTravelRouteForAnalytics();
            String flightClassForAnalytics = mBookingFromOrdersOrder == null ? getApp().getAnalytics().getAnalyticDataHelper().getFlightClass() :
                    mBookingFromOrdersAviaOrderPosition.getFlightClassForAnalytics();

            List<Price> prices = new ArrayList<>();
            // Prices come from the avia availability terms on the current booking path; a stored
            // order instead yields one Price holding the order total and, when known, its
            // passenger count.
            BookingHolder.CheckAvailability checkAvailability = validator != null ? validator.getCheckAvailability() : null;

            if ((mBookingFromOrdersOrder == null) &&(checkAvailability != null)) {
                if (checkAvailability instanceof CheckAvailabilityType) {
                    prices = ((CheckAvailabilityType) checkAvailability).terms.prices;
                }
            }else
            if (mBookingFromOrdersOrder != null){
                Price price = new Price();
                price.basePrice = mBookingFromOrdersOrder.getPrice();
                if ((mBookingFromOrdersAviaOrderPosition != null)&&(mBookingFromOrdersAviaOrderPosition.orderPos != null)){
                    price.count = mBookingFromOrdersAviaOrderPosition.orderPos.bookingPassengerCount;
                }
                prices.add(price);
            }

            // The event is sent only when the validator's availability is an avia
            // CheckAvailabilityType, which needs a validator from the current booking.
            if ((checkAvailability != null) && (checkAvailability instanceof CheckAvailabilityType)) {
                getApp().getAnalytics().onEvent(IAnalytics.EventType.OpenBuyResultSuccessScreen,
                        getApp().getAnalytics().getGAAnalytics().getOpenBuyResultSuccessScreenEventMap(mOrderId, prices, travelRouteForAnalytics, flightClassForAnalytics));
            }
        }

        mViewOtherHotels.setOnClickListener(this);
        CommonUtils.prepareWebView(mWebHotels, false, new ViewClient());
        // Host option 1 selects the beta host, 0 the stage host and any other value the www host;
        // the page is requested for this order id.
        String postfix = "www";
        if (Environment.getHostOption() == 1) {
            postfix = "beta";
        } else if (Environment.getHostOption() == 0) {
            postfix = "stage";
        }
        String url = "https://" + postfix + ".travel-app.example/partnertools/mobile/hotels-cross-sale/page.html?OrderId=" + mOrderId;
        mWebHotels.loadUrl(url);

        // Railway bookings are marked as performed locally as soon as the screen opens.
        if (App.getInstance().model.bookingHolder.isRailwayBooking()) {
            saveSuccessStatusToCard();
        }
    }

    /**
     * Marks the first client order as performed, setting both the order state and the railway
     * position state. A temporary orders response in the booking holder is edited and saved back;
     * otherwise the first buying position of the stored order is edited and written to the
     * database asynchronously. Only index 0 is changed.
     */
    public void saveSuccessStatusToCard(){
        OrdersResponseType ordersResponseType = App.getInstance().model.bookingHolder.getTempOrdersResponceType();
        if(ordersResponseType != null && ordersResponseType.clientOrders != null){
            ClientOrderType clientOrderType = ordersResponseType.clientOrders.get(0);
            if(clientOrderType != null){
                clientOrderType.stateSysName = "ClientOrderPerformed";
                clientOrderType.posStateSysName = "ClientOrderPositionRailwayPerformed";
            }
            App.getInstance().model.bookingHolder.saveTempOrdersResponceType();
        } else  if(mBookingFromOrdersOrder != null &&
                mBookingFromOrdersOrder.allBuyingPositions != null) {
            ClientOrderType clientOrderType = mBookingFromOrdersOrder.allBuyingPositions.get(0).orderPos;
            if(clientOrderType != null) {
                clientOrderType.stateSysName = "ClientOrderPerformed";
                clientOrderType.posStateSysName = "ClientOrderPositionRailwayPerformed";
                App.getInstance().model.orders.updateOrderIntoDatabaseAsync(clientOrderType);
            }
        }
    }

    /**
     * True for a stored order with no avia position awaiting payment, such as a railway order;
     * always false on the current booking path.
     */
    private boolean isOrderWithoutAviaPositions() {
        return mBookingFromOrdersOrder != null && mBookingFromOrdersAviaOrderPosition == null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id also serves as the menu item id, which onOptionsItemSelected
        // matches.
        MenuItem item = menu.add(Menu.NONE, R.string.common_continue, Menu.NONE, R.string.common_continue)
                .setIcon(R.drawable.ic_action_forward);

        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.string.common_continue:
                // finish makes onPause take its finishing branch, which opens MainActivity.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When onCreate got no validator for the current booking, each resume tries again, so the
        // hotel link can later compute child ages.
        if (validator == null && mBookingFromOrdersOrder == null) {
            validator = App.getInstance().model.bookingHolder.getCurrentValidator();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs only when the activity is really leaving, not on a temporary pause. A still-checked
        // save-card box turns the pending request into an approved one for this order id.
        if (isFinishing()) {
            mViewRating.onFinishing();
            if (mCheckSaveCard != null && mIsNewCard && mCheckSaveCard.isChecked()) {
                mBackgroundRequestsModel.pushApproveSaveCardRequest(mOrderId);
            }

            startActivityOneInstance(new Intent(this, MainActivity.class));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_save_card:
                // Checking queues a not-yet-approved save request and unchecking removes it;
                // approval happens in onPause only if the screen finishes with the box still
                // checked.
                mCheckSaveCard.setChecked(mCheckSaveCard.isChecked() ? false : true);
                getApp().getAnalytics().onEvent(IAnalytics.EventType.CardSaveChanged, getApp().getAnalytics().getGAAnalytics().getSaveCardChangedEventMap(mCheckSaveCard.isChecked()));
                if (mCheckSaveCard.isChecked()) {
                    mBackgroundRequestsModel.pushNotApprovedSaveCardRequest(mOrderId);
                } else {
                    mBackgroundRequestsModel.pushRemoveNotApprovedSaveCardRequest(mOrderId);
                }
                break;
            case R.id.view_other_hotels:
                // The path is the city id, then "in" plus the check-in date and "out" plus the
                // check-out date, each as year-month-day digits; the room query is appended after
                // the question mark.
                String mHotelBookingUrl = "https://www.travel-app.example/hotel/search/" + mHotelCityId + "/in" +
                        TimeUtils.calendarToStringWithoutTimeZone(mStartCalendar, TimeUtils.DATE_FORMAT_YYYYMMDD) +
                        "out" +
                        TimeUtils.calendarToStringWithoutTimeZone(mEndCalendar, TimeUtils.DATE_FORMAT_YYYYMMDD) +
                        "/?";

                int adultPassengers = 0;
                List<Integer> childrenSeats = new ArrayList<Integer>();

                // For the current booking, the adult count comes from preferences, and each child
                // or infant adds its age in whole years at the last booking date. If the validator
                // was null, it is fetched again and the date falls back to the last leg arrival
                // minus a day; ages are listed only if a validator is then available.
                if (mBookingFromOrdersOrder == null) {
                    Calendar lastBookingDate;
                    if (validator != null) {
                        lastBookingDate = validator.getLastBookingDate();
                    } else {
                        validator = App.getInstance().model.bookingHolder.getCurrentValidator();
                        lastBookingDate = getModel().fares.getSelectedFlightsLastLegToDateMinusDay();
                    }

                    adultPassengers = Preferences.INSTANCE.adultCount.get();
                    if (validator != null) {
                        for (Passenger passenger : getModel().passengers.getSelectedPassengers()) {
                            Passenger.AgeType ageType = validator.getAgeType(passenger);
                            if (ageType == Passenger.AgeType.Child || ageType == Passenger.AgeType.Infant) {
                                childrenSeats.add(TimeUtils.getYearsBetweenDates(passenger.birthDate.getCalendar(), lastBookingDate));
                            }
                        }
                    } else {
                        Log.e(BaseActivity.class.getSimpleName(), "validator is null, can't get child age's to pass in hotel booking url");
                    }
                } else if (mBookingFromOrdersAviaOrderPosition != null) {
                    adultPassengers = mBookingFromOrdersAviaOrderPosition.orderPos.bookingPassengerCount;
                } else if (mBookingFromOrdersOrder.getLastExpectsPaymentRailwayOrderPosition() != null) {
                    adultPassengers = mBookingFromOrdersOrder.getLastExpectsPaymentRailwayOrderPosition().orderPos.bookingPassengerCount;
                } else if (mBookingFromOrdersOrder.allBuyingPositions != null) {
                    ClientOrderType bookingType = mBookingFromOrdersOrder.allBuyingPositions.get(0).orderPos;
                    adultPassengers = bookingType != null ? bookingType.bookingPassengerCount : 0;
                }

                mHotelBookingUrl += getRoomsUrl(adultPassengers, childrenSeats);
                startActivityOneInstance(new Intent(Intent.ACTION_VIEW, Uri.parse(mHotelBookingUrl)));
                break;
            case R.id.view_add_to_calendar:
                // Checking inserts events in the background; unchecking deletes every event id
                // recorded by the last insert.
                mCheckAddToCalendar.setChecked(mCheckAddToCalendar.isChecked() ? false : true);
                getApp().getAnalytics().onEvent(IAnalytics.EventType.SetNotification, getApp().getAnalytics().getGAAnalytics().getAddNotificationEventMap(mCheckAddToCalendar.isChecked()));
                if(mCheckAddToCalendar.isChecked()){
                    insertCalendarEventTask();
                } else {
                    deleteCalendarEventTask();
                }
                break;
        }
    }
    /**
     * Builds eventsDatas for each flight with legs and for the train route, and returns whether
     * the calendar row should appear. A single flight or a train departing in under 12 whole hours
     * hides the row: toHours truncates, so 11 h 59 min counts as 11 and hides it, while 12 h 30
     * min counts as 12 and shows it. Past departures give negative hours and also hide it; with
     * several flights no time check applies.
     */
    private boolean checkEventVisibilityAddLists(){
        if (flights != null) {
            for (int i = 0; i < flights.size(); i++) {
                Flight flight = flights.get(i);
                List<Leg> flightLegs = flight.legs;
                if ((flightLegs != null) && (flightLegs.size() > 0)) {
                    CalendarData eventData = new CalendarData(flightLegs);
                    eventsDatas.add(eventData);
                    if (flights.size() == 1){
                        Calendar calendar = Calendar.getInstance();
                        long hours = TimeUnit.MILLISECONDS.toHours(eventData.getStartTimeMills() -calendar.getTimeInMillis());
                        if (hours < 12){
                            return false;
                        }
                    }
                }
            }
        }
        if(railwayRoute != null){
            CalendarData eventData = new CalendarData(railwayRoute);
            eventsDatas.add(eventData);
            Calendar calendar = Calendar.getInstance();
            long hours = TimeUnit.MILLISECONDS.toHours(eventData.getStartTimeMills() -calendar.getTimeInMillis());
            if (hours < 12){
                return false;
            }
        }
        return !eventsDatas.isEmpty();
    }

    /**
     * Delegates to the calendar helper and returns the id it gives the new event.
     */
    private long setEventToCalendar(CalendarData eventData){
        return calendarHelper.setCalendarEvent(eventData);
    }

    // Spreads adults and children over hotel rooms and builds the rooms part of the hotel search query
    public static String getRoomsUrl(int adultsPassengerCount, List<Integer> childSeatPassengerCount) {
        // Rooms hold at most four people; the result lists adults per room and child ages per room
        // for the hotel search query.
        String roomsUrl = "";
        String personsUrl = "";
        String childAgeUrl = "";

        // Children are packed two per room: each room gets a first child, then a second, before
        // the next room opens. So 1 child gives [1], 3 give [2,1], 4 give [2,2], and 0 leaves the
        // list empty.
        int totalChildren = childSeatPassengerCount.size();
        int childrenToPlace = totalChildren;
        int currentRoom = 0;
        List<Integer> childrenInRooms = new ArrayList<Integer>();
        while (childrenToPlace > 0) {
            if (childrenInRooms.size() == currentRoom) {
                childrenInRooms.add(1);
            } else if (childrenInRooms.get(currentRoom) == 1) {
                childrenInRooms.set(currentRoom, 2);
                currentRoom++;
            }
            childrenToPlace--;
        }
        List<Integer> adultsInRooms = new ArrayList<Integer>();
        int adultsToPlace = adultsPassengerCount;
        // Adults are dealt round-robin over the child rooms, one at a time, while a room has fewer
        // than two adults. canAddChildrenToEmpty survives a full pass only if no adult was placed
        // in it, which ends this phase. Example: 3 adults with [2,1] give [2,1]; 6 adults with one
        // child stop at [2] with 4 adults left.
        if (childrenInRooms.size()!=0) {
            boolean canAddChildrenToEmpty = true;
            currentRoom = 0;
            int currentRoomSize;
            while (adultsToPlace > 0) {
                currentRoomSize = currentRoom == adultsInRooms.size() ? 0: adultsInRooms.get(currentRoom);
                if (currentRoomSize < 2) {
                    if (currentRoomSize==0){
                        adultsInRooms.add(1);
                    } else {
                        adultsInRooms.set(currentRoom, currentRoomSize + 1);
                    }
                    adultsToPlace--;
                    canAddChildrenToEmpty = false;
                }
                if (currentRoom == childrenInRooms.size() - 1) {
                    currentRoom = 0;
                    if (canAddChildrenToEmpty) {
                        break;
                    }
                    canAddChildrenToEmpty = true;
                } else {
                    currentRoom++;
                }
            }
        }
        // Remaining adults first fill child rooms up to four people, then open new rooms of up to
        // four. Continuing 6 adults with one child: room 0 takes 1 more to reach [3], and a new
        // room takes 3, giving [3,3]; 5 adults without children give [4,1].
        currentRoom = 0;
        while (adultsToPlace>0) {
            if (currentRoom >= childrenInRooms.size()) {
                int passengersToAdd = adultsToPlace < 4 ? adultsToPlace : 4;
                adultsInRooms.add(passengersToAdd);
                adultsToPlace-=passengersToAdd;
            } else {
                int adultsInRoom = adultsInRooms.get(currentRoom);
                int maxPassengersToAddToRoom = 4 - childrenInRooms.get(currentRoom) - adultsInRoom;
                int passengersToAdd = adultsToPlace < maxPassengersToAddToRoom ? adultsToPlace : maxPassengersToAddToRoom;
                adultsInRooms.set(currentRoom, adultsInRoom + passengersToAdd);
                adultsToPlace-=passengersToAdd;
            }
            currentRoom++;
        }

        // From here currentRoom is the room count, that is, the number of rooms holding adults;
        // with fewer adults than child rooms this is smaller than childrenInRooms.size().
        currentRoom = adultsInRooms.size();
        for (int i = 0; i < adultsInRooms.size(); i++) {
            personsUrl += adultsInRooms.get(i);
            if (i != adultsInRooms.size()-1) {
                personsUrl += "|";
            }
        }
        // Walks the child ages in order, using childrenInRooms to separate ages in one room with
        // commas and rooms with a bar. Example: 2 adults with ages 5, 8 and 3 give Dlts 1|1 and
        // Children 5,8|3. The loop stops at the last place of the last counted room, so 1 adult
        // with ages 5, 8 and 3 sends only 5,8.
        childrenToPlace = 0;
        int room = -1;
        for (int i = 0; i < childSeatPassengerCount.size(); i++) {
            if (childrenToPlace == 0) {
                childrenToPlace = childrenInRooms.get(room + 1) - 1;
                room++;
            } else {
                childrenToPlace--;
            }
            boolean lastPlaceInRoom = childrenToPlace == 0;
            boolean lastRoomInLastSeat = lastPlaceInRoom && room == currentRoom - 1;
            childAgeUrl += childSeatPassengerCount.get(i);
            if (i != childSeatPassengerCount.size() - 1 && !lastRoomInLastSeat) {
                if (lastPlaceInRoom) {
                    childAgeUrl += "|";
                } else {
                    childAgeUrl += ",";
                }
            }
            if (lastRoomInLastSeat) {
               break;
            }
        }
        // Both lists are URL-encoded because of the bar and comma separators; the Children
        // parameter and its ampersand are left out when no age was written. Example:
        // NumOfRooms=2&Dlts= encoded 1|1 &Children= encoded 5,8|3.
        roomsUrl += "NumOfRooms=" + currentRoom + "&";
        roomsUrl += "Dlts=" + CommonUtils.encodeUrl(personsUrl) + (childAgeUrl.isEmpty()? "" : "&");
        roomsUrl += childAgeUrl.isEmpty() ? "" : "Children=" + CommonUtils.encodeUrl(childAgeUrl);
        return roomsUrl;
    }

    /**
     * For either calendar-related request code, a granted first result inserts all events directly
     * on the calling thread rather than through InsertCalendarEventTask; a denial or an empty
     * result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CommonConstants.MY_PERMISSIONS_REQUEST_WRITE_CALENDAR:
            case CommonConstants.MY_PERMISSIONS_REQUEST_GET_ACCOUNTS:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setEventWithFlightData();
                }
            }

        }
    }

    /**
     * Replaces the recorded ids with those from a fresh insert of every entry in eventsDatas. An
     * insert that throws IllegalArgumentException is logged and skipped, so that event gets no id
     * and a later delete leaves it alone.
     */
    private void setEventWithFlightData(){
        eventNums.clear();
        for (int j = 0; j < eventsDatas.size(); j++) {
            try {
                eventNums.add(eventNums.size(), setEventToCalendar(eventsDatas.get(j)));
            } catch (IllegalArgumentException aEx) {
                CommonUtils.logD(BaseActivity.class.getSimpleName(), "user already set event for this flight" + aEx.getMessage());
            }
        }
    }

    private void insertCalendarEventTask(){
        InsertCalendarEventTask mInsertCalendarEventTask = new InsertCalendarEventTask();
        mInsertCalendarEventTask.execute();
    }
    private void deleteCalendarEventTask(){
        DeleteCalendarEventTask mDeleteCalendarEventTask = new DeleteCalendarEventTask();
        mDeleteCalendarEventTask.execute();
    }
    /**
     * Deletes by the ids in eventNums off the main thread; the list is not cleared here, and the
     * next insert clears it instead.
     */
    private class DeleteCalendarEventTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            for(int j = 0; j < eventNums.size(); j++) {
                calendarHelper.deleteCalendarEvent(eventNums.get(j));
            }
            return null;
        }
    }
    /**
     * Runs setEventWithFlightData off the main thread, which also rewrites eventNums.
     */
    private class InsertCalendarEventTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            setEventWithFlightData();
            return null;
        }
    }
    /**
     * Tracks whether the cross-sale page loaded without an error, and shows or hides the hotels
     * block once loading finishes.
     */
    private class ViewClient extends DefaultWebClient {

        /**
         * Reset on every page start and cleared by either error callback, so the latest load alone
         * decides visibility.
         */
        private boolean shoudVisible = true;

        public ViewClient() {
            super(BuyResultSuccessActivity.this);
        }

        @Override
        @DebugLog
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            shoudVisible = true;
        }

        @Override
        @DebugLog
        public void onPageFinished(WebView view, String url) {
            // Switching the height to WRAP_CONTENT lets the container fit the page; the bottom
            // divider copies the WebView's visibility.
            super.onPageFinished(view, url);
            mHotelsProgress.setVisibility(View.GONE);
            mViewWebHotels.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mViewWebHotels.setVisibility(shoudVisible ? View.VISIBLE : View.GONE);
            mWebHotels.setVisibility(shoudVisible ? View.VISIBLE : View.GONE);
            mWebViewBottomDivider.setVisibility(mWebHotels.getVisibility());
        }

        @Override
        @DebugLog
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks stop loading and mark the block hidden. The WebResourceRequest
            // variant is also called for failing subresources, so one failed resource hides the
            // whole block.
            view.stopLoading();
            shoudVisible = false;
        }

        @Override
        @DebugLog
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            view.stopLoading();
            shoudVisible = false;
        }
    }
}
