/*
 * Shows an offer text in a web view, either from an HTML file bundled in the app's assets or from
 * HTML stored in the settings database, depending on the offer type passed in the intent. It also
 * counts one checkout in analytics each time the screen is first created.
 */
package travel.ozon.mobile.view.buy;

import android.os.Bundle;
import android.webkit.WebView;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.BaseActivity;

public class OfferActivity extends BaseActivity {

    public static final String TAG = "OfferActivity";

    public static int OFFER_AVIA = 0;
    public static int OFFER_RAILWAY = 1;
    public static String OFFER_TYPE = "offer_type";

    private WebView mWebView;


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithToolbar(R.layout.web);

        // A missing extra defaults to OFFER_AVIA, and any value other than OFFER_AVIA loads the
        // railway offer.
        int currentOfferType = getIntent().getIntExtra(OFFER_TYPE, OFFER_AVIA);

        mWebView = (WebView) findViewById(R.id.web);
        CommonUtils.prepareWebView(mWebView, true);

        if (currentOfferType == OFFER_AVIA) {
            mWebView.loadUrl("file:///android_asset/htmls/ru_offer.html");
        } else {
            String html = App.getInstance().model.settingsDatabaseModel.getRailwayOfferHTML();
            mWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        }

        // savedInstanceState is null only on the first creation, so a rotation does not count the
        // checkout twice.
        if (savedInstanceState == null) {
            getApp().getAnalytics().getAnalyticDataHelper().incrementCheckoutCount();
        }
    }
}
