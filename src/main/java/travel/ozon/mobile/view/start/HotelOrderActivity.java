/*
 * Shows one hotel order: the booking numbers, state, dates, number of nights, hotel name, city,
 * rating, price and one card per reserved room with its guests and cancellation terms. onCreate
 * fills everything from the inherited order, plus a documents snapshot that is read from
 * preferences as JSON. The activity registers itself as the documents callback of the shared
 * update manager, so the manager's results come back through onDocumentsLoaded and the other
 * IDocuments methods. A pull to refresh asks for documents only when the order is performed.
 * Tapping the coupon button saves the current documents to preferences again and then opens
 * DocumentsActivity.
 */
package travel.ozon.mobile.view.start;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.Calendar;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.buy.DocumetsUpdateManager;
import travel.ozon.mobile.model.buy.dto.ClientOrderBookingCostType;
import travel.ozon.mobile.model.buy.dto.DocumentsResponseType;
import travel.ozon.mobile.model.buy.dto.HotelOrderPosition;
import travel.ozon.mobile.model.buy.dto.HotelSegmentEntity;
import travel.ozon.mobile.model.common.Storage;
import travel.ozon.mobile.model.common.dto.OzonCurrency;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.utils.span.SpannedStringBuilder;
import travel.ozon.mobile.view.buy.DocumentsActivity;
import travel.ozon.mobile.view.buy.SimpleStarsView;

public class HotelOrderActivity extends OrderBaseActivity implements View.OnClickListener, DocumetsUpdateManager.IDocuments {

    @Bind(R.id.booking_number)
    public TextView bookingNumberView;

    @Bind(R.id.order_state)
    public TextView orderStateView;

    @Bind(R.id.hotel_order_departure)
    public TextView departureView;

    @Bind(R.id.hotel_order_arrival)
    public TextView arrivalView;

    @Bind(R.id.hotel_order_duration)
    public TextView durationView;

    @Bind(R.id.hotel_title)
    public TextView hotelTitleView;

    @Bind(R.id.hotel_price)
    public TextView priceView;

    @Bind(R.id.hotel_place)
    public TextView hotelPlaceView;

    /**
     * Documents snapshot for this order; it starts from the saved preference and is replaced when
     * fresher documents for the same order arrive.
     */
    private DocumentsResponseType currentDoc;
    private ViewGroup buttonsLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Context taken from the refresh layout; RoomCreator uses it to inflate room cards and build
     * guest text views.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ButterKnife.bind must run after the layout is set, or the annotated fields would not
        // find their views.
        setContentViewWithToolbar(R.layout.hotel_order_activity);
        ButterKnife.bind(this);

        // The preference is written by onClick before DocumentsActivity opens, so it may hold
        // documents left by an earlier visit; onDocumentsLoaded replaces them once fresh data for
        // this order arrives.
        currentDoc = App.getGson().fromJson(Preferences.INSTANCE.documentCurrentOrder.get(), DocumentsResponseType.class);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        swipeRefreshLayout.setColorSchemeResources(R.color.main_bg);
        swipeRefreshLayout.setOnRefreshListener(this);
        context = swipeRefreshLayout.getContext();
        buttonsLayout = ((ViewGroup) findViewById(R.id.buttons_layout).findViewById(R.id.buttons_layout_rows_block));
        SimpleStarsView rating = ((SimpleStarsView) swipeRefreshLayout.findViewById(R.id.hotel_rating_row).findViewById(R.id.hotel_rating));

        // Registering here routes the manager's document results to this activity; onResume
        // registers again after another screen has taken the callback.
        getModel().orders.documetsUpdateManager.setDocumentsCallback(this);

        LinearLayout hotelRoomsContainer = (LinearLayout) swipeRefreshLayout.findViewById(R.id.hotel_reserved_rooms_layout);
        RoomCreator creator = new RoomCreator();
        // Clears the container so that only the room cards built below are shown.
        hotelRoomsContainer.removeAllViews();

        // Each position is paired with every segment whose orderPosId equals the position's id
        // parsed as a long, giving one room card per matching pair; a position with no segment
        // gets no card.
        for (HotelOrderPosition position : order.hotelPositions) {
            for (HotelSegmentEntity segmentEntity : order.hotelSegments) {
                if (Long.parseLong(position.orderPos.orderPosId) == segmentEntity.orderPosId) {
                    View room = creator.getRoom(hotelRoomsContainer, position, segmentEntity);
                    hotelRoomsContainer.addView(room);
                }
            }
        }
        // A null state name is shown as an empty string instead of causing an exception on
        // toLowerCase.
        orderStateView.setText(String.format(getString(R.string.order_state),
                order.getStateName() == null ? "" : order.getStateName().toLowerCase()));

