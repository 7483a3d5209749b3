/*
 * Shows how an order's sum to pay is covered first by the account balance and then by the credit
 * limit, and lets the user either pay from these or switch to paying by card through a gateway.
 * onCreate binds the views, reads payment options from the shared order processor, restores any
 * pending user action and registers a listener whose state callback always ends in updateView.
 * Each pay or other-card click records a UserAction before calling the processor, so that
 * onAuthorized can repeat the same request after a login. When the processor finishes without an
 * error, the screen closes and opens a success or gateway screen; closing any other way makes
 * onPause open a fallback screen.
 */
package travel.ozon.mobile.view.buy;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.Serializable;
import java.util.Calendar;

import travel.ozon.mobile.R;
import travel.ozon.mobile.model.buy.OrderProcessor;
import travel.ozon.mobile.model.buy.dto.PaymentOptionsType;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.dto.OzonCurrency;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.span.SpannedStringBuilder;
import travel.ozon.mobile.view.common.AuthorizedListener;
import travel.ozon.mobile.view.common.BaseActivity;
import travel.ozon.mobile.view.start.MainActivity;

public class JuridicPurchaseActivity extends BaseActivity implements AuthorizedListener {

    /**
     * Bundle key under which userAction survives a recreate of the screen.
     */
    private static final String STATE_USER_ACTION = "userAction";

    @Bind(R.id.payment_time_left) TextView timeLeftView;
    @Bind(R.id.account_payment_layout) View accountPaymentLayout;
    @Bind(R.id.personal_payment_sum) TextView personalPaymentView;
    @Bind(R.id.personal_total) TextView personalTotalView;
    @Bind(R.id.personal_layout) View personalLayout;
    @Bind(R.id.credit_layout) View creditLayout;
    @Bind(R.id.credit_total) TextView creditTotalView;
    @Bind(R.id.credit_payment_sum) TextView creditPaymentView;
    @Bind(R.id.insufficient_funds) View insufficientFundsView;
    @Bind(R.id.button_other_card_layout) View buyButton;
    @Bind(R.id.button_container) View buyButtonContainer;
    @Bind(R.id.total_sum_text) TextView totalPrice;

    private PaymentOptionsType paymentOptions;
    private OrderProcessor orderProcessor;

    /**
     * The last request the user started. It stays null until a click or a restore, and both
     * onAuthorized and the listener's non-Payment branch read its type.
     */
    private UserAction userAction;
    /**
     * Stays true unless the listener itself closes the screen toward a result screen; onPause
     * reads it to decide whether to open a fallback screen.
     */
    private boolean needStartMainActivityOnFinishing = true;

    /**
     * Serializable so it can be written into the saved-state bundle; personalAmount holds the sum
     * to pay rounded up to a whole number.
     */
    private static class UserAction implements Serializable {
        final int personalAmount;
        UserActionType type;

        public UserAction(UserActionType type, int personalAmount) {
            this.personalAmount = personalAmount;
            this.type = type;
        }
    }

    private enum UserActionType {
        OtherCardClick, Payment
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithToolbar(R.layout.juridic_purchase);
        ButterKnife.bind(this);

        orderProcessor = getModel().orderProcessor;
        // paymentOptions is read once here and is refreshed only when the listener sees the
        // Payment state.
        paymentOptions = getModel().orderProcessor.getPaymentOptions();

        if (savedInstanceState != null) {
            // Restoring the pending action lets onAuthorized repeat the right request even after
            // the screen has been recreated.
            userAction = (UserAction)savedInstanceState.getSerializable(STATE_USER_ACTION);
        }

        registerModelListener(orderProcessor, new Listener());
        setupForm();

