/*
 * Lets the user pay for a booked order with a saved card after entering its CVC, with another card
 * through the gateway, with personal and bonus amounts, or with a promo code; the user can also
 * remove a saved card. Each user choice first records a UserAction and then sends a request to the
 * shared OrderProcessor. Listener reacts once the processor stops updating, and depending on the
 * state or error it updates the list, opens the success or gateway screen, or shows an error.
 * After a login, onAuthorized sends the recorded action again with its first argument set to true.
 * The promo panel slides over the card list by animation or by dragging the puller.
 */
package travel.ozon.mobile.view.buy;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.model.buy.BookingHolder;
import travel.ozon.mobile.model.buy.OrderProcessor;
import travel.ozon.mobile.model.buy.dto.BuyCardType;
import travel.ozon.mobile.model.buy.dto.Order;
import travel.ozon.mobile.model.buy.dto.PaymentOptionsType;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.dto.OzonCurrency;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.model.fares.dto.CheckAvailabilityType;
import travel.ozon.mobile.model.fares.dto.Price;
import travel.ozon.mobile.utils.BitMask;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.span.SpannedStringBuilder;
import travel.ozon.mobile.utils.watcher.FormattingTextWatcher;
import travel.ozon.mobile.utils.watcher.Mask;
import travel.ozon.mobile.view.common.AuthorizedListener;
import travel.ozon.mobile.view.common.BaseActivity;
import travel.ozon.mobile.view.common.EditTextEx;
import travel.ozon.mobile.view.start.MainActivity;
import travel.ozon.mobile.view.utils.MenuColorizer;

