/*
 * Serves as the abstract base of the purchase screens: it binds contact, insurance and passenger
 * views plus a separately inflated footer, keeps the buyer's email and phone in step with the
 * profile, and turns order processing results into the next screen. A subclass must call init with
 * its content view before onResume runs, because onResume reads fields that init binds.
 * BuyOrderListener watches orderProcessor: success leads to a purchase screen, errors lead to
 * warnings or the failure screen, and a NotAuthorized error leads to an email check whose event
 * result opens login or fast registration. Subclasses supply the tag, click, dialog, price and
 * title handling.
 */
package travel.ozon.mobile.view.buy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.common.eventbus.Subscribe;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.model.buy.OrderProcessor;
import travel.ozon.mobile.model.buy.Passengers;
import travel.ozon.mobile.model.buy.dto.ClientOrderRailwaySegmentType;
import travel.ozon.mobile.model.buy.dto.ClientOrderType;
import travel.ozon.mobile.model.buy.dto.OrdersResponseType;
import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.buy.dto.PaymentOptionsType;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.Profile;
import travel.ozon.mobile.model.common.dto.OzonCurrency;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.span.SpannedStringBuilder;
import travel.ozon.mobile.view.common.AuthorizedListener;
import travel.ozon.mobile.view.common.BaseActivity;
import travel.ozon.mobile.view.common.EditTextEx;
import travel.ozon.mobile.view.common.FastRegistrationActivity;
import travel.ozon.mobile.view.utils.MenuColorizer;

public abstract class BuyActivity extends BaseActivity implements View.OnClickListener, PassengersView.Listener, AuthorizedListener, InsuranceView.OnInsuranceSelectionChangedListener {

    protected static final String DIALOG_CHECK_AVAILABILITY_PRICE_CHANGED = "dialogCheckAvailabilityLessPrice";
    protected static final String DIALOG_CHECK_AVAILABILITY_OBSOLETE = "dialogCheckAvailabilityObsolete";

    public static final String EXTRA_PASSENGER_POSITION = "passengerPosition";

    /**
     * Bundle key under which onSaveInstanceState stores mCheckAvailabilityReceiveTime so that init
     * can read it back after recreation.
     */
    protected static final String STATE_CHECK_AVAILABILITY_RECEIVE_TIME = "checkAvailabilityReceiveTime";

    /**
     * Request codes told apart in onActivityResult: 1 marks a return from passenger editing and 2
     * a return from fast registration.
     */
    public static final int REQUEST_PASSENGER = 1;
    public static final int REQUEST_FAST_REG = 2;
    protected static final String DIALOG_FILL_PHONE = "dialogFillPhone";
    protected static final String DIALOG_ACCEPT = "dialogAccept";
    protected static final String DIALOG_WRONG_PASSENGER_COUNT = "dialogWrongPassengerCount";
    protected static final String DIALOG_WRONG_EMAIL = "dialogWrongEmail";
    /**
     * 45 minutes in milliseconds: 45 * 60 * 1000 = 2,700,000.
     */
    protected static final int MINUTES_45_IN_MILLIS = 45 * 60 * 1000;

    protected final int FIRST_POSITION = 0;
    /**
     * Passenger counts by age, read from Preferences in init; isPassengersCompleted compares their
     * sum with the passenger view's selection.
     */
    protected int mAdultCount;
    protected int mChildCount;
    protected int mInfantCount;
    /**
     * Taken from CommonUtils.getCurrentTimeMillisForDuration on first creation and carried through
     * saved state, so recreation keeps the first value instead of stamping a new one.
     */
    protected long mCheckAvailabilityReceiveTime;

    protected OrderProcessor orderProcessor;
    protected Passengers mPassengers;

    @Bind(R.id.edit_email)
    EditTextEx editEmail;
    @Bind(R.id.edit_phone)
    EditTextEx editPhone;

    @Bind(R.id.insurance_express_section)
    TextView insuranceExpressView;
    @Bind(R.id.view_insurance)
    InsuranceView viewInsurance;

