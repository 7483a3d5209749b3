/*
 * Shows one travel order: its state, each air booking as ticket-style rows of flight legs,
 * additional positions, the total price and buttons for the order's documents. onCreate builds the
 * screen from the inherited order and restores the last documents response saved in Preferences as
 * JSON. After onResume registers this activity, the documents manager calls back through the
 * IDocuments methods, and onDocumentsLoaded or an AllInsurancePdfReceivedEvent rebuilds the
 * buttons. One onClick handles buy, cancel and the booking-check row by view id, then document
 * buttons by their buttons_tag, all sharing currentDoc.
 */
package travel.ozon.mobile.view.start;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.common.base.Optional;
import com.google.common.eventbus.Subscribe;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.buy.DocumetsUpdateManager;
import travel.ozon.mobile.model.buy.dto.AeroexpressType;
import travel.ozon.mobile.model.buy.dto.AviaOrderPosition;
import travel.ozon.mobile.model.buy.dto.ClientOrderBookingCostType;
import travel.ozon.mobile.model.buy.dto.ClientOrderSegmentType;
import travel.ozon.mobile.model.buy.dto.ClientOrderType;
import travel.ozon.mobile.model.buy.dto.DocumentsResponseType;
import travel.ozon.mobile.model.buy.dto.InsurancesType;
import travel.ozon.mobile.model.common.Location;
import travel.ozon.mobile.model.common.LocationsDatabaseModel;
import travel.ozon.mobile.model.common.SettingsDatabaseModel;
import travel.ozon.mobile.model.common.Storage;
import travel.ozon.mobile.model.common.dto.OzonCurrency;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.model.fares.dto.Point;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.OzonUtils;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.utils.span.SpannedStringBuilder;
import travel.ozon.mobile.view.buy.DocumentsActivity;
import travel.ozon.mobile.view.buy.ViewPagerActivity;
import travel.ozon.mobile.view.common.AlertDialogFragment;
import travel.ozon.mobile.view.common.AllInsurancePdfReceivedEvent;
import travel.ozon.mobile.view.common.DevActivity;
import travel.ozon.mobile.view.results.FareFlightsActivity;
import travel.ozon.mobile.view.results.PlaneFlightRightView;
import travel.ozon.mobile.view.utils.ColorHelper;

/**
 * Acts as the click listener for every button and row it builds, and as the callback that
 * DocumetsUpdateManager invokes.
 */
public class OrderActivity extends OrderBaseActivity implements View.OnClickListener, DocumetsUpdateManager.IDocuments {

    @Bind(R.id.view_order_positions)
    ViewGroup orderPositionsView;

    @Bind(R.id.text_order_additional_positions)
    TextView textOrderAdditionalPositions;

    @Bind(R.id.text_order_price)
    TextView priceView;
    @Bind(R.id.additionalPositionsContainer)
    LinearLayout additionalPositionLaout;


    /**
     * Buy and cancel panel, visible only when onCreate decides the order can be paid.
     */
    private View mViewBuy;
    /**
     * Set only when the buy panel is visible; otherwise it stays null.
     */
    private Button mButtonBuy;
    private Button mButtonCancel;
    private LocationsDatabaseModel mLocationsDatabaseModel;
    /**
     * Text color for inner stop points; the first and last points of a segment use white instead.
     */
    private int mTextColor;
    private SettingsDatabaseModel mSettingsDatabaseModel;

    /**
     * Holds the document buttons; setDocumentsButtons empties and refills it on each call.
     */
    private ViewGroup buttonsLayout;

    /**
     * Latest documents response for this order, restored from Preferences in onCreate and replaced
     * in onDocumentsLoaded; null until one is known, and read by setDocumentsButtons, onEvent and
     * onClick.
     */
    private DocumentsResponseType currentDoc;

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onDocumentsLoaded(DocumentsResponseType document) {
        // The spinner is stopped before the id check, so a response for another order still ends
        // the refresh but changes nothing else.
        swipeRefreshLayout.setRefreshing(false);
        if (order.getOrderId().equals(document.getOrderId())) {
            // When insurances are present the buttons are not built here; onEvent rebuilds them
            // once AllInsurancePdfReceivedEvent arrives.
            if (document.insurances == null || document.insurances.size() == 0) {
                setDocumentsButtons(document);
            }
            currentDoc = document;
        }
    }