        // Joins the booking names with ", " except after the last one, so names A and B give "A,
        // B"; the label is written again on each pass, and the last pass leaves the full list.
        String bookingNumbers = "";
        for (int orderPosIndex = 0; orderPosIndex < order.hotelPositions.size(); orderPosIndex++) {
            HotelOrderPosition orderPos = order.hotelPositions.get(orderPosIndex);
            bookingNumbers += orderPos.orderPos.bookingName;
            if (orderPosIndex != order.hotelPositions.size() - 1) {
                bookingNumbers += ", ";
            }
            bookingNumberView.setText(getString(R.string.order_booking_number) + " " + bookingNumbers);

        }
        // Only the first segment supplies the hotel name, city, rating and dates; with no segments
        // these views keep their layout text.
        if (order.hotelSegments != null && !order.hotelSegments.isEmpty()) {
            hotelTitleView.setText(order.hotelSegments.get(0).hotelName);
            hotelPlaceView.setText(order.hotelSegments.get(0).cityName);
            rating.setStarCount(order.hotelSegments.get(0).starRating);

            Calendar calendarIn = TimeUtils.stringToCalendarWithoutTimeZone(order.hotelSegments.get(0).dateIn, TimeUtils.DATE_FORMAT_YYYYMMDD);
            Calendar calendarOut = TimeUtils.stringToCalendarWithoutTimeZone(order.hotelSegments.get(0).dateOut, TimeUtils.DATE_FORMAT_YYYYMMDD);

            String dateIn = TimeUtils.calendarToStringHumanDateFormatLongYearShortMonth(calendarIn);
            String dateOut = TimeUtils.calendarToStringHumanDateFormatLongYearShortMonth(calendarOut);

            arrivalView.setText(dateIn);
            departureView.setText(dateOut);

            // количество ночей по разнице дат, в том числе через смену года
            int nightsCount = (int) Math.round((calendarOut.getTimeInMillis() - calendarIn.getTimeInMillis()) / (24 * 60 * 60 * 1000.0));
            // Picks the unit word by count: 5 or more uses hotels_night_5, 2 to 4 uses
            // hotels_night_4, and 1 or 0 uses hotels_night_1. A 3-day gap of 259,200,000 ms
            // divides to exactly 3, and a 23-hour gap from a clock change rounds to 1.
            if (nightsCount >= 5) {
                durationView.setText(nightsCount + " " + getResources().getString(R.string.hotels_night_5));
            } else if (nightsCount >= 2) {
                durationView.setText(nightsCount + " " + getResources().getString(R.string.hotels_night_4));
            } else {
                durationView.setText(nightsCount + " " + getResources().getString(R.string.hotels_night_1));
            }
        }
        SpannedStringBuilder ssb = new SpannedStringBuilder(this);
        // The price is always shown in roubles, whatever currency the order uses.
        String price = CommonUtils.getPrice(order.getPrice());
        ssb.append(price).append(" ").appendCurrencySymbol(OzonCurrency.RUB);
        priceView.setText(ssb.build());