    /**
     * Layouts without view_passengers leave this null, so every use here checks for null first.
     */
    @Nullable
    @Bind(R.id.view_passengers)
    PassengersView mViewPassengers;
    /**
     * Holder for the separately inflated footer layout, created in init.
     */
    protected BuyFooterVH footerViewHolder;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * On a fresh start (null bundle), fills email and phone from the profile, stamps a new receive
     * time and clears the stored insurance check states. On recreation it leaves the restored
     * field text alone and reads the receive time back from the bundle.
     */
    protected void init(View v, Bundle savedInstanceState) {
        // Binding comes first because every following line touches bound fields.
        ButterKnife.bind(this, v);
        if (savedInstanceState == null) {
            editEmail.setText(getModel().profile.getBuyEmail());
            editPhone.setText(getModel().profile.getBuyPhone());
        }
        mCheckAvailabilityReceiveTime = savedInstanceState == null ? CommonUtils.getCurrentTimeMillisForDuration() : savedInstanceState.getLong(STATE_CHECK_AVAILABILITY_RECEIVE_TIME);
        if (savedInstanceState == null) {
            Preferences.INSTANCE.insuranceItemsCheckStates.set(null);
        }
        mPassengers = getModel().passengers;
        // Inflated without a parent, so the footer is not attached to any view here.
        footerViewHolder = new BuyFooterVH(LayoutInflater.from(this).inflate(R.layout.buy_footer, null));
        mAdultCount = Preferences.INSTANCE.adultCount.get();
        mChildCount = Preferences.INSTANCE.childCount.get();
        mInfantCount = Preferences.INSTANCE.infantCount.get();
        orderProcessor = getModel().orderProcessor;
    }

    /**
     * Refills only empty fields, so text the user typed or the system restored is kept, while a
     * field left blank gets the profile's stored value again.
     */
    protected void onResume() {
        super.onResume();
        if (editEmail.getText().length() == 0) {
            editEmail.setText(getModel().profile.getBuyEmail());
        }
        if (editPhone.getText().length() == 0) {
            editPhone.setText(getModel().profile.getBuyPhone());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(STATE_CHECK_AVAILABILITY_RECEIVE_TIME, mCheckAvailabilityReceiveTime);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves email and phone to the profile only when the activity is finishing, so a pause for
        // rotation or for another screen writes nothing; init and onResume read the values back on
        // the next start.
        if (isFinishing()) {
            getModel().profile.setBuyEmail(CommonUtils.getTextViewText(editEmail));
            getModel().profile.setBuyPhone(CommonUtils.getTextViewText(editPhone));
        }
    }

    @Override
    public void onBackPressed() {
        // Lets the default back handling run, then logs the cancellation event.
        super.onBackPressed();
        camcelOreder();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuColorizer.colorMenu(menu, getResources().getColor(R.color.actionbar_item_color));
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        super.onOptionsItemSelected(menuItem);
        // The home button counts as cancelling the order and is consumed after logging; other
        // items go to the base class.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                camcelOreder();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    // Reports the order cancellation to analytics
    private void camcelOreder() {
        Map<String, Object> data = new HashMap<>();
        data.put("eventCategory", "Interactions");
        data.put("eventAction", "click");
        data.put("eventLabel", "cancelOrder");
        // The event content is the subclass's getTag value, so each concrete screen is reported
        // under its own tag.
        data.put("eventContent", getTag());
        App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.Generic, data);
    }

    protected abstract String getTag();

    /**
     * True only when the passenger view exists and its selected count equals the requested total.
     * For 2 adults, 1 child and 0 infants, exactly 3 must be selected; a missing view always
     * yields false.
     */
    protected boolean isPassengersCompleted() {
        return mViewPassengers != null && mAdultCount + mChildCount + mInfantCount == mViewPassengers.getSelectedPassengerCount();
    }

    @Override
    public void onPassengerClick(Passenger.AgeType ageType, int position) {
        // Logs the click with a 1-based position (position 0 is sent as 1), then opens passenger
        // editing for that age type and position; the result comes back under REQUEST_PASSENGER.
        Map<String, Object> data = new HashMap<>();
        data.put("eventCategory", "Interactions");
        data.put("eventAction", "click");
        data.put("eventLabel", "openPassangerInformation");
        data.put("eventContent", position + 1);
        App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.Generic, data);
        final Intent intent = new Intent(BuyActivity.this, PassengersActivity.class);
        intent.putExtra("passengerAgeType", ageType);
        intent.putExtra(EXTRA_PASSENGER_POSITION, position);
        startActivityForResultOneInstance(intent, REQUEST_PASSENGER);
    }