        updateTitle();
        // Fires on a completed click; a click while a request is running is ignored.
        buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While a request is running the click does nothing, so a second gateway request
				// cannot be queued.
				if (!orderProcessor.isUpdating()) {
					orderProcessor.setIsBuyFromExistingCardPreference(false);

					// Rounding up keeps a fractional sum fully covered, for example 1234.01
					// becomes 1235.
					int personalAmount = (int) Math.ceil(paymentOptions.order.sumToPay);
					userAction = new UserAction(UserActionType.OtherCardClick, personalAmount);
					orderProcessor.requestGateway(false, paymentOptions.order.id);
				}
			}
		});
    }

    /* Override methods */

    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing is true when the screen is closing for good rather than only pausing;
        // MainActivity is chosen when a login fragment exists, otherwise the failure screen.
        if (isFinishing() && needStartMainActivityOnFinishing) {
            startActivityOneInstance(new Intent(this, isLoginFragmentExists()
                    ? MainActivity.class : BuyResultFailureActivity.class));
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_USER_ACTION, userAction);
    }

    @Override public void updateView() {
        // The progress dialog follows the processor's updating flag, so this call also hides it
        // once a request ends.
        setProgressDialogVisibility(orderProcessor.isUpdating(), R.string.buy_cards_card_payment_request);

		boolean buttonVisible = false;
		// The container is shown only if at least one payment method has this sysName; the loop
		// keeps scanning after a match, which does not change the result.
		for (PaymentOptionsType.PaymentMethod method : paymentOptions.methods) {
			if ("BANKCARD_SIRENA".equals(method.sysName)) {
				buttonVisible = true;
			}
		}

		buyButtonContainer.setVisibility(buttonVisible ? View.VISIBLE : View.GONE);
	}

    @Override public void updateTitle() {

        // The title uses order.amount rounded up, while totalPrice below shows sumToPay as passed
        // to appendPrice without rounding.
        int amount = (int)Math.ceil(paymentOptions.order.amount);

        SpannedStringBuilder sb = new SpannedStringBuilder(this);
        sb.append(R.string.buy_cards_title).append(" ").appendPrice(amount, OzonCurrency.RUB);
        getSupportActionBar().setTitle(sb.build());

        SpannedStringBuilder totalSumBuilder = new SpannedStringBuilder(this);
        totalSumBuilder.append(R.string.buy_cards_to_pay_amount).append(" ").appendPrice(paymentOptions.order.sumToPay, OzonCurrency.RUB);
        totalPrice.setText(totalSumBuilder.build());
    }

    @OnClick(R.id.purchase) public void tapPurchase() {

        // The whole rounded sum is sent as personalAmount, with 0 and null for the remaining
        // arguments, and the same values are kept in userAction for a repeat after login.
        int personalAmount = (int) Math.ceil(paymentOptions.order.sumToPay);
        userAction = new UserAction(UserActionType.Payment, personalAmount);
        orderProcessor.requestPay(this, false, paymentOptions.order.id, personalAmount, 0, null);
    }

    @Override public void onAuthorized() {
        // userAction must already be set here; Payment repeats requestPay with the stored amount,
        // while OtherCardClick repeats the gateway request with true where the click passed false.
        switch (userAction.type) {
            case Payment:
                orderProcessor.requestPay(this, false, paymentOptions.order.id, userAction.personalAmount, 0, null);
                break;
            case OtherCardClick:
                orderProcessor.requestGateway(true, paymentOptions.order.id);
                break;
        }
    }

    /* Private methods */

    private void setupForm() {

        // The cast drops the fraction, so a balance of 500.75 counts as 500.
        int personalSum = (int) paymentOptions.balance.accountSaldo;

        String personalTotal = CommonUtils.getPrice(personalSum);
        SpannedStringBuilder ssbPersonal = new SpannedStringBuilder(this);
        ssbPersonal.append(getString(R.string.buy_cards_all)).append(" ").append(personalTotal)
                .append(" ").appendCurrencySymbol(OzonCurrency.RUB);
        personalTotalView.setText(ssbPersonal.build());

        // Available credit is the limit minus the blocked amount, also truncated; it is negative
        // when more is blocked than the limit.
        int creditSum = (int) (paymentOptions.balance.creditLimit - paymentOptions.balance.blocked);

        String creditTotal = CommonUtils.getPrice(creditSum);
        SpannedStringBuilder ssbCredit = new SpannedStringBuilder(this);
        ssbCredit.append(getString(R.string.buy_cards_all)).append(" ").append(creditTotal)
                .append(" ").appendCurrencySymbol(OzonCurrency.RUB);
        creditTotalView.setText(ssbCredit.build());

        // setup time left
        Calendar timeLimit = (Calendar) paymentOptions.order.timeLimitClient.getCalendar().clone();
        // The calendar is cloned so that moving it back three hours does not change the order's
        // own time limit.
        timeLimit.add(Calendar.HOUR_OF_DAY, -3);
        timeLeftView.setText(BuyActivity.formatTimeLeft(this, timeLimit.getTimeInMillis()));

        int sumToPay = (int) Math.ceil(paymentOptions.order.sumToPay);

        // Worked example with sumToPay 1000, personal 600 and credit 300: personalOff is 600 and
        // 400 remains, creditOff is 300 and 100 remains, so the insufficient-funds view is shown.
        if (personalSum > 0) {
            int personalOff;
            if (personalSum >= sumToPay) {
                personalOff = sumToPay;
                sumToPay = 0;
            } else {
                personalOff = personalSum;
                sumToPay -= personalSum;
            }
            personalPaymentView.setText(String.valueOf(personalOff));
        } else  {
            personalLayout.setVisibility(View.GONE);
        }

        // The credit layout is hidden only when creditSum is exactly 0; when it is negative, or
        // when the personal balance already covered everything, the layout stays visible and
        // creditPaymentView keeps its layout text.
        if (creditSum > 0 && sumToPay > 0) {
            int creditOff;
            if (creditSum >= sumToPay) {
                creditOff = sumToPay;
                sumToPay = 0;
            } else {
                creditOff = creditSum;
                sumToPay -= creditSum;
            }
            creditPaymentView.setText(String.valueOf(creditOff));
        }  else if (creditSum == 0) {
            creditLayout.setVisibility(View.GONE);
        }

        // Any remainder after both sources means the account cannot pay, so the time left and the
        // account payment block give way to the insufficient-funds view.
        if (sumToPay > 0) {
            timeLeftView.setVisibility(View.GONE);
            accountPaymentLayout.setVisibility(View.GONE);
            insufficientFundsView.setVisibility(View.VISIBLE);
        }
    }

    /* Inner type */

    private class Listener implements ModelBase.Listener {

        @Override public void onStateChanged() {
            // Nothing is decided while a request runs; results are handled only once updating
            // ends.
            if (!orderProcessor.isUpdating()) {
                if (orderProcessor.getError() == null) {
                    if (OrderProcessor.State.Payment == orderProcessor.getState()) {
                        // In the Payment state the options are read again; an empty status or one
                        // still expecting payment or a surcharge keeps this screen, and any other
                        // status counts as paid.
                        paymentOptions = getModel().orderProcessor.getPaymentOptions();

                        if (TextUtils.isEmpty(paymentOptions.order.status) ||
                                ("ClientOrderExpectsPayment".equals(paymentOptions.order.status) ||
                                        "ClientOrderExpectsSurcharge".equals(paymentOptions.order.status))) {
                            // order still awaits payment: stay on this screen
                        } else {
                            // Cleared before finish so that onPause does not also open the
                            // fallback screen.
                            needStartMainActivityOnFinishing = false;
                            finish();
                            Intent intent = new Intent(JuridicPurchaseActivity.this, BuyResultSuccessActivity.class);
                            intent.putExtra("purchased_with_account", true);
                            startActivityOneInstance(intent);
                        }

                    } else {
                        needStartMainActivityOnFinishing = false;
                        finish();
                        // For an other-card click with no gateway URL the order is treated as
                        // done; every other case, including a Payment action, goes to the gateway
                        // screen.
                        if (userAction.type == UserActionType.OtherCardClick && orderProcessor.getGatewayUrl() == null) {
                            startActivityOneInstance(new Intent(JuridicPurchaseActivity.this, BuyResultSuccessActivity.class));
                        } else {
                            startActivityOneInstance(new Intent(JuridicPurchaseActivity.this, BuyGatewayActivity.class));
                        }
                    }
                } else {
                    // Errors are checked in this order: network, server, not authorized (which
                    // shows the login form with the buyer's stored email and phone), payment error
                    // with its own message, then an unknown-error alert.
                    if (orderProcessor.getError().isNetworkError()) {
                        showWarningInternetAlert();
                    } else if (orderProcessor.getError().isServerError()) {
                        showWarningServerAlert();
                    } else if (orderProcessor.getError().getErrorType() == OrderProcessor.Error.NotAuthorized) {
                        showLoginFragment(R.id.view_content, false, getModel().profile.getBuyEmail(), getModel().profile.getBuyPhone());
                    } else if (OrderProcessor.Error.PaymentError == orderProcessor.getError().getErrorType()) {
                        showAlert(orderProcessor.getError().getMessage());
                    } else {
                        showErrorUnknownAlert();
                    }
                }
            }
            // Runs on every state change, including while updating, so the progress dialog and the
            // buy button container stay in step with the processor.
            updateView();
        }
    }
}