    @Override
    public void onRefresh() {
        // Documents are requested only for an order the model reports as performed; otherwise
        // there is nothing to wait for and the spinner stops at once. The order list is refreshed
        // in both cases.
        if (App.getInstance().model.orders.isOrderPerformed(order)) {
            App.getInstance().model.orders.documetsUpdateManager.requestOrderDocuments(order.getOrderId());
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
        App.getInstance().model.orders.requestOrders(false);
    }

    @Override
    public void onInsuranceLoaded(byte[] insurancePdf) {
        try {
            // Writes the PDF bytes to the fixed temporary path and hands that file to an external
            // viewer; onDestroy deletes the file. FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of
            // the back stack.
            Storage.writeInsurancePdf(insurancePdf);
            File file = new File(Storage.tempPdfPath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_pdf_exception), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onEmptyDataRecived() {
        // Empty and failed document responses only end the refresh; the buttons already shown stay
        // as they are.
        swipeRefreshLayout.setRefreshing(false);
    }


    @Override
    public void onDocumentsErrorRecived() {
        swipeRefreshLayout.setRefreshing(false);
    }


    /**
     * Nothing is shown for an empty or failed insurance download.
     */
    @Override
    public void onEmptyInsuranceReceived(String insuranceUrl) {

    }

    @Override
    public void onInsuranceErrorReceived(String insuranceUrl) {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before ButterKnife.bind, and bind must run before any @Bind
        // field is used.
        setContentViewWithToolbar(R.layout.order);
        ButterKnife.bind(this);
        // Undone in onDestroy.
        EventBus.getDefault().register(this);

        // Restores the documents JSON that onClick saves, so document buttons can appear before a
        // fresh response arrives.
        currentDoc = App.getGson().fromJson(Preferences.INSTANCE.documentCurrentOrder.get(), DocumentsResponseType.class);
        mLocationsDatabaseModel = getModel().locationsDatabaseModel;

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        swipeRefreshLayout.setColorSchemeResources(R.color.main_bg);
        swipeRefreshLayout.setOnRefreshListener(this);

        buttonsLayout = (ViewGroup) findViewById(R.id.buttons_layout);
        mViewBuy = findViewById(R.id.view_buy);
        TextView orderStateView = (TextView) findViewById(R.id.text_order_state);
        // The state line keeps its layout text when the order has no state name; otherwise the
        // lowercased name is put into the order_state format.
        Optional<String> orderState = Optional.fromNullable(order.getStateName());
        if (orderState.isPresent()) {
            orderStateView.setText(String.format(getString(R.string.order_state), orderState.get().toLowerCase()));
        }
        mTextColor = getResources().getColor(R.color.text_light_bg);
        mSettingsDatabaseModel = getModel().settingsDatabaseModel;

        // The panel is shown when a developer flag forces it or when the order's system state
        // awaits payment or a surcharge.
        boolean needShowBuyOption = DevActivity.ALWAYS_ALLOW_ORDER_BUY_BUTTON.isOn()
                || "ClientOrderExpectsPayment".equals(order.getStateSysName())
                || "ClientOrderExpectsSurcharge".equals(order.getStateSysName());

        // an order already in progress cannot be paid
        ClientOrderType clientOrderType = order.allBuyingPositions.get(0).orderPos;
        if (clientOrderType != null && clientOrderType.stateNameEn != null && clientOrderType.stateNameEn.equals("In progress")) {
            needShowBuyOption = false;
        }

        mViewBuy.setVisibility(needShowBuyOption ? View.VISIBLE : View.GONE);

        // настройки цвета для состояния заказа
        swipeRefreshLayout.setBackgroundColor(getResources().getColor(mViewBuy.getVisibility() == View.VISIBLE ? R.color.buy : R.color.white));
        // Listeners are attached only to a visible panel, so mButtonBuy and mButtonCancel stay
        // null when it is hidden.
        if (mViewBuy.getVisibility() == View.VISIBLE) {
            mButtonBuy = (Button) mViewBuy.findViewById(R.id.button_buy);
            mButtonCancel = (Button) mViewBuy.findViewById(R.id.button_cancel);
            mButtonBuy.setOnClickListener(this);
            mButtonCancel.setOnClickListener(this);
        }


        // Each air position adds one block under orderPositionsView, in list order.
        for (int m = 0; m < order.aviaPositions.size(); m++) {
            addAviaOrderPosition(order.aviaPositions.get(m));
        }
        Collection<String> additionalPositions = order.getVisibleAdditionalPositions();
        // The additional-positions text and a divider in additionalPositionLaout appear only when
        // the order has at least one visible additional position.
        textOrderAdditionalPositions.setVisibility(additionalPositions.isEmpty() ? View.GONE : View.VISIBLE);
        if (textOrderAdditionalPositions.getVisibility() == View.VISIBLE) {
            textOrderAdditionalPositions.setText(OrdersFragment.getVisibleAdditionalPositionsText(additionalPositions));
            addDivider(additionalPositionLaout);
        }

        // Price is shown as the formatted amount, a space and the currency symbol, which is fixed
        // to RUB here.
        SpannedStringBuilder ssb = new SpannedStringBuilder(this);
        String price = CommonUtils.getPrice(order.getPrice());
        ssb.append(price).append(" ").appendCurrencySymbol(OzonCurrency.RUB);
        priceView.setText(ssb.build());

        // A null response leaves buttonsLayout as the layout file defines it.
        if (currentDoc != null) {
            setDocumentsButtons(currentDoc);
        }
    }

    /**
     * Builds one booking block: booking number, an optional tappable row linking to the booking
     * system's check page, and for each segment its legs, transfers, flight time and a closing
     * divider; the block is then appended to orderPositionsView.
     */
    private void addAviaOrderPosition(AviaOrderPosition aviaOrderPosition) {

        // Inflated with attachToRoot false so layout params come from orderPositionsView, while
        // the view is added explicitly at the end.
        View viewOrderPosition = LayoutInflater.from(this).inflate(R.layout.order_position, orderPositionsView, false);

        View viewStateInfo = viewOrderPosition.findViewById(R.id.view_state_info);
        TextView textBookingNumber = (TextView) viewOrderPosition.findViewById(R.id.text_booking_number);
        LinearLayout viewFlights = (LinearLayout) viewOrderPosition.findViewById(R.id.view_flights);


        textBookingNumber.setText(getString(R.string.order_booking_number) + " " + aviaOrderPosition.orderPos.bookingName);
        boolean needShowCheckOrderStateInfoUrl = false;
        String orderPosStateInfoUrl = null;
        String lastName = null;
        // A performed position recolors the whole refresh layout, overriding the color set in
        // onCreate; a performed exchange does not.
        if ("ClientOrderPositionAviaPerformed".equals(aviaOrderPosition.orderPos.posStateSysName)) {
            swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.buy_header_bg));
        }
        // The check link is offered for performed and performed-exchange positions whose booking
        // system is one of three known ones, and only when a passenger last name exists.
        if ("ClientOrderPositionAviaPerformed".equals(aviaOrderPosition.orderPos.posStateSysName)
                || "ClientOrderPositionAviaPerformedExchange".equals(aviaOrderPosition.orderPos.posStateSysName)) {
            String checkOrderUrl = null;
            if ("SIRENA2000".equals(aviaOrderPosition.orderPos.bookingSystem)) {
                checkOrderUrl = mSettingsDatabaseModel.getCheckOrderUrlSirena2000();
            } else if ("Amadeus".equals(aviaOrderPosition.orderPos.bookingSystem)) {
                checkOrderUrl = mSettingsDatabaseModel.getCheckOrderUrlAmadeus();
            } else if ("Sabre".equals(aviaOrderPosition.orderPos.bookingSystem)) {
                checkOrderUrl = mSettingsDatabaseModel.getCheckOrderUrlSabre();
            }
            if (checkOrderUrl != null) {
                // Takes the first non-empty last name among the order's booking costs; with none,
                // no link is shown.
                for (ClientOrderBookingCostType bookingCost : order.bookingCosts) {
                    if (!CommonUtils.isStringEmpty(bookingCost.lastName)) {
                        lastName = bookingCost.lastName;
                        break;
                    }
                }
                if (lastName != null) {
                    // Fills the template placeholders with URL-encoded values; for example the
                    // part b=%bn%&l=%ln% with booking ABC123 and last name DOE becomes
                    // b=ABC123&l=DOE.
                    checkOrderUrl = checkOrderUrl.replace("%bn%", CommonUtils.encodeUrl(aviaOrderPosition.orderPos.bookingName));
                    checkOrderUrl = checkOrderUrl.replace("%ln%", CommonUtils.encodeUrl(lastName));
                    orderPosStateInfoUrl = checkOrderUrl;
                    needShowCheckOrderStateInfoUrl = true;
                }
            }
        }

        // The URL goes into the plain view tag, which onClick reads back for view_state_info.
        if (needShowCheckOrderStateInfoUrl) {
            viewStateInfo.setOnClickListener(this);
            viewStateInfo.setBackgroundResource(R.drawable.list_selector_light_bg);
            View viewArrow = viewOrderPosition.findViewById(R.id.view_arrow);
            viewArrow.setVisibility(View.VISIBLE);
            viewStateInfo.setTag(orderPosStateInfoUrl);
        }

        // Holds the last non-zero flightDuration met in the loop below.
        int totalTime = 0;

        // For a segment with legs A, B and C this adds leg A, a transfer after A, leg B, a
        // transfer after B and leg C, then the flight time row and a divider; the segment index
        // selects icon colors.
        for (int i = 0; i < aviaOrderPosition.segments.size(); i++) {
            List<ClientOrderSegmentType> segment = aviaOrderPosition.segments.get(i);

            for (int j = 0; j < segment.size(); j++) {
                ClientOrderSegmentType leg = segment.get(j);
                addLeg(viewFlights, leg, j == 0, j == segment.size() - 1, i);
                if (j < segment.size() - 1) {
                    addStopTime(viewFlights, leg, i);
                }
                // Null or zero durations leave the earlier value in place.
                if (!(segment.get(j).flightDuration == null || segment.get(j).flightDuration == 0)) {
                    totalTime = segment.get(j).flightDuration;
                }
            }
            addFlightDuration(viewFlights, totalTime, i);
            addDivider(viewFlights);
        }

        orderPositionsView.addView(viewOrderPosition);

    }

    /**
     * Rebuilds buttonsLayout in fixed order: route receipt, aeroexpress, one button per insurance
     * type, fare conditions. Each buttons_tag holds the action onClick dispatches on: 0 receipt, 1
     * fare conditions, 2 aeroexpress, 3 insurance. A null argument leaves the layout untouched.
     */
    private void setDocumentsButtons(DocumentsResponseType currentDoc) {

        if (currentDoc != null) {
            // Clearing first makes repeated calls from onCreate, onDocumentsLoaded and onEvent
            // replace the buttons instead of appending duplicates.
            if (buttonsLayout.getChildCount() > 0) {
                buttonsLayout.removeAllViews();
            }

            if (currentDoc.routeReceipt != null && currentDoc.routeReceipt.receipt != null) {
                DocumentButton mViewMK = new DocumentButton(this, currentDoc.routeReceipt.title, DocumentButton.BackgroundOption.dark);
                mViewMK.setOnClickListener(this);
                mViewMK.setTag(R.id.buttons_tag, Integer.valueOf(0));
                buttonsLayout.addView(mViewMK);
            }

            if (currentDoc.aeroexpress != null && currentDoc.aeroexpress.tickets.size() > 0) {
                DocumentButton mViewAeroexpress = new DocumentButton(this, currentDoc.aeroexpress.title, DocumentButton.BackgroundOption.dark);
                mViewAeroexpress.setOnClickListener(this);
                mViewAeroexpress.setTag(R.id.buttons_tag, Integer.valueOf(2));
                // The hint shows a count only above one: 3 tickets give hint 3, a single ticket
                // gives no hint.
                if (currentDoc.aeroexpress.tickets.size() > 1) {
                    mViewAeroexpress.setHintText(currentDoc.aeroexpress.tickets.size() + "");
                }
                buttonsLayout.addView(mViewAeroexpress);
            }

            if (currentDoc.insurances != null && currentDoc.insurances.size() > 0) {
                // One button per group of insurances sharing a type; a group whose
                // getFullinsurances result is empty gets no button. Title and type tag come from
                // the group's first entry, and the type tag tells onClick which group was tapped.
                ArrayList<ArrayList<InsurancesType>> insurancesByTypes = InsuranceChooseFragment.divideInsurancesByTypes(currentDoc);
                for (ArrayList<InsurancesType> insurances : insurancesByTypes) {
                    ArrayList<InsurancesType> fullInsurances = DocumetsUpdateManager.getFullinsurances(insurances);
                    if (fullInsurances.size() > 0) {
                        DocumentButton mViewInsurances = new DocumentButton(this, insurances.get(0).title, DocumentButton.BackgroundOption.dark);
                        if (fullInsurances.size() > 1) {
                            mViewInsurances.setHintText(fullInsurances.size() + "");
                        }
                        mViewInsurances.setOnClickListener(this);
                        mViewInsurances.setTag(R.id.buttons_tag, Integer.valueOf(3));
                        mViewInsurances.setTag(R.id.insurance_type_tag, insurances.get(0).type);
                        buttonsLayout.addView(mViewInsurances);
                    }
                }
            }


            if (currentDoc.fareConditions != null && currentDoc.fareConditions.conditions.size() > 0) {
                DocumentButton mFlyRules = new DocumentButton(this, currentDoc.fareConditions.title, DocumentButton.BackgroundOption.dark);
                mFlyRules.setOnClickListener(this);
                mFlyRules.setTag(R.id.buttons_tag, Integer.valueOf(1));
                if (currentDoc.fareConditions.conditions.size() > 1) {
                    mFlyRules.setHintText(currentDoc.fareConditions.conditions.size() + "");
                }
                buttonsLayout.addView(mFlyRules);
            }

            // The last button's divider is hidden only when two or more buttons exist; a single
            // button keeps its divider.
            if (buttonsLayout.getChildCount() > 1) {
                DocumentButton lastButton = (DocumentButton) buttonsLayout.getChildAt(buttonsLayout.getChildCount() - 1);
                lastButton.hideDivider();
            }
        }

    }

    /**
     * Rebuilds only when the current response has insurances, the case onDocumentsLoaded leaves
     * unbuilt; runOnUiThread makes the view changes run on the main thread whatever thread
     * delivers the event.
     */
    @Subscribe
    public void onEvent(AllInsurancePdfReceivedEvent event) {
        if (currentDoc != null && currentDoc.insurances != null && currentDoc.insurances.size() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setDocumentsButtons(currentDoc);

                }
            });

        }
    }

    /**
     * Inflates one leg row: departure and arrival points through fillPoint, a plane icon set from
     * the segment index, the airline with an optional class, and the flight number.
     */
    private void addLeg(ViewGroup viewFlights, ClientOrderSegmentType leg, boolean first, boolean last, int segment) {
        View viewLeg = LayoutInflater.from(this).inflate(R.layout.fare_leg, viewFlights, false);

        View viewFrom = viewLeg.findViewById(R.id.view_from);
        fillPoint(viewFrom, leg, true, first, last);
        PlaneFlightRightView planeView = (PlaneFlightRightView) viewLeg.findViewById(R.id.view_plane);
        planeView.update(segment);
        TextView textDuration = (TextView) viewLeg.findViewById(R.id.text_duration);
        TextView textAirlineAndClass = (TextView) viewLeg.findViewById(R.id.text_airline_and_class);
        TextView textFlight = (TextView) viewLeg.findViewById(R.id.text_flight);
        TextView textPlane = (TextView) viewLeg.findViewById(R.id.text_plane);

        // The plane text keeps its space while hidden and the per-leg duration takes none; flight
        // time is shown once per segment by addFlightDuration instead.
        textPlane.setVisibility(View.INVISIBLE);
        textDuration.setVisibility(View.GONE);


        // An empty flightClass leaves only the airline name; otherwise the capitalized class name
        // goes on a second line.
        final String clazz = CommonUtils.isStringEmpty(leg.flightClass) ? null : CommonUtils.capitalize(getResources().getString(OzonUtils.getFlightClassStringRes(leg.flightClass)));
        textAirlineAndClass.setText(leg.airlineName + (clazz == null ? "" : "\n" + clazz));
        textFlight.setText(leg.flightNumber);

        View viewTo = viewLeg.findViewById(R.id.view_to);
        fillPoint(viewTo, leg, false, first, last);

        viewFlights.addView(viewLeg);
    }

    /**
     * Fills one end of a leg, where from selects departure or arrival fields. The first departure
     * and last arrival of a segment are drawn as ticket ends with a tinted background and white
     * text; inner points lose the background and use mTextColor.
     */
    private void fillPoint(View viewPoint, ClientOrderSegmentType leg, boolean from, boolean first, boolean last) {
        View viewContent = viewPoint.findViewById(R.id.view_content);
        TextView textCode = (TextView) viewContent.findViewById(R.id.text_code);
        TextView textCodeDescription = (TextView) viewContent.findViewById(R.id.text_code_description);
        TextView textTime = (TextView) viewContent.findViewById(R.id.text_time);
        TextView textDate = (TextView) viewContent.findViewById(R.id.text_date);
        View viewBg = viewPoint.findViewById(R.id.view_ticket_bg);
        View viewTriangles = viewPoint.findViewById(R.id.view_ticket_triangles);

        int padShort = CommonUtils.dpToPx(this, 4);
        int padLong = CommonUtils.dpToPx(this, 10);
        // Padding is mirrored: a departure point gets 4dp on the left and 10dp on the right, an
        // arrival point the reverse.
        viewContent.setPadding(from ? padShort : padLong, viewContent.getPaddingTop(), !from ? padShort : padLong, viewContent.getPaddingBottom());

        boolean firstOrLast;
        if (from) {
            firstOrLast = first;
        } else {
            firstOrLast = last;
        }
        if (firstOrLast) {
            viewBg.setBackgroundResource(from ? R.drawable.ticket_left_bg : R.drawable.ticket_right_bg);
            viewTriangles.setBackgroundResource(from ? R.drawable.ticket_triangles_left_bg : R.drawable.ticket_triangles_right_bg);
            // mutate keeps the tint from changing other users of the same drawable.
            Drawable drawable = viewTriangles.getBackground().mutate();
            drawable.setColorFilter(getResources().getColor(R.color.main_bg), PorterDuff.Mode.MULTIPLY);

            // A departure point puts the triangles at the right with the background to their left;
            // an arrival point mirrors this.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewTriangles.getLayoutParams();
            params.addRule(from ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);

            RelativeLayout.LayoutParams paramsBg = (RelativeLayout.LayoutParams) viewBg.getLayoutParams();
            paramsBg.addRule(from ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, R.id.view_ticket_triangles);
        } else {
            viewBg.setVisibility(View.GONE);
            viewTriangles.setVisibility(View.GONE);
        }

        Point point = new Point();
        point.code = from ? leg.fromCode : leg.toCode;
        Location location = mLocationsDatabaseModel.getLocation(point.code);

        String airport = from ? leg.fromAirportName : leg.toAirportName;

        // The airport name comes from the locations database when the code is known, else from the
        // leg; the city comes only from the database.
        if (location == null && airport != null) {
            point.airport = airport;
        } else if (location != null) {
            point.airport = location.getAirportName();
        }

        point.city = (location == null) ? null : location.getCityName();

        point.terminal = from ? leg.fromTerminal : leg.toTerminal;

        textCode.setText(point.code);

        // Lines are the city, the airport unless it equals the city, and the terminal label with
        // its number, joined by newlines; with city X, airport Y and terminal D this gives three
        // lines, and with no city the airport becomes the first line.
        textCodeDescription.setText((point.city == null ? "" : point.city)
                + (point.airport == null || point.airport.equals(point.city) ? "" : (point.city == null ? "" : "\n") + point.airport)
                + (point.terminal == null || point.terminal.isEmpty() ? "" : ((point.airport == null && point.city == null ? "" : "\n") + getString(R.string.fare_flights_terminal) + " " + point.terminal)));

        textTime.setText(from ? leg.getFromTimeString() : leg.getToTimeString());
        textDate.setText(TimeUtils.calendarToStringHumanDateFormatLongYearShortMonth(from ? leg.getFromCalendar() : leg.getToCalendar()));


        int colorWhite = getResources().getColor(R.color.white);

        textCode.setTextColor(firstOrLast ? colorWhite : mTextColor);
        textCodeDescription.setTextColor(firstOrLast ? colorWhite : mTextColor);
        textTime.setTextColor(firstOrLast ? colorWhite : mTextColor);
        textDate.setTextColor(firstOrLast ? colorWhite : mTextColor);

        // Departure text is right aligned and arrival text left aligned, so the two ends mirror
        // each other.
        textCode.setGravity(from ? Gravity.RIGHT : Gravity.LEFT);
        textCodeDescription.setGravity(from ? Gravity.RIGHT : Gravity.LEFT);
        textTime.setGravity(from ? Gravity.RIGHT : Gravity.LEFT);
        textDate.setGravity(from ? Gravity.RIGHT : Gravity.LEFT);
    }

    /**
     * Adds the segment's flight time row unless duration is null or zero, with the icon tinted in
     * the segment color.
     */
    private void addFlightDuration(ViewGroup viewFlights, Integer duration, int segment) {
        if (duration == null || duration == 0) {
            return;
        }
        FareFlightsActivity.ViewDividerHolder holder = new FareFlightsActivity.ViewDividerHolder(viewFlights);
        holder.textLeft.setText(R.string.fare_flights_duration);
        holder.textRight.setText(TimeUtils.minutesToString(duration));
        Drawable drawable = getResources().getDrawable(R.drawable.ticket_flight_time).mutate();
        drawable.setColorFilter(ColorHelper.getSegmentColorByPosition(getResources(), segment), PorterDuff.Mode.MULTIPLY);
        holder.imageMiddle.setImageDrawable(drawable);
        holder.addToViewContent();
    }


    /**
     * Inflated against the parent for its layout params, then appended at the end.
     */
    private void addDivider(ViewGroup viewFlights) {
        View divider = LayoutInflater.from(this).inflate(R.layout.divider, viewFlights, false);
        viewFlights.addView(divider);
    }

    private void addStopTime(ViewGroup viewFlights, ClientOrderSegmentType leg, int segment) {
        // The transfer row is skipped only when stopTime is null; a zero stop time is still shown.
        if (leg.stopTime == null) {
            return;
        }
        FareFlightsActivity.ViewDividerHolder holder = new FareFlightsActivity.ViewDividerHolder(viewFlights);
        holder.textLeft.setText(R.string.fare_flights_transfer);
        holder.textRight.setText(TimeUtils.minutesToString(leg.stopTime));
        Drawable drawable = getResources().getDrawable(R.drawable.ticket_transfer).mutate();
        drawable.setColorFilter(ColorHelper.getSegmentColorByPosition(getResources(), segment), PorterDuff.Mode.MULTIPLY);
        holder.imageMiddle.setImageDrawable(drawable);
        holder.addToViewContent();
    }

    @Override
    public void onClick(View v) {
        // The id switch handles the buy panel and the booking-check row; the tag block after it
        // runs for every click but acts only on document buttons, the only views given a
        // buttons_tag.
        switch (v.getId()) {
            case R.id.button_buy:
                setPurchaseAction();
                orderProcessor.requestPaymentOptions(false, order.getOrderId());
                break;
            case R.id.button_cancel:
                AlertDialogFragment.show(this, "dialogBuyOrCancel", 0, 0, R.string.order_cancel_accept, R.string.order_cancel_short, 0, R.string.common_cancel, true);
                break;
            case R.id.view_state_info:
                // Reads the check URL stored by addAviaOrderPosition.
                String orderPosStateInfoUrl = (String) v.getTag();
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(orderPosStateInfoUrl));
                startActivityOneInstance(webIntent);
                break;
            default:
                break;
        }
        Intent documentsIntent;
        if (v.getTag(R.id.buttons_tag) != null) {
            // Saves the current response so onCreate can restore it when this activity is created
            // again.
            Preferences.INSTANCE.documentCurrentOrder.set(App.getGson().toJson(currentDoc));
            if ((Integer) v.getTag(R.id.buttons_tag) == 3) {
                String type = (String) v.getTag(R.id.insurance_type_tag);
                // With exactly one insurance of this type its PDF is requested directly; with
                // more, a chooser fragment opens with the type as its argument.
                if (InsuranceChooseFragment.countInsurancesByType(currentDoc, (String) v.getTag(R.id.insurance_type_tag)) == 1) {
                    for (InsurancesType insuranceItem : currentDoc.insurances) {
                        if (insuranceItem.type.equals(type)) {
                            getModel().orders.documetsUpdateManager.requestInsurancePdfFromDb(insuranceItem.url);
                        }
                    }
                } else {
                    Preferences.INSTANCE.documentCurrentOrder.set(App.getGson().toJson(currentDoc));
                    InsuranceChooseFragment insuranceChooseFragment = new InsuranceChooseFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("InsuranceTypeKey", type);
                    insuranceChooseFragment.setArguments(bundle);
                    showFragment(R.id.view_content, true, insuranceChooseFragment, "InsuranceChooseFragment", true, true);
                }
            } else if ((Integer) v.getTag(R.id.buttons_tag) == 2) {
                // Collects every ticket URL in list order and opens them together in
                // ViewPagerActivity.
                if (currentDoc.aeroexpress != null && currentDoc.aeroexpress.tickets.size() > 0) {
                    ArrayList<String> urls = new ArrayList<>();
                    for (AeroexpressType.ExpressTicket ticket : currentDoc.aeroexpress.tickets) {
                        urls.add(ticket.url);
                    }
                    Intent intent = new Intent(OrderActivity.this, ViewPagerActivity.class);
                    intent.putStringArrayListExtra("UrlsListKey", urls);
                    startActivityOneInstance(intent);
                }
            } else {
                // Receipt (0) and fare conditions (1) open DocumentsActivity with the tag value
                // passed as act_option.
                documentsIntent = new Intent(this, DocumentsActivity.class);
                documentsIntent.putExtra("order_id_key", order.getOrderId());
                documentsIntent.putExtra("act_option", ((Integer) v.getTag(R.id.buttons_tag)).intValue());
                startActivityOneInstance(documentsIntent);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters from EventBus and deletes the temporary insurance PDF written by
        // onInsuranceLoaded.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        Storage.deleteInsurancePdf();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets this activity as the documents callback each time it returns to the foreground.
        getModel().orders.documetsUpdateManager.setDocumentsCallback(this);
    }
}
