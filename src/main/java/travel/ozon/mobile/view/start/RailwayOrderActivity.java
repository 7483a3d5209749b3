/*
 * Shows one railway order. onCreate fills the station, train, carriage, seat, passenger and price
 * views from the order's railway segment and tickets, and decides whether the footer offers
 * purchase and cancel or document buttons. Document buttons are built from a DocumentsResponseType
 * that is first read from preferences and later replaced by results DocumetsUpdateManager delivers
 * through the IDocuments callbacks. Tapping a button saves that document set back to preferences,
 * then opens a document screen or an insurance chooser, or downloads an insurance PDF. Pull to
 * refresh asks for fresh documents, orders and passengers, and the loaded, empty and error
 * document results each stop the spinner.
 */
package travel.ozon.mobile.view.start;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.base.Optional;
import com.google.common.eventbus.Subscribe;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.buy.DocumetsUpdateManager;
import travel.ozon.mobile.model.buy.dto.ClientOrderType;
import travel.ozon.mobile.model.buy.dto.DocumentsResponseType;
import travel.ozon.mobile.model.buy.dto.InsurancesType;
import travel.ozon.mobile.model.buy.dto.RailwaySegmentEntity;
import travel.ozon.mobile.model.buy.dto.RailwayTicketEntity;
import travel.ozon.mobile.model.common.Storage;
import travel.ozon.mobile.model.common.dto.OzonCurrency;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.utils.span.SpannedStringBuilder;
import travel.ozon.mobile.view.buy.DocumentsActivity;
import travel.ozon.mobile.view.common.AlertDialogFragment;
import travel.ozon.mobile.view.common.AllInsurancePdfReceivedEvent;
import travel.ozon.mobile.view.common.DevActivity;

/**
 * Acts as the click listener for the document buttons it adds at runtime and as the documents
 * callback of the order model's update manager.
 */
public class RailwayOrderActivity extends OrderBaseActivity implements View.OnClickListener, DocumetsUpdateManager.IDocuments {

    @Bind(R.id.booking_number)
    public TextView bookingNumberView;
    @Bind(R.id.order_state)
    public TextView orderStateView;
    @Bind(R.id.rzd_order_departure)
    public TextView departureView;
    @Bind(R.id.rzd_order_arrival)
    public TextView arrivalView;
    @Bind(R.id.rzd_order_duration)
    public TextView durationView;
    @Bind(R.id.train_title)
    public TextView trainTitleView;
    @Bind(R.id.train_end_points)
    public TextView trainEndPointsView;
    @Bind(R.id.rzd_carriage)
    public TextView carriageView;
    @Bind(R.id.rzd_places)
    public TextView seatsView;
    @Bind(R.id.rzd_adults)
    public TextView adultsView;
    @Bind(R.id.rzd_children_with_places)
    public TextView childrenWithSeatsView;
    @Bind(R.id.rzd_children_without_places)
    public TextView childrenWithoutSeatsView;
    @Bind(R.id.rzd_price)
    public TextView priceView;
    @Bind(R.id.rzd_including)
    public TextView includingView;
    @Bind(R.id.rzd_children_with_container)
    public View childrenWithContainer;
    @Bind(R.id.rzd_adults_container)
    public View adultContainer;
    @Bind(R.id.rzd_children_without_container)
    public View childrenWithoutContainer;
    @Bind(R.id.rzd_order_footer)
    public View orderFooter;
    @Bind(R.id.rzd_purchase)
    public View purchaseView;
    @Bind(R.id.rzd_order_cancel)
    View cancelView;
    /**
     * Container inside the order footer that holds the document buttons; it stays null until
     * onCreate reaches the footer setup, and setDocumentsButtons does nothing while it is null.
     */
    private ViewGroup buttonsLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Document set for this order: decoded from preferences in onCreate, replaced by
     * onDocumentsLoaded, and written back to preferences whenever a document button is tapped.
     */
    private DocumentsResponseType currentDoc;

    /**
     * Bound to the purchase button, which onCreate leaves visible only when the order expects
     * payment or surcharge or the developer toggle is on, and the first position is not in
     * progress.
     */
    @OnClick(R.id.rzd_purchase)
    public void tapPurchase() {
        setPurchaseAction();

        orderProcessor.requestPaymentOptions(false, order.getOrderId());
    }

