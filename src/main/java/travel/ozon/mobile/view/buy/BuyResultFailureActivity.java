/*
 * Shows a payment failure message and lets the user retry paying for the same order. The order id
 * comes from an order stored as JSON in Preferences when one is present, otherwise from the order
 * processor's booking id. The retry button and onAuthorized both request payment options, and
 * udpateListener routes the result: a cancelled order shows an error, otherwise the juridic or
 * fisic purchase screen or the gateway opens, while errors show alerts or a login form. Finishing
 * without the startActivity helper opens MainActivity from onPause, and every destroy calls
 * saveFakeOrder.
 */
package travel.ozon.mobile.view.buy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.buy.OrderProcessor;
import travel.ozon.mobile.model.buy.dto.Order;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.view.common.AuthorizedListener;
import travel.ozon.mobile.view.common.BaseActivity;
import travel.ozon.mobile.view.start.MainActivity;

public class BuyResultFailureActivity extends BaseActivity implements View.OnClickListener, AuthorizedListener {

    private OrderProcessor mOrderProcessor;
    private TextView mTextOrderInfo;
    private Button mButtonRetry;
    /**
     * Cleared only by the startActivity helper, so the Done button and the back button both end at
     * MainActivity.
     */
    private boolean mNeedStartMainActivityOnFinishing = true;
    private String mOrderId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithToolbar(R.layout.buy_result_failure);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        mOrderProcessor = getModel().orderProcessor;
        mTextOrderInfo = (TextView) findViewById(R.id.text_order_info);
        mButtonRetry = (Button) findViewById(R.id.button_retry);

        // fromJson runs only when the preference holds a value; a null preference leaves the order
        // null.
        Order bookingFromOrdersOrder = Preferences.INSTANCE.bookingFromOrdersOrder.get()==null ? null : App.getGson().fromJson(Preferences.INSTANCE.bookingFromOrdersOrder.get(), Order.class);
        getModel().profile.getProfileEmail();
        if(bookingFromOrdersOrder==null) {
            getModel().profile.getBuyEmail();
        }
        // Example: with no stored order, a retry uses the processor's booking order id; with a
        // stored order, its own id is used instead.
        if(bookingFromOrdersOrder==null) {
            mOrderId = mOrderProcessor.getBookingOrderId();
        } else {
            mOrderId = bookingFromOrdersOrder.getOrderId();
        }
        mTextOrderInfo.setText(getString(R.string.buy_result_failure_message));
        mButtonRetry.setOnClickListener(this);
        registerModelListener(mOrderProcessor, new udpateListener());
        updateTitle();
    }

    private void saveFakeOrder() {
        App.getInstance().model.bookingHolder.saveTempOrdersResponceType();
    }

    @Override
    public void updateView() {
        setProgressDialogVisibility(mOrderProcessor.isUpdating(), R.string.common_wait);
    }

    @Override
    public void updateTitle() {
        getSupportActionBar().setTitle(R.string.buy_result_failure_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id doubles as the menu item id, which is what onOptionsItemSelected
        // matches against.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, R.string.common_done, Menu.NONE, R.string.common_done), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs whenever the activity is destroyed, not only when the user leaves this screen.
        saveFakeOrder();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.string.common_done:
                // Finishes with the flag still set, so onPause opens MainActivity.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_retry:
                // Retries with false; onAuthorized sends the same request with true once login
                // succeeds.
                mOrderProcessor.requestPaymentOptions(false, mOrderId);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing() && mNeedStartMainActivityOnFinishing) {
            startActivityOneInstance(new Intent(this, MainActivity.class));
        }
    }

    @Override
    public void onAuthorized() {
        // Reached after the login fragment shown for a NotAuthorized error reports success, which
        // repeats the payment options request.
        mOrderProcessor.requestPaymentOptions(true, mOrderId);
    }

    private void startActivity(Class<?> activityClass) {
        // Cleared before finish so that onPause does not also open MainActivity over the chosen
        // screen.
        mNeedStartMainActivityOnFinishing = false;
        finish();
        startActivityOneInstance(new Intent(BuyResultFailureActivity.this, activityClass));
    }

    private class udpateListener implements ModelBase.Listener {

        @Override
        public void onStateChanged() {
            if (!mOrderProcessor.isUpdating()) {
                if (mOrderProcessor.getError() == null) {
                    // Any state other than PaymentOptions after a successful request sends the
                    // user to the gateway page.
                    if (mOrderProcessor.getState() == OrderProcessor.State.PaymentOptions) {
                        // A "ClientOrderCancelled" status keeps the user on this screen with an
                        // error instead of opening a purchase screen.
                        if ("ClientOrderCancelled".equals(mOrderProcessor.getPaymentOptions().order.status)) {
                            showErrorAlert(R.string.buy_order_cancelled_error);
                        } else {
                            if (mOrderProcessor.getPaymentOptions().isClientJuridic()) {
                                startActivity(JuridicPurchaseActivity.class);
                            } else {
                                startActivity(FisicPurchaseActivity.class);
                            }
                        }
                    } else {
                        startActivity(BuyGatewayActivity.class);
                    }
                } else {
                    if (mOrderProcessor.getError().isNetworkError()) {
                        showWarningInternetAlert();
                    } else if (mOrderProcessor.getError().isServerError()) {
                        showWarningServerAlert();
                    } else if (mOrderProcessor.getError().getErrorType() == OrderProcessor.Error.NotAuthorized) {
                        // The login form is prefilled with the buy email and phone; a successful
                        // login comes back through onAuthorized.
                        showLoginFragment(R.id.view_content, false, getModel().profile.getBuyEmail(), getModel().profile.getBuyPhone());
                    } else {
                        showWarningAlert(R.string.buy_gateway_request_error);
                    }
                }
            }
            updateView();
        }
    }
}