    @Override
    public abstract void onClick(View v);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passenger editing refreshes the list whatever the result code. Fast registration counts
        // only on RESULT_OK, and then takes the same path as a login through onAuthorized.
        if (requestCode == REQUEST_PASSENGER) {
            if (mViewPassengers != null) {
                mViewPassengers.update();
            }
        } else if (requestCode == REQUEST_FAST_REG) {
            if (resultCode == RESULT_OK) {
                onAuthorized();
            }
        }
    }

    @Override
    public abstract void onButtonClick(DialogFragment dialog, int whichButton);

    /**
     * Replaces the view's text with price rendered as a rouble amount in the TextRegular_Huge
     * style, colored with colorId.
     */
    public static void updateTextPrice(double price, TextView view, int colorId) {
        SpannedStringBuilder ssb = new SpannedStringBuilder(view.getContext());
        ssb.setTextColorRes(colorId).appendPrice(price, OzonCurrency.RUB, R.style.TextRegular_Huge);
        view.setText(ssb.build());
    }

    /**
     * Holds the footer views. Binding runs in the constructor, so the fields are set as soon as
     * the holder exists, and v keeps the footer root.
     */
    static class BuyFooterVH {
        @Bind(R.id.text_order_price)
        TextView mTextPrice;
        @Bind(R.id.text_bonuses)
        TextView mTextBonuses;
        @Bind(R.id.view_price)
        RelativeLayout viewPrice;

        @Bind(R.id.view_fare_terms)
        RelativeLayout mViewFareTerms;
        @Bind(R.id.check_buy_fare_accept_terms)
        CheckBox mCheckFareAcceptTerms;
        @Bind(R.id.button_buy)
        Button buttonBuy;
        @Bind(R.id.buy_footer_footer)
        LinearLayout buyFooterFooter;


        View v;

        public BuyFooterVH(View v) {
            ButterKnife.bind(this, v);
            this.v = v;
        }
    }

    protected abstract void updatePrice();

    @Override
    public abstract void onInsuranceSelectionChanged();

    @Override
    public void onAuthorized() {
        // Refreshes the passenger list when one is present; also reached after a successful fast
        // registration.
        if (mViewPassengers != null) {
            mViewPassengers.update();
        }
    }

    protected abstract void fillTempOrdersData();


    @Override
    public abstract void updateTitle();

    @Override
    public void updateView() {
        // Shows the booking progress dialog while orderProcessor is updating and hides it
        // otherwise.
        setProgressDialogVisibility(orderProcessor.isUpdating(), R.string.buy_order_booking_request);
    }

    /**
     * Reacts to OrderProcessor state changes and to the email check result. The constructor
     * registers it with the default EventBus, so it receives email check events from then on;
     * containerForFragment is the layout id that receives the login fragment.
     */
    protected class BuyOrderListener implements ModelBase.Listener {
        private Activity activity;
        private int containerForFragment;

        public BuyOrderListener(Activity activity, @IdRes int layoutFragment) {
            this.activity = activity;
            containerForFragment = layoutFragment;
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void onEvent(Profile.EmailCheckEvent emailCheckEvent) {
            // On success, the login fragment is shown in the container with trimmed email and
            // phone. Otherwise fast registration opens with the untrimmed texts and reports back
            // under REQUEST_FAST_REG.
            if (emailCheckEvent.success) {
                showLoginFragment(containerForFragment, true, CommonUtils.getTextViewTextTrimmed(editEmail), CommonUtils.getTextViewTextTrimmed(editPhone));
            } else {
                final Intent intent = new Intent(BuyActivity.this, FastRegistrationActivity.class);
                intent.putExtra("extraEmail", editEmail.getText().toString());
                intent.putExtra("extraPhone", editPhone.getText().toString());
                startActivityForResultOneInstance(intent, REQUEST_FAST_REG);
            }
        }

        @Override
        public void onStateChanged() {
            // Acts only once processing has stopped. Success clears the stored
            // bookingFromOrdersOrder, fills the temp railway order for railway bookings, and opens
            // the juridic or fisic purchase screen in a cleared task, depending on the client.
            // Network, server and other errors show a warning while the state is Booking, so the
            // user stays here, and otherwise open the failure screen. NotAuthorized instead asks
            // the profile to check the typed email, and the answer arrives in onEvent.
            if (!orderProcessor.isUpdating()) {
                if (orderProcessor.getError() == null) {
                    Preferences.INSTANCE.bookingFromOrdersOrder.set(null);
                    if (App.getInstance().model.bookingHolder.isRailwayBooking()) {
                        addPaymentOptionsToOrder(orderProcessor.getPaymentOptions());
                    }
                    if (orderProcessor.getPaymentOptions().isClientJuridic()) {
                        startActivityOneInstanceClearTask(JuridicPurchaseActivity.class);
                    } else {
                        startActivityOneInstanceClearTask(FisicPurchaseActivity.class);
                    }
                } else {
                    if (orderProcessor.getError().isNetworkError()) {
                        if (orderProcessor.getState() == OrderProcessor.State.Booking) {
                            showWarningInternetAlert();
                        } else {
                            startFailureActivity();
                        }
                    } else if (orderProcessor.getError().isServerError()) {
                        if (orderProcessor.getState() == OrderProcessor.State.Booking) {
                            showWarningServerAlert();
                        } else {
                            startFailureActivity();
                        }
                    } else if (orderProcessor.getError().getErrorType() == OrderProcessor.Error.NotAuthorized) {
                        CommonUtils.clearFocus(activity);
                        getModel().profile.requestCheckEmail(editEmail.getText().toString());
                    } else {
                        if (orderProcessor.getState() == OrderProcessor.State.Booking) {
                            showWarningAlert(R.string.buy_order_booking_request_error);
                        } else {
                            startFailureActivity();
                        }
                    }
                }
            }
            // Runs on every state change, including while updating, so the progress dialog follows
            // the processor.
            updateView();
        }
    }

    // Fills the temporary railway order with the data of the created payment order
    protected void addPaymentOptionsToOrder(PaymentOptionsType options) {

        // Null options change nothing. Only the first client order and the first railway segment
        // of the temp response are updated, so each list, when present, needs at least one entry.
        if (options != null) {
            final OrdersResponseType orders = App.getInstance().model.bookingHolder.getTempOrdersResponceType();
            final ClientOrderType order;
            final ClientOrderRailwaySegmentType clientOrderRailwaySegment;
            if (orders.clientOrders != null) {
                order = orders.clientOrders.get(0);
            } else {
                order = null;
            }
            if (orders.clientOrderRailwaySegments != null) {
                clientOrderRailwaySegment = orders.clientOrderRailwaySegments.get(0);
            } else {
                clientOrderRailwaySegment = null;
            }
            if (order != null) {
                // Marks the order as awaiting payment with localized and English state names, then
                // copies the id, sums, dates and number from the payment order; the position id is
                // fixed at 0.
                order.posStateName = getString(R.string.order_status_in_progress);
                order.stateName = getString(R.string.order_status_in_progress);
                order.posStateNameEn = "In progress";
                order.stateNameEn = "In progress";
                order.stateSysName = "ClientOrderExpectsPayment";

                order.orderPosId = String.valueOf(0);
                order.orderId = options.order.id.substring(0);

                order.paid = (double) options.order.sumToPay;
                order.price = options.order.amount;
                order.createDate = options.order.dateCreate.substring(0);
                order.changeDate = options.order.dateCreate.substring(0);
                order.orderNumber = options.order.orderNumber.substring(0);
            }
            if (clientOrderRailwaySegment != null) {
                // The segment stores the order id as a number, so options.order.id must be a
                // decimal string, or Long.valueOf throws NumberFormatException.
                clientOrderRailwaySegment.orderId = Long.valueOf(options.order.id);
                clientOrderRailwaySegment.orderPosId = 0l;
            }
        }
    }

    protected void startFailureActivity() {
        // Opens the failure screen in a cleared task, so this purchase screen does not stay behind
        // it.
        BuyActivity.this.startActivityOneInstanceClearTask(BuyResultFailureActivity.class);
    }

    /**
     * Builds the remaining time until timeToEndMillis from the current clock: whole hours, then
     * the leftover minutes, each followed by its plural form. For example, 5,400,000 ms left gives
     * 1 hour and 30 minutes. Less than a minute left yields only the label and a space, and a
     * deadline now or in the past yields an empty string.
     */
    public static String formatTimeLeft(Context context, long timeToEndMillis) {
        long timeNow = new Date().getTime();
        long timeLeft = timeToEndMillis - timeNow;
        String result = "";
        if (timeLeft > 0) {
            int millisInHour = 60 * 60 * 1000;
            int millisInMinute = 60 * 1000;
            long hours = (timeLeft / millisInHour);
            long minutes = timeLeft % millisInHour / millisInMinute;
            final StringBuilder timeBuilder = new StringBuilder(context.getString(R.string.buy_cards_time_left)).append(" ");
            if (hours > 0) {
                timeBuilder.append(hours).append(" ").append(context.getString(CommonUtils.getPlural(hours, R.string.hours_1, R.string.hours_2, R.string.hours_5))).append(" ");
            }
            if (minutes > 0) {
                timeBuilder.append(minutes).append(" ").append(context.getString(CommonUtils.getPlural(minutes, R.string.minutes_1, R.string.minutes_2, R.string.minutes_5)));
            }
            result = timeBuilder.toString();
        }
        return result;
    }

}