    /**
     * Only asks for confirmation through a dialog tagged dialogBuyOrCancel; nothing is cancelled
     * in this method.
     */
    @OnClick(R.id.rzd_order_cancel)
    public void tapCancel() {
        AlertDialogFragment.show(this, "dialogBuyOrCancel", 0, 0, R.string.order_cancel_accept,
                R.string.order_cancel_short, 0, R.string.common_cancel, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithToolbar(R.layout.railway_order_activity);
        // Views are bound right after the layout is set, because every statement below writes to
        // the bound fields.
        ButterKnife.bind(this);
        // Registration lets onEvent receive AllInsurancePdfReceivedEvent; onDestroy unregisters
        // it.
        EventBus.getDefault().register(this);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        swipeRefreshLayout.setColorSchemeResources(R.color.main_bg);
        swipeRefreshLayout.setOnRefreshListener(this);

        // From here on the update manager reports document results to this activity; onResume sets
        // the callback again.
        getModel().orders.documetsUpdateManager.setDocumentsCallback(this);

        RailwaySegmentEntity segment = order.railwaySegment;
        // An order without a railway segment cannot be shown, so the activity closes. The else
        // branch keeps the rest of onCreate from running on a null segment.
        if (segment == null) {
            finish();
        } else {

            // The booking line is hidden when there is no booking name.
            bookingNumberView.setVisibility(segment.orderPos.bookingName == null ? View.GONE : View.VISIBLE);
            bookingNumberView.setText(getString(R.string.order_booking_number) + " " + segment.orderPos.bookingName);

            // The state line keeps its layout text when the order has no state name; otherwise the
            // name is lowercased into the order_state format string.
            Optional<String> orderState = Optional.fromNullable(order.getStateName());
            if(orderState.isPresent()) {
                orderStateView.setText(String.format(getString(R.string.order_state), orderState.get().toLowerCase()));
            }

            // One builder is reused for every text line and cleared with setLength(0) before each.
            // Departure reads as time, date and station, e.g. "14:35, <day> <month>, <station>".
            StringBuilder sb = new StringBuilder();
            sb.append(formatTime(segment.startTime));
            sb.append(", ");
            sb.append(formatDate(segment.startDate));
            sb.append(", ");
            sb.append(segment.startStationName);
            departureView.setText(sb.toString());

            sb.setLength(0);
            sb.append(formatTime(segment.endTime));
            sb.append(", ");
            sb.append(formatDate(segment.endDate));
            sb.append(", ");
            sb.append(segment.endStationName);
            arrivalView.setText(sb.toString());

            durationView.setText(TimeUtils.minutesToString(segment.duration));

            sb.setLength(0);
            sb.append(segment.trainNumber);
            sb.append(", ");
            sb.append(segment.trainCategory);
            trainTitleView.setText(sb.toString());

            sb.setLength(0);
            sb.append(segment.trainStartStationName);
            sb.append(" — ");
            sb.append(segment.trainEndStationName);
            trainEndPointsView.setText(sb.toString());

            // The carriage label is followed directly by the number and the lowercased type, e.g.
            // label + "7, " + type.
            sb.setLength(0);
            sb.append(getString(R.string.rzd_order_carriage));
            sb.append(segment.carriageNumber);
            sb.append(", ");
            sb.append(segment.carriageType.toLowerCase());
            carriageView.setText(sb.toString());

            sb.setLength(0);
            sb.append(getString(R.string.rzd_order_places));
            sb.append(" ");
            // Seats are listed in ticket order, each followed by ", ", and tickets with a null or
            // empty seat are skipped. isBedding ends up holding the bedding flag of the last
            // ticket that has a seat.
            boolean isBedding = false;
            boolean isSeat = false;
            for (RailwayTicketEntity ticket : order.railwayTickets) {
                if (ticket.seat != null && !ticket.seat.isEmpty()) {
                    sb.append(ticket.seat);
                    sb.append(", ");
                    isBedding = ticket.bedding;
                    isSeat = true;
                }
            }
            // Removes the trailing separator only when at least one seat was appended, so seats
            // "12" and "13" end as "12, 13". With no seats the line stays as the label and a
            // space.
            if (isSeat)
                sb.delete(sb.length() - 2, sb.length());
            seatsView.setText(sb.toString());

            // Index 0 feeds the adults view, 1 children with seats and 2 children without. A count
            // of zero hides its whole row, and a null array leaves all three rows visible.
            int[] counts = order.railwayPassengersCount();
            if (counts != null) {
                if (counts[0] > 0) {
                    adultsView.setText(String.valueOf(counts[0]));
                } else {
                    adultContainer.setVisibility(View.GONE);
                }
                if (counts[1] > 0) {
                    childrenWithSeatsView.setText(String.valueOf(counts[1]));
                } else {
                    childrenWithContainer.setVisibility(View.GONE);
                }
                if (counts[2] > 0) {
                    childrenWithoutSeatsView.setText(String.valueOf(counts[2]));
                } else {
                    childrenWithoutContainer.setVisibility(View.GONE);
                }
            }

            // The price is shown as the formatted amount, a space and the rouble symbol.
            SpannedStringBuilder ssb = new SpannedStringBuilder(this);
            String price = CommonUtils.getPrice(order.getPrice());
            ssb.append(price).append(" ").appendCurrencySymbol(OzonCurrency.RUB);
            priceView.setText(ssb.build());

            // Purchase is offered when the developer toggle is on or the state system name is one
            // of the two payment-expecting names.
            boolean isPurchaseRequired = DevActivity.ALWAYS_ALLOW_ORDER_BUY_BUTTON.isOn() ||
                    "ClientOrderExpectsPayment".equals(order.getStateSysName()) ||
                    "ClientOrderExpectsSurcharge".equals(order.getStateSysName());
            buttonsLayout = (ViewGroup) findViewById(R.id.rzd_order_footer).findViewById(R.id.buttons_layout);

            // Reads the first buying position, so the list must hold at least one. An English
            // state name of "In progress" withdraws the purchase offer even when the toggle is on.
            ClientOrderType cOredertype = order.allBuyingPositions.get(0).orderPos;
            if (cOredertype != null && cOredertype.stateNameEn != null && cOredertype.stateNameEn.equals("In progress"))
                isPurchaseRequired = false;
            // When purchase is required, the document buttons are hidden, the footer turns yellow
            // and cancel is shown; otherwise only the purchase button is hidden.
            if (isPurchaseRequired) {
                buttonsLayout.setVisibility(View.GONE);
                orderFooter.setBackgroundColor(getResources().getColor(R.color.yellow3));
                cancelView.setVisibility(View.VISIBLE);
            } else {
                purchaseView.setVisibility(View.GONE);
            }

            boolean haveInsurance = false;

            // Documents come from JSON saved in preferences. When it decodes to an object, the
            // buttons are built at once, and an insurance list with at least one entry marks the
            // order as insured.
            currentDoc = App.getGson().fromJson(Preferences.INSTANCE.documentCurrentOrder.get(), DocumentsResponseType.class);
            if (currentDoc != null) {
                setDocumentsButtons(currentDoc);

                if (currentDoc.insurances != null && currentDoc.insurances.size() > 0) {
                    haveInsurance = true;
                } else {
                    haveInsurance = false;
                }
            }

            // Builds e.g. "<including> <bed linen> <and> <insurance>" when both apply, or only one
            // part; with neither, the view keeps its layout visibility.
            if (isBedding || haveInsurance) {
                sb.setLength(0);
                sb.append(getString(R.string.rzd_including));
                sb.append(" ");
                if (isBedding) {
                    sb.append(getString(R.string.rzd_including_bed_linen));
                    if (haveInsurance) {
                        sb.append(" ");
                        sb.append(getString(R.string.common_and));
                        sb.append(" ");
                    }
                }
                if (haveInsurance) {
                    sb.append(getString(R.string.rzd_including_insurance));
                }
                includingView.setText(sb.toString());
                includingView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Keeps the first five characters, e.g. "14:35:00" becomes "14:35"; a shorter string throws
     * StringIndexOutOfBoundsException.
     */
    private String formatTime(String time) {
        return time.substring(0, 5);
    }

    /**
     * Parses the string with the year-month-day-time pattern, ignoring time zone, and returns the
     * day and the month joined by a space.
     */
    private String formatDate(String date) {
        Calendar calendar = TimeUtils.stringToCalendarWithoutTimeZone(date, TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS);
        String day = TimeUtils.getDay(calendar);
        String month = TimeUtils.getMonth(calendar, true);
        return day + " " + month;
    }

    /**
     * Rebuilds the buttons only when the current documents include insurances, because
     * onDocumentsLoaded skips the rebuild in that case. The rebuild is posted to the UI thread
     * because the event can be delivered on another thread.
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
     * Clears the layout and re-adds buttons in this order: the check coupon button (tag 4) when
     * the coupon has text and a non-empty title, then one button per insurance type. With two or
     * more buttons the last one loses its divider; a single button keeps it.
     */
    private void setDocumentsButtons(DocumentsResponseType documents) {
        if (documents == null || buttonsLayout == null) {
            return;
        }
        if (buttonsLayout.getChildCount() > 0) {
            buttonsLayout.removeAllViews();
        }
        if (documents.checkCoupon != null && documents.checkCoupon.text != null) {
            if (documents.checkCoupon.title != null && !documents.checkCoupon.title.isEmpty()) {
                DocumentButton btnCheckCoupon = new DocumentButton(this, documents.checkCoupon.title, DocumentButton.BackgroundOption.dark);
                btnCheckCoupon.setOnClickListener(this);
                btnCheckCoupon.setTag(R.id.buttons_tag, 4);
                buttonsLayout.addView(btnCheckCoupon);
            }
        }
        addInsurancesButton();
        if (buttonsLayout.getChildCount() > 1) {
            DocumentButton lastButton = (DocumentButton) buttonsLayout.getChildAt(buttonsLayout.getChildCount() - 1);
            lastButton.hideDivider();
        }

        buttonsLayout.invalidate();
    }

    /**
     * Looks the container up again by id across the whole activity. A button is added for each
     * insurance type with at least one completed insurance. It is titled after the type's first
     * entry, tagged 3 along with the type, and shows a count hint only when two or more are
     * completed.
     */
    public void addInsurancesButton() {
        buttonsLayout = (ViewGroup) findViewById(R.id.buttons_layout);
        if (currentDoc != null && currentDoc.insurances != null && currentDoc.insurances.size() > 0) {
            ArrayList<ArrayList<InsurancesType>> insurances = InsuranceChooseFragment.divideInsurancesByTypes(currentDoc);
            for (ArrayList<InsurancesType> insurancesByType : insurances) {
                ArrayList<InsurancesType> completedInsurances = DocumetsUpdateManager.getFullinsurances(insurancesByType);
                if (completedInsurances.size() > 0) {
                    DocumentButton mViewInsurances = new DocumentButton(this, insurancesByType.get(0).title, DocumentButton.BackgroundOption.dark);
                    if (completedInsurances.size() > 1) {
                        mViewInsurances.setHintText(completedInsurances.size() + "");
                    }
                    mViewInsurances.setOnClickListener(this);
                    mViewInsurances.setTag(R.id.buttons_tag, 3);
                    mViewInsurances.setTag(R.id.insurance_type_tag, insurancesByType.get(0).type);
                    buttonsLayout.addView(mViewInsurances);
                }

            }
        }
    }

    /**
     * Only views carrying a buttons tag react. The documents are saved to preferences first, so
     * the screens opened next can read them.
     */
    @Override
    public void onClick(View view) {
        if (view.getTag(R.id.buttons_tag) != null) {

            Preferences.INSTANCE.documentCurrentOrder.set(App.getGson().toJson(currentDoc));

            // For tag 3, a type with exactly one insurance requests that PDF directly through the
            // update manager. A type with more than one opens InsuranceChooseFragment, with the
            // type passed under InsuranceTypeKey.
            if ((int) view.getTag(R.id.buttons_tag) == 3) {
                String typeTag = (String) view.getTag(R.id.insurance_type_tag);
                if (InsuranceChooseFragment.countInsurancesByType(currentDoc, (String) view.getTag(R.id.insurance_type_tag)) == 1) {
                    for (InsurancesType insuranceEntity : currentDoc.insurances) {
                        if (insuranceEntity.type.equals(typeTag)) {
                            getModel().orders.documetsUpdateManager.requestInsurancePdfFromDb(insuranceEntity.url);
                        }
                    }
                } else {
                    Preferences.INSTANCE.documentCurrentOrder.set(App.getGson().toJson(currentDoc));
                    InsuranceChooseFragment fr = new InsuranceChooseFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("InsuranceTypeKey", typeTag);
                    fr.setArguments(bundle);

                    showFragment(R.id.view_content, true, fr, "InsuranceChooseFragment", true, true);
                }
            } else {
                // Any other tag, here 4 for the check coupon, opens DocumentsActivity with the
                // order id and the tag value as its option.
                Intent insurancesIntent = new Intent(RailwayOrderActivity.this, DocumentsActivity.class);
                insurancesIntent.putExtra("order_id_key", order.getOrderId());
                insurancesIntent.putExtra("act_option", (int) view.getTag(R.id.buttons_tag));
                startActivityOneInstance(insurancesIntent);
            }
        }
    }

    @Override
    public void startActivityForResultOneInstance(Intent intent, int requestCode) {
        super.startActivityForResultOneInstance(intent, requestCode);
    }

    @Override
    public void onRefresh() {
        if (App.getInstance().model.orders.isOrderPerformed(order))
            App.getInstance().model.orders.documetsUpdateManager.requestOrderDocuments(order.getOrderId());
        else
            swipeRefreshLayout.setRefreshing(false);

        App.getInstance().model.orders.requestOrders(false);
        getModel().passengers.requestPassengersFromServer(false);
    }

    @Override
    public void onDocumentsLoaded(DocumentsResponseType documents) {
        swipeRefreshLayout.setRefreshing(false);
        if (order.getOrderId().equals(documents.getOrderId())) {
            if (documents.insurances == null || documents.insurances.size() == 0) {
                setDocumentsButtons(documents);
            }

            currentDoc = documents;
        }
    }

    @Override
    public void onInsuranceLoaded(byte[] pdf) {
        try {
            Storage.writeInsurancePdf(pdf);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(Storage.tempPdfPath)), "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_pdf_exception), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onInsuranceErrorReceived(String url) {

    }

    @Override
    public void onEmptyInsuranceReceived(String url) {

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
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        Storage.deleteInsurancePdf();
    }

    @Override
    public void onResume() {
        super.onResume();
        getModel().orders.documetsUpdateManager.setDocumentsCallback(this);
    }
}
