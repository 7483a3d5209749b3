/*
 * Sends link clicks inside a WebView to other apps through ACTION_VIEW intents. It replaces failed
 * page loads with a not-found message kept in the settings database.
 */
package travel.ozon.mobile.utils;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import travel.ozon.mobile.App;
import travel.ozon.mobile.view.common.BaseActivity;

public class DefaultWebClient extends WebViewClient {

    private static final String ASSET_URI_PREFIX = "file:///android_asset/htmls/";
    private final BaseActivity mActivity;

    public DefaultWebClient(BaseActivity activity) {
        this.mActivity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if(url.startsWith(ASSET_URI_PREFIX)){
            url = url.substring(ASSET_URI_PREFIX.length());
        }
        if (url.startsWith("www."))
            url = "http://" + url;
        try {
            mActivity.startActivityOneInstance(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable ignored) {
        }
        // Returning true keeps the WebView from loading the URL itself, even when starting the
        // activity threw and the error was swallowed.
        return true;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        view.stopLoading();
        CommonUtils.logD("ISN_TAG", "onReceivedError view.getUrl() " + view.getUrl());
        if (view.getUrl() != null && (view.getUrl().startsWith("http://") || (view.getUrl().startsWith("https://") && !CommonUtils.isNetworkAvailable(view.getContext())))) {
            String data = App.getInstance().model.settingsDatabaseModel.get404Message();
            CommonUtils.loadData(data, view);
        } else {
            super.onReceivedError(view, request, error);
        }
    }
}