public class FisicPurchaseActivity extends BaseActivity implements AuthorizedListener,
        PaymentOptionsAdapter.CardsAdapterListener {
    private static final String TAG = FisicPurchaseActivity.class.getSimpleName();
    /**
     * Bundle key under which userAction survives activity recreation.
     */
    private static final String STATE_USER_ACTION = "userAction";
    /**
     * Its order supplies the id, the amount in the title and the time limit, and it is read again
     * after each successful Payment state.
     */
    private PaymentOptionsType paymentOptions;
    private OrderProcessor orderProcessor;
    /**
     * Last request the user made; Listener and onAuthorized read it, so every request path sets it
     * before calling orderProcessor.
     */
    private UserAction userAction;
    private PaymentOptionsAdapter mAdapter;
    @Bind(R.id.list_cards) RecyclerView mRecyclerView;
    @Bind(R.id.payment_time_left) TextView mTimeLeftView;
    @Bind(R.id.promo_code_layout) View mPromoLayout;
    @Bind(R.id.promo_puller) View mPromoPullerView;
    @Bind(R.id.promo_code) EditText mPromoCodeView;
    @Bind(R.id.promo_error) TextView mPromoErrorView;
    /**
     * Resolved once in onCreate and used for the card and gateway requests.
     */
    private String mOrderId;
    /**
     * Stays true unless Listener finishes the screen after success; onPause then opens the failure
     * screen or the main screen.
     */
    private boolean mNeedStartFailureActivityOnFinishing = true;

    /**
     * The four kinds of request that onAuthorized can repeat after a login.
     */
    private enum UserActionType {
        CardClick,
        OtherCardClick,
        RemoveCardClick,
        Payment
    }

    /**
     * Serializable so it can be stored in the saved-state Bundle. dataPosition holds the adapter
     * position for card clicks and removals, and the amounts and promoCode are used only for
     * Payment.
     */
    private static class UserAction implements Serializable {
        UserAction(UserActionType type) {
            this.type = type;
        }

        UserAction(UserActionType type, Integer dataPosition, String secureCode) {
            this.type = type;
            this.dataPosition = dataPosition;
            this.secureCode = secureCode;
        }

        int bonusAmount;
        int personalAmount;
        String promoCode;
        UserActionType type;
        Integer dataPosition;
        String secureCode;
    }

    private class Listener implements ModelBase.Listener {
        @Override
        public void onStateChanged() {
            // Results are handled only after the request has finished, while updateView below runs
            // on every change so the progress dialog follows isUpdating.
            if (!orderProcessor.isUpdating()) {
                if (orderProcessor.getError() == null) {
                    if (orderProcessor.getState() == OrderProcessor.State.CardRemove) {
                        // Removes the row at the position recorded in onCardRemoveClick.
                        mAdapter.remove(userAction.dataPosition);
                    } else {
                        if (OrderProcessor.State.Payment == orderProcessor.getState()) {
                            // Payment options are read again because a bonus, personal or promo
                            // payment changes what is left to pay.
                            paymentOptions = getModel().orderProcessor.getPaymentOptions();
                            // Any remainder below one unit counts as fully paid.
                            if (paymentOptions.order.sumToPay < 1) {
                                //nothing left to pay, open the success screen
                                mNeedStartFailureActivityOnFinishing = false;
                                // The flag was cleared just before, so the onPause that this
                                // finish triggers does not also open the failure screen.
                                finish();
                                Intent intent = new Intent(FisicPurchaseActivity.this,
                                        BuyResultSuccessActivity.class);
                                intent.putExtra("purchased_with_account", true);
                                startActivityOneInstance(intent);

                            } else {
                                // Partial payment: the title, the first adapter row and the promo
                                // panel are refreshed, and the panel slides off.
                                updateTitle();
                                mAdapter.setPaymentOptions(paymentOptions);
                                mAdapter.notifyItemChanged(0);
                                slidePromo(true);
                                //scroll to top
                                mRecyclerView.scrollToPosition(0);
                            }
                        } else {
                            // Any other successful state, such as a card authorization or a
                            // gateway request, ends this screen.
                            mNeedStartFailureActivityOnFinishing = false;
                            //finish purchase
                            finish();
                            // Only a saved-card request that returned no gateway URL goes straight
                            // to success; an other-card choice, or a card click that did return a
                            // URL, goes to BuyGatewayActivity.
                            if (userAction.type == UserActionType.CardClick
                                    && orderProcessor.getGatewayUrl() == null) {
                                startActivityOneInstance(new Intent(FisicPurchaseActivity.this,
                                        BuyResultSuccessActivity.class));
                            } else {
                                startActivityOneInstance(new Intent(FisicPurchaseActivity.this,
                                        BuyGatewayActivity.class));
                            }
                        }
                    }
                } else {
                    // Network and server failures are checked before the error type, so they take
                    // precedence over it.
                    if (orderProcessor.getError().isNetworkError()) {
                        showWarningInternetAlert();
                    } else if (orderProcessor.getError().isServerError()) {
                        showWarningServerAlert();
                    } else if (orderProcessor.getError().getErrorType() ==
                            OrderProcessor.Error.NotAuthorized) {
                        // Opens the login fragment filled with the buyer's email and phone, and
                        // onAuthorized later repeats userAction.
                        showLoginFragment(R.id.view_content, false, getModel().profile.getBuyEmail(),
                                getModel().profile.getBuyPhone());
                    } else if (orderProcessor.getError().getErrorType() ==
                            OrderProcessor.Error.GatewayError) {
                        // The flag is still true here, so onPause opens the failure screen or the
                        // main screen.
                        finish();
                    } else if (OrderProcessor.Error.PaymentError ==
                            orderProcessor.getError().getErrorType()) {
                        showAlert(orderProcessor.getError().getMessage());
                    }
                    else if (OrderProcessor.Error.PromoCodePaymentError ==
                            orderProcessor.getError().getErrorType()) {
                        // Promo failures are shown inline under the field instead of in a dialog,
                        // and they are hidden on the next apply or when the panel slides off.
                        mPromoErrorView.setText(orderProcessor.getError().getMessage());
                        mPromoErrorView.setVisibility(View.VISIBLE);
                    } else {
                        showErrorUnknownAlert();
                    }
                }
            }
            updateView();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithToolbar(R.layout.fisic_purchase);

        // Must run before any @Bind field is used below.
        ButterKnife.bind(this);

        paymentOptions = getModel().orderProcessor.getPaymentOptions();
        mAdapter = new PaymentOptionsAdapter(this, paymentOptions);
        // This is the same processor object whose payment options were read above.
        orderProcessor = getModel().orderProcessor;
        mRecyclerView.setHasFixedSize(true);

        Order bookingFromOrdersOrder;
        // A saved order is kept in preferences as a JSON string and parsed with Gson.
        if (Preferences.INSTANCE.bookingFromOrdersOrder.get() == null) {
            bookingFromOrdersOrder = null;
        } else {
            bookingFromOrdersOrder = App.getGson().fromJson(Preferences.INSTANCE.bookingFromOrdersOrder.get(), Order.class);
        }
        // Order id priority: the id in the payment options, then the saved order's id, then the
        // processor's booking order id.
        if (paymentOptions == null || paymentOptions.order == null || paymentOptions.order.id == null) {
            if (bookingFromOrdersOrder == null) {
                // No saved order, take the id from the order processor
                mOrderId = orderProcessor.getBookingOrderId();
            } else {
                // Saved order exists, take the id from it
                mOrderId = bookingFromOrdersOrder.getOrderId();
            }
        } else {
            // Payment options carry the order, take the id from there
            mOrderId = paymentOptions.order.id;
        }

        mAdapter.setAdapterListener(this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The calendar is cloned so the three-hour shift does not change the order's own time
        // limit; for example, a 15:00 limit is formatted from 12:00.
        Calendar timeLimit = (Calendar) paymentOptions.order.timeLimitClient.getCalendar().clone();
        timeLimit.add(Calendar.HOUR_OF_DAY, -3);
        mTimeLeftView.setText(BuyActivity.formatTimeLeft(this, timeLimit.getTimeInMillis()));

        // Restoring userAction lets Listener and onAuthorized work after a recreation.
        if (savedInstanceState != null) {
            userAction = (UserAction) savedInstanceState.getSerializable(STATE_USER_ACTION);
        }
        // The listener is registered only after paymentOptions, the adapter and mOrderId are
        // ready, because its callback uses them.
        registerModelListener(orderProcessor, new Listener());
        updateTitle();
        // Dragging the puller moves the promo panel, as OnSlideListener describes.
        mPromoPullerView.setOnTouchListener(new OnSlideListener(this));

        /*
        GA analytics
         */
        String travelRoute = getApp().getAnalytics().getAnalyticDataHelper().getTravelRoute();
        String flightClass = getApp().getAnalytics().getAnalyticDataHelper().getFlightClass();

        BookingHolder.CheckAvailability checkAvailability =
                App.getInstance().model.bookingHolder.getCheckAvailability();

        // The analytics event is sent only when availability is a CheckAvailabilityType, because
        // the prices come from its terms.
        if (checkAvailability instanceof CheckAvailabilityType) {
            List<Price> prices = ((CheckAvailabilityType) checkAvailability).terms.prices;
            getApp().getAnalytics().onEvent(IAnalytics.EventType.PaymentMethodChoose,
                    getApp().getAnalytics().getGAAnalytics().getOpenBuyResultSuccessScreenEventMap(mOrderId, prices,
                            travelRoute, flightClass));
        }
    }

    @Override
    public void onBackPressed() {
        // A cancel event is logged on every back press, even one that only closes the promo panel.
        camcelPayment();
        // If the promo panel is open, back only slides it off; otherwise the screen closes and
        // onPause decides the next screen.
        if (mPromoLayout.getVisibility() == View.VISIBLE) {
            slidePromo(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuColorizer.colorMenu(menu, getResources().getColor(R.color.actionbar_item_color));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button is passed to the base class first, then a cancel is logged; the method
        // returns true for every item.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                camcelPayment();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Sends a Generic analytics event with a fixed map describing a payment cancel on this screen.
     */
    private void camcelPayment() {
        /*
        *GA
        */
        Map<String, Object> map = new HashMap<>();
        map.put("eventCategory", "Interactions");
        map.put("eventAction", "click");
        map.put("eventLabel", "cancelPayment");
        map.put("eventContent", "PaymentMethodChoose");
        App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.Generic, map);
    }

    /**
     * Chooses the progress message for the current state and shows the dialog only while a request
     * is updating.
     */
    @Override
    public void updateView() {
        if (orderProcessor == null || orderProcessor.getState() == null) {
            return;
        }
        int progressInfo = 0;
        switch (orderProcessor.getState()) {
            case CardRemove:
                progressInfo = R.string.buy_cards_card_remove_request;
                break;
            case Payment:
                progressInfo = R.string.buy_cards_card_payment_request;
                break;
            default:
                progressInfo = R.string.buy_gateway_request;
                break;
        }

        setProgressDialogVisibility(orderProcessor.isUpdating(), progressInfo);
    }

    @Override
    public void updateTitle() {
        // The amount is rounded up, so 1234.1 is shown as 1235 RUB.
        int amount = (int)Math.ceil(paymentOptions.order.amount);
        SpannedStringBuilder builder = new SpannedStringBuilder(this);
        builder.append(R.string.buy_cards_title).append(" ").appendPrice(amount, OzonCurrency.RUB);
        getSupportActionBar().setTitle(builder.build());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // isFinishing separates closing the screen from a temporary pause; with a login fragment
        // present the user goes to MainActivity, otherwise to BuyResultFailureActivity.
        if (isFinishing() && mNeedStartFailureActivityOnFinishing) {
            //if user go back from this activity and login, redirect to main activity
            startActivityOneInstance(new Intent(this, isLoginFragmentExists() ?
                MainActivity.class: BuyResultFailureActivity.class));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_USER_ACTION, userAction);
    }

    @Override
    public void onAuthorized() {
        // Repeats the recorded request with the first argument true, where the first attempt
        // passed false. Payment uses paymentOptions.order.id rather than the order id given to
        // makePayment.
        switch (userAction.type) {
            case CardClick:
                orderProcessor.requestCardAuthorizeUrl(true, mOrderId,
                    mAdapter.getCardItem(userAction.dataPosition), userAction.secureCode);
                break;
            case OtherCardClick:
                orderProcessor.requestGateway(true, mOrderId);
                break;
            case RemoveCardClick:
                orderProcessor.requestCardRemove(true, mAdapter.getCardItem(userAction.dataPosition),
                    userAction.dataPosition);
                break;
            case Payment:
                orderProcessor.requestPay(this, true, paymentOptions.order.id,
                        userAction.personalAmount, userAction.bonusAmount, userAction.promoCode);
                break;
            default:
                break;
        }
    }

    @OnClick(R.id.apply_promo_code)
    public void tapApplyPromoCode() {

        // The event is logged even when the field is empty.
        App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.SubmitPromocode, null);

        final String promoCode = mPromoCodeView.getText().toString();
        // Empty input sends nothing. Otherwise the old error is hidden and the promo is paid with
        // zero personal and bonus amounts, and the code is kept for a repeat after login.
        if (!TextUtils.isEmpty(promoCode)) {
            mPromoErrorView.setVisibility(View.GONE);
            userAction = new UserAction(UserActionType.Payment);
            userAction.promoCode = promoCode;
            orderProcessor.requestPay(this, false, paymentOptions.order.id,
                    0, 0, promoCode);
            CommonUtils.hideKeyboard(this);
        }
    }

    @Override
    public void onCardClick(final int cardPosition) {
        // The card position is stored in the dialog layout's tag and read back when the user
        // continues.
        final View viewLayout = getLayoutInflater().inflate(R.layout.buy_card_cvc_code, null);
        viewLayout.setTag(cardPosition);
        final EditTextEx editSecureCode = (EditTextEx) viewLayout.findViewById(R.id.edit_cvc_code);
        // The input takes digits only, at most 4.
        editSecureCode.setFormattingTextWatcher(
            new FormattingTextWatcher(false, new BitMask(Mask.Digit), 4, '\0'));

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
            R.style.Theme_AppCompat_Light_Dialog);
        final AlertDialog dialog = builder
            .setView(viewLayout)
            .setPositiveButton(R.string.common_continue,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onDialogContinue(((int) viewLayout.getTag()), editSecureCode, dialog);
                    }
                }
            )
            .setNegativeButton(R.string.common_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }
            )
            .show();

        // getButton works only after show(), so the button is disabled here and enabled once 3 or
        // more characters are typed: "12" keeps it off, "123" turns it on.
        final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setEnabled(false);
        editSecureCode.setListener(new EditTextEx.SimpleListener() {
            @Override
            public void onTextChanged(EditTextEx edit) {
                positiveButton.setEnabled(CommonUtils.getTextViewText(edit).length() >= 3);
            }

            @Override
            public boolean onEditorAction(EditTextEx edit, int actionId) {
                // The keyboard action continues under the same 3-character rule and returns false.
                if (CommonUtils.getTextViewText(edit).length() >= 3) {
                    onDialogContinue(((int)viewLayout.getTag()), editSecureCode, dialog);
                }
                return false;
            }
        });
        CommonUtils.postShowSoftKeyboard(editSecureCode);
    }

    /**
     * Closes the dialog and keyboard, marks the purchase as made with a saved card, and records
     * CardClick before the request so Listener chooses success or gateway from it.
     */
    private void onDialogContinue(int cardPosition,
                                  EditText editSecureCode, DialogInterface dialog) {
        dialog.dismiss();
        CommonUtils.hideKeyboard(this);
        orderProcessor.setIsBuyFromExistingCardPreference(true);
        String secureCode = CommonUtils.getTextViewText(editSecureCode);
        userAction = new UserAction(UserActionType.CardClick, cardPosition, secureCode);
        orderProcessor.requestCardAuthorizeUrl(false, mOrderId,
            mAdapter.getCardItem(cardPosition), secureCode);
    }

    @Override
    public void onCardRemoveClick(BuyCardType card, int position) {
        // The position is recorded so that Listener removes that row once the removal succeeds.
        userAction = new UserAction(UserActionType.RemoveCardClick, position, null);
        getApp().getAnalytics().onEvent(IAnalytics.EventType.CardRemove, null);
        orderProcessor.requestCardRemove(false, card, position);
    }

    @Override
    public void onOtherCardClick() {
        // Marks the purchase as not made with a saved card and asks for a gateway, which Listener
        // then opens.
        orderProcessor.setIsBuyFromExistingCardPreference(false);
        userAction = new UserAction(UserActionType.OtherCardClick, null, null);
        orderProcessor.requestGateway(false, mOrderId);
    }

    @Override
    public void makePayment(String orderId, int personalAmount, int bonusAmount) {
        // The amounts are recorded so onAuthorized can repeat the same payment after a login.
        userAction = new UserAction(UserActionType.Payment);
        userAction.bonusAmount = bonusAmount;
        userAction.personalAmount = personalAmount;
        orderProcessor.requestPay(this,false, orderId, personalAmount, bonusAmount, null);
    }

    /*
    PROMO CODE AUX
     */

    private Animator.AnimatorListener slideOffListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        // The layout is hidden only when the slide finishes, so it stays visible while it moves.
        @Override
        public void onAnimationEnd(Animator animation) {
            mPromoLayout.setVisibility(View.GONE);
            CommonUtils.hideKeyboard(FisicPurchaseActivity.this);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    @Override
    public void onPromoTap() {
        //reset edit
        mPromoCodeView.setText("");

        mPromoLayout.setVisibility(View.VISIBLE);
        int[] pos = new int[2];
        mTimeLeftView.getLocationOnScreen(pos);
        int offset = mRecyclerView.getHeight();
        ViewGroup.LayoutParams lp = mPromoLayout.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mPromoLayout.setLayoutParams(lp);

        mPromoLayout.setTranslationY(offset);

        ViewPropertyAnimator animator = mPromoLayout.animate();
        animator.setDuration(300);
        // Removes the slide-off listener a previous slidePromo may have set, which would otherwise
        // hide the panel when this animation ends.
        animator.setListener(null);
        animator.translationY(0);
    }

    /**
     * With setOff true the panel slides down by the list height over 100 ms, then is hidden, with
     * the keyboard closed and the error reset; with false it returns to 0 with deceleration.
     */
    private void slidePromo(boolean setOff) {

        int offset = mRecyclerView.getHeight();

        ViewPropertyAnimator animator = mPromoLayout.animate();
        animator.setDuration(100);
        int endTranslation = 0;
        if (setOff) {
            endTranslation = offset;
            animator.setListener(slideOffListener);
            CommonUtils.hideKeyboard(FisicPurchaseActivity.this);
            //reset
            mPromoErrorView.setVisibility(View.GONE);
        } else {
            animator.setInterpolator(new DecelerateInterpolator());
        }

        animator.translationY(endTranslation);

    }

     /**
      * Drag handler for the puller: scroll events move the panel, and on release the panel slides
      * off or back depending on how far it was dragged.
      */
     private class OnSlideListener implements View.OnTouchListener {

        int slideHeight;
        GestureDetectorCompat gestureDetector;
        AppCompatActivity context;

        public OnSlideListener(AppCompatActivity context) {
            this.context = context;
            gestureDetector = new GestureDetectorCompat(context, gestureListener);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_UP always counts as handled; other events report what the gesture detector
            // returned.
            boolean consumed = true;

            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The threshold is a fifth of slideHeight: with a list height of 1000, a panel at
                // 250 slides off and one at 150 returns. slideHeight is set only in onScroll, so
                // before any drag it is 0 and a release at rest (0 > 0) slides the panel back
                // open.
                slidePromo(
                        (mPromoLayout.getTranslationY() >
                                (slideHeight / 5))
                );

            } else {
                consumed = gestureDetector.onTouchEvent(event);
            }

            return consumed;
        }

        GestureDetector.SimpleOnGestureListener gestureListener =
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        // Returning true for the down event makes the detector keep receiving the
                        // gesture, so onScroll gets later moves.
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                            float distanceX, float distanceY) {
                        slideHeight = mRecyclerView.getHeight();
                        // The new offset is the current translation plus the downward distance
                        // between the down event and this event: 100 with a 30-pixel drag gives
                        // 130. Values outside the open range 0 to slideHeight are skipped, not
                        // clamped.
                        float translation = mPromoLayout.getTranslationY() - (e1.getY() - e2.getY());
                        if (translation > 0 && translation < slideHeight) {
                            mPromoLayout.setTranslationY(translation);
                        }
                        return true;
                    }
                };
    }
}
