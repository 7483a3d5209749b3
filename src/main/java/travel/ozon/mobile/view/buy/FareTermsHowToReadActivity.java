/*
 * Opens a screen that shows a bundled HTML guide on reading fare rules in a WebView, loaded from
 * the app's assets.
 */
package travel.ozon.mobile.view.buy;

import android.os.Bundle;
import android.webkit.WebView;

import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.BaseActivity;

public class FareTermsHowToReadActivity extends BaseActivity {
	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithToolbar(R.layout.web);
		mWebView = (WebView) findViewById(R.id.web);

		CommonUtils.prepareWebView(mWebView, true);

		mWebView.loadUrl("file:///android_asset/htmls/ru_how_to_read_terms.html");

        // Counted only when the screen is first created, not when it is recreated.
        if (savedInstanceState == null){
            getApp().getAnalytics().getAnalyticDataHelper().incrementCheckoutCount();
        }
	}

}
