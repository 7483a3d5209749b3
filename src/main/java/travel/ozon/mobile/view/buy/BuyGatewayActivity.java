/*
 * Shows the payment gateway page in a WebView and turns both its in-app redirects and the shared
 * order processor's state changes into moves to the success or failure screen. onCreate loads the
 * processor's gateway URL and then registers Listener; ViewClient catches URLs with the
 * OZON_SCHEME prefix, and Listener reloads the page or finishes once a request completes. Both
 * inner classes share mNeedStartFailureActivityOnFinishing: finishing while it is still true makes
 * onPause open the failure screen, so every success path clears it before calling finish.
 */
package travel.ozon.mobile.view.buy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import travel.ozon.mobile.R;
import travel.ozon.mobile.model.buy.OrderProcessor;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.DefaultWebClient;
import travel.ozon.mobile.view.common.ProgressBarActivity;

public class BuyGatewayActivity extends ProgressBarActivity {

    private static final String OZON_SCHEME = "ozontravelapp";

    private OrderProcessor mOrderProcessor;
    private WebView mWebView;
    /**
     * Starts true, so any finish that no success path cleared, including a back press or a
     * "Failed" redirect, leads to the failure screen.
     */
    private boolean mNeedStartFailureActivityOnFinishing = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithToolbar(R.layout.buy_gateway);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        mOrderProcessor = getModel().orderProcessor;
        mWebView = (WebView) findViewById(R.id.web);
        CommonUtils.prepareWebView(mWebView, false, new ViewClient());
        loadUrl();
        registerModelListener(mOrderProcessor, new Listener());
        getSupportActionBar().setTitle(R.string.buy_gateway_title);
    }

    private void loadUrl() {
        mWebView.loadUrl(mOrderProcessor.getGatewayUrl());
    }

    @Override
    protected void onUpdateClick() {
        mWebView.reload();
    }

    @Override
    public void updateView() {
        setProgressDialogVisibility(mOrderProcessor.isUpdating(), R.string.buy_gateway_request);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing separates really closing from merely going to the background, where no
        // screen must be started.
        if (isFinishing() && mNeedStartFailureActivityOnFinishing) {
            startActivityOneInstance(new Intent(this, BuyResultFailureActivity.class));
        }
    }

    private class ViewClient extends DefaultWebClient {

        public ViewClient() {
            super(BuyGatewayActivity.this);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Scheme URLs always return true, so the WebView never tries to load them; every other
            // URL returns false and loads normally.
            boolean handled = false;
            if (url.startsWith(OZON_SCHEME)) {
                if (url.endsWith("Success")) {
                    // Cleared before finish, otherwise onPause would open the failure screen as
                    // well as the success screen.
                    mNeedStartFailureActivityOnFinishing = false;
                    finish();
                    startActivityOneInstance(new Intent(BuyGatewayActivity.this, BuyResultSuccessActivity.class));
                } else if (url.endsWith("Receipt")) {
                    // Starts a card authorization with the stored gateway URL; its outcome arrives
                    // through Listener, which either loads the new gateway URL or finishes with
                    // success.
                    mOrderProcessor.requestCardAuthorize(mOrderProcessor.getOrderGatewayDatabaseModel().get().gatewayUrl);
                }
                // A separate if rather than else: a "Failed" suffix finishes with the flag still
                // true, so onPause opens the failure screen.
                if (url.endsWith("Failed")) {
                    finish();
                }
                handled = true;
            }
            return handled;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            setProgressVisibility(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setProgressVisibility(false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
           view.stopLoading();
        }
    }

    private class Listener implements ModelBase.Listener {

        @Override
        public void onStateChanged() {
            // Acts only once the request has completed, yet updateView runs on every change so the
            // progress dialog follows isUpdating.
            if (!mOrderProcessor.isUpdating()) {
                if (mOrderProcessor.getError() == null) {
                    // A successful request with no gateway URL left means no further gateway step
                    // is needed, which is treated as a completed purchase.
                    if (mOrderProcessor.getGatewayUrl() == null) {
                        mNeedStartFailureActivityOnFinishing = false;
                        finish();
                        startActivityOneInstance(new Intent(BuyGatewayActivity.this, BuyResultSuccessActivity.class));
                    } else {
                        loadUrl();
                    }
                } else {
                    if (mOrderProcessor.getError().isNetworkError()) {
                        showWarningInternetAlert();
                    } else if (mOrderProcessor.getError().isServerError()) {
                        showWarningServerAlert();
                    } else {
                        // Other errors simply finish; with the flag still true, onPause then opens
                        // the failure screen.
                        finish();
                    }
                }
            }
            updateView();
        }
    }
}