        // The documents buttons are built only for the state whose system name, compared in lower
        // case, is clientorderperformed.
        if ("clientorderperformed".equals(order.getStateSysName().toLowerCase())) {
            setDocumentsButtons(currentDoc);
        }
    }

    /**
     * Rebuilds the document buttons from the given documents and does nothing when they are null.
     * The old buttons are removed first, so repeated refreshes never add a second coupon button.
     * The coupon button appears only when the coupon has text and a non-empty title. Its tag is 5,
     * which is the value onClick checks.
     */
    private void setDocumentsButtons(DocumentsResponseType currentDoc) {
        if (currentDoc != null) {
            if (buttonsLayout != null && buttonsLayout.getChildCount() > 0) {
                buttonsLayout.removeAllViews();
            }
            if (currentDoc.hotelCoupon != null && currentDoc.hotelCoupon.text != null && currentDoc.hotelCoupon.title != null && !currentDoc.hotelCoupon.title.isEmpty()) {
                DocumentButton btnHotelCoupon = new DocumentButton(this, currentDoc.hotelCoupon.title, DocumentButton.BackgroundOption.dark);
                btnHotelCoupon.setOnClickListener(this);
                btnHotelCoupon.setTag(R.id.buttons_tag, 5);
                buttonsLayout.addView(btnHotelCoupon);
            }
            // When more than one button is present, the divider under the last one is hidden.
            if (buttonsLayout.getChildCount() > 1) {
                DocumentButton lastButton = (DocumentButton) buttonsLayout.getChildAt(buttonsLayout.getChildCount() - 1);
                lastButton.hideDivider();
            }
            buttonsLayout.invalidate();
        }
    }

    /**
     * Only views tagged with buttons_tag react; the documents are saved before the tag is checked,
     * so DocumentsActivity reads the snapshot that belongs to the order being shown.
     */
    @Override
    public void onClick(View view) {
        if (view.getTag(R.id.buttons_tag) != null) {
            Preferences.INSTANCE.documentCurrentOrder.set(App.getGson().toJson(currentDoc)); // сохраняем данные для идентификации документов для DocumentsActivity

            if ((int) view.getTag(R.id.buttons_tag) == 5) {
                Intent intent = new Intent(this, DocumentsActivity.class);
                intent.putExtra("order_id_key", order.getOrderId());
                // Passes the tag value as act_option, which tells DocumentsActivity which document
                // to show.
                intent.putExtra("act_option", (int) view.getTag(R.id.buttons_tag)); //5
                startActivityOneInstance(intent);
            }
        }
    }

    @Override
    public void startActivityForResultOneInstance(Intent intent, int requestCode) {
        super.startActivityForResultOneInstance(intent, requestCode);
    }

    /**
     * For a performed order, the spinner keeps running until a documents callback stops it;
     * otherwise it stops at once. The order list and the passengers are requested from the server
     * on every refresh.
     */
    @Override
    public void onRefresh() {
        if (App.getInstance().model.orders.isOrderPerformed(order)) {
            App.getInstance().model.orders.documetsUpdateManager.requestOrderDocuments(order.getOrderId());
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
        App.getInstance().model.orders.requestOrders(false);

        getModel().passengers.requestPassengersFromServer(false);
    }

    @Override
    public void onDocumentsLoaded(DocumentsResponseType document) {
        swipeRefreshLayout.setRefreshing(false);
        if (order.getOrderId().equals(document.getOrderId())) {
            setDocumentsButtons(document);
            currentDoc = document;
        }
    }

    @Override
    public void onInsuranceLoaded(byte[] insurancePdf) {

    }

    @Override
    public void onEmptyDataRecived() {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onDocumentsErrorRecived() {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onInsuranceErrorReceived(String insuranceUrl) {

    }

    @Override
    public void onEmptyInsuranceReceived(String insuranceUrl) {

    }

    /**
     * Removes the temporary insurance PDF that InsuranceChooseFragment writes when it opens a
     * policy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Storage.deleteInsurancePdf();
    }

    /**
     * Takes the callback back from any screen that registered itself with the manager while this
     * one was hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        getModel().orders.documetsUpdateManager.setDocumentsCallback(this);
    }

    /**
     * Builds one room card per call; the view fields are reassigned on every call and hold only
     * the views of the card being built.
     */
    private class RoomCreator {
        private TextView roomState;
        private TextView roomDescription;
        private TextView foodDescription;
        private TextView roomCancelConditions;
        private LinearLayout passengersLayout;

        public View getRoom(ViewGroup viewGroup, HotelOrderPosition position, HotelSegmentEntity segment) {

            // Inflating without attaching lets the caller add the card itself with addView.
            View roomView = LayoutInflater.from(context).inflate(R.layout.hootel_room_item, viewGroup, false);

            roomDescription = ((TextView) roomView.findViewById(R.id.description));
            foodDescription = ((TextView) roomView.findViewById(R.id.food_description));
            passengersLayout = (LinearLayout) roomView.findViewById(R.id.room_item_guests_block);
            roomState = (TextView) roomView.findViewById(R.id.room_order_state_hint);
            roomCancelConditions = (TextView) roomView.findViewById(R.id.room_order_rules);

            roomState.setText(position.orderPos.getLocalizedPosStateName().toLowerCase());
            // State names that contain Performed or Done get the success colour, and names that
            // contain Cancelled get the cancelled colour; any other state keeps the layout's
            // colour.
            if (position.orderPos.posStateSysName.contains("Performed") || position.orderPos.posStateSysName.contains("Done")) {
                roomState.setTextColor(getResources().getColor(R.color.order_success_color));
            } else if (position.orderPos.posStateSysName.contains("Cancelled")) {
                roomState.setTextColor(getResources().getColor(R.color.order_cancelled_color));
            }
            roomDescription.setText(segment.roomType);
            // The Russian meal name is preferred and the English one is the fallback; if both are
            // null, the view keeps the visibility it has in the layout.
            if (segment.mealTypeRu != null) {
                foodDescription.setVisibility(View.VISIBLE);
                foodDescription.setText(segment.mealTypeRu);
            } else if (segment.mealTypeEn != null) {
                foodDescription.setVisibility(View.VISIBLE);
                foodDescription.setText(segment.mealTypeEn);
            }
            // Adds one guest line for each booking cost whose numeric orderPosId, turned into a
            // string, equals this position's id; each line is 16sp black text with a 15dp top
            // margin.
            for (ClientOrderBookingCostType bookingCost : order.bookingCosts) {
                if (position.orderPos.orderPosId.equals(bookingCost.orderPosId + "")) {
                    TextView passengerView = new TextView(context);
                    LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    linLayoutParam.setMargins(0, CommonUtils.dpToPx(context, 15), 0, 0);
                    passengerView.setTextSize(16);
                    passengerView.setTextColor(getResources().getColor(R.color.black));
                    passengerView.setLayoutParams(linLayoutParam);
                    passengerView.setText(bookingCost.passengerName);
                    passengersLayout.addView(passengerView);
                }
            }
            // Cancellation terms are hidden entirely when absent, so the card leaves no empty row.
            if (segment.cancelConditions != null) {
                roomCancelConditions.setVisibility(View.VISIBLE);
                roomCancelConditions.setText(segment.cancelConditions);
            } else {
                roomCancelConditions.setVisibility(View.GONE);
            }

            return roomView;
        }

    }


}
