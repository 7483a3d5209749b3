/*
 * Shows one document of an order (route receipt, fare conditions, check coupon or hotel coupon) in
 * a zoomable WebView, chosen by the ACT_OPTION and ORDER_ID_KEY intent extras. onCreate renders
 * the document JSON cached in Preferences, the refresh button asks orders.documetsUpdateManager
 * for fresh documents, and setDocument renders any document whose order id matches. The print
 * button hands the WebView to the system print service, and onStop aborts pending order requests.
 */
package travel.ozon.mobile.view.buy;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Html;
import android.webkit.WebView;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.buy.Orders;
import travel.ozon.mobile.model.buy.dto.DocumentsResponseType;
import travel.ozon.mobile.model.buy.dto.FareCondition;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.RefreshPrintBarActivity;

public class DocumentsActivity extends RefreshPrintBarActivity {

    public static final String TAG = "DocumentsActivity";

    private Orders orders;

    public static final String ACT_OPTION = "act_option";
    public static final int OPTION_ROUTE_LIST = 0;
    public static final int OPTION_FARE_CONDITIONS = 1;
    public static final int OPTION_AEROEXPRESS = 2;
    public static final int OPTION_INSURANCE = 3;
    public static final int OPTION_CHECK_COUPON = 4;
    public static final int OPTION_HOTEL_COUPON = 5;
    public static final String ORDER_ID_KEY = "order_id_key";
    private String orderId;

    private WebView mWebView;

    /**
     * Route list is the default whenever the intent does not say which document to show.
     */
    private int actOption = OPTION_ROUTE_LIST;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithToolbar(R.layout.web);

        orders = getModel().orders;

        // A missing ORDER_ID_KEY leaves orderId null; setDocument then returns early for every
        // document, since getOrderId().equals(null) is false.
        actOption = getIntent().getIntExtra(ACT_OPTION, OPTION_ROUTE_LIST);
        orderId = getIntent().getStringExtra(ORDER_ID_KEY);
        mWebView = (WebView) findViewById(R.id.web);

        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setBuiltInZoomControls(true);

        CommonUtils.prepareWebView(mWebView, true);
        // savedInstanceState is null only on first creation, so recreating the screen does not
        // count the checkout twice.
        if (savedInstanceState == null) {
            getApp().getAnalytics().getAnalyticDataHelper().incrementCheckoutCount();
        }

        //load saved data
        DocumentsResponseType dt = App.getGson().fromJson(Preferences.INSTANCE.documentCurrentOrder.get(), DocumentsResponseType.class);
        // When nothing was parsed, the page stays empty until a refresh delivers a document.
        if (dt != null) {
            setDocument(dt);
        }
    }

    @Override
    protected void onUpdateClick() {
        orders.documetsUpdateManager.requestOrderDocuments(orderId);
    }

    @Override
    protected void onPrintClick() {
        createWebPrintJob(mWebView);
    }

    @Override
    protected void onStop() {
        super.onStop();
        orders.abortRequest();
    }

    /**
     * Posted with a 100 ms delay so the scroll runs after the current loadData call, returning
     * each newly shown document to its top-left corner.
     */
    public void scrolView() {
        mWebView.postDelayed(new Runnable() {
            public void run() {
                mWebView.scrollTo(0, 0);
            }
        }, 100);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void createWebPrintJob(WebView webView) {
        // Printing needs KitKat or later; on older versions the print button does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Get a PrintManager instance
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

            // Get a print adapter instance
            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

            // The job name is the app name followed directly by the document name, with no
            // separator.
            String jobName = getString(R.string.app_name) + getResources().getString(R.string.common_print_doc_name);

            // Create a print job with name and adapter instance
            printManager.print(jobName, printAdapter,
                    new PrintAttributes.Builder().build());
        }
    }

    public void setDocument(DocumentsResponseType document) {
        // Documents for other orders are ignored, so a cached or late result never replaces the
        // page of the order shown here.
        if (document == null || !document.getOrderId().equals(orderId)) {
            return;
        }
        switch (actOption) {
            case OPTION_ROUTE_LIST:
                // Each step is checked for null; a partial document leaves the title and page
                // unchanged.
                if (document.routeReceipt != null && document.routeReceipt.receipt != null && document.routeReceipt.receipt.ItineraryReceipt != null) {
                    getSupportActionBar().setTitle(document.routeReceipt.title);

                    String result = document.routeReceipt.receipt.ItineraryReceipt;
                    mWebView.getSettings().setJavaScriptEnabled(true);
                    // Html.fromHtml parses the receipt and toString drops its markup and decodes
                    // entities, so escaped markup such as "&lt;b&gt;" becomes "<b>", which
                    // loadData then renders as HTML.
                    mWebView.loadData(Html.fromHtml(result).toString(), "text/html; charset=UTF-8", null);
                    mWebView.zoomOut();
                    scrolView();
                }
                break;
            case OPTION_FARE_CONDITIONS:
                if (document.fareConditions != null && document.fareConditions.conditions != null) {
                    getSupportActionBar().setTitle(document.fareConditions.title);

                    String result = "";
                    // Each condition is joined with a leading space; conditions "A" and "B" give "
                    // A B".
                    for (FareCondition f : document.fareConditions.conditions) {
                        result += " " + f.condition;
                    }
                    // Order matters: line breaks become <br/> first, then every space becomes
                    // &nbsp;. The <br/> contains no space, so it survives. Example: " A B\nC"
                    // gives "&nbsp;A&nbsp;B<br/>C".
                    result = result.replaceAll("\r\n|\n", "<br/>").replaceAll(" ", "&nbsp;");
                    mWebView.getSettings().setJavaScriptEnabled(true);
                    mWebView.loadData(result, "text/html; charset=UTF-8", null);
                    mWebView.zoomOut();
                    scrolView();
                }
                break;
            case OPTION_AEROEXPRESS:
                // The aeroexpress and insurance options leave the title and page unchanged.
                break;
            case OPTION_INSURANCE:
                break;
            case OPTION_CHECK_COUPON:
                if (document.checkCoupon != null && document.checkCoupon.text != null) {
                    getSupportActionBar().setTitle(document.checkCoupon.title);

                    String result = document.checkCoupon.text;
                    // Coupon text is loaded as it is, without the HTML unescaping used for the
                    // route receipt and without enabling JavaScript here.
                    mWebView.loadData(result, "text/html;   charset=utf-8", null);
                    mWebView.zoomOut();
                    scrolView();
                }
                break;
            case OPTION_HOTEL_COUPON:
                if (document.hotelCoupon != null && document.hotelCoupon.text != null) {
                    getSupportActionBar().setTitle(document.hotelCoupon.title);
                    String result = document.hotelCoupon.text;
                    mWebView.loadData(result, "text/html;   charset=utf-8", null);
                    mWebView.zoomOut();
                    scrolView();
                }
                break;
        }
    }
}
