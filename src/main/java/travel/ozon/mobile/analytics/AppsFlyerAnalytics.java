/*
 * Forwards the app's screen lifecycle and analytics events to the AppsFlyer SDK. The constructor
 * starts tracking and registers a listener whose callbacks only log the install conversion data
 * and attribution results. Of the lifecycle hooks, only onStart does anything: it resolves the
 * screen's form type and name through the base tracker and sends a "route" event for the airline
 * search results screen. onEvent maps three event types to AppsFlyer event names, with parameters
 * copied from the event map; every other type sends nothing.
 */
package travel.ozon.mobile.analytics;

import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

import travel.ozon.mobile.App;
import travel.ozon.mobile.utils.CommonUtils;

public class AppsFlyerAnalytics extends AnalyticTracker {

    /**
     * Developer key passed to startTracking once, in the constructor.
     */
    private static final String AppsFlyerAPIKey = "YOUR_APPSFLYER_DEV_KEY";
    private final static String TAG = "AppsFlyerAnalytics";
    private final Context mContext;
    private final AnalyticDataHelper mAnalyticDataHelper;
    /**
     * SDK singleton fetched in the constructor and used for every trackEvent call in this class.
     */
    AppsFlyerLib mAppsFlyerLib;


    public AppsFlyerAnalytics(Context context, AnalyticDataHelper analyticDataHelper) {
        mContext = context;
        mAnalyticDataHelper = analyticDataHelper;

        mAppsFlyerLib = AppsFlyerLib.getInstance();
        // startTracking receives the application object from App.getInstance() rather than the
        // context passed to the constructor.
        mAppsFlyerLib.startTracking(App.getInstance(), AppsFlyerAPIKey);


        // conversion data and deep link attribution callbacks
        mAppsFlyerLib.registerConversionListener(context, new AppsFlyerConversionListener() {

            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                CommonUtils.logI(TAG, "Success onInstallConversionDataLoaded");
                for (String attrName : conversionData.keySet())
                    CommonUtils.logI(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
                CommonUtils.logE(TAG, "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                // The attribution map is not read here; only the fact that the callback fired is
                // logged.
                CommonUtils.logI(TAG, "DEEP LINK WORKING");
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                CommonUtils.logE(TAG, "error onAttributionFailure : " + errorMessage);
            }
        });

    }

    @Override
    public void onCreate(Object object) {
    }

    @Override
    public void onClose(Object object) {
    }

    @Override
    public void onStart(Object object) {
        Map<String, Object> params = new HashMap<>();
        // Both lookups are keyed by the started object's class name and resolved by the base
        // tracker.
        IAnalytics.FormType formType = getFormTypeByClassName(CommonUtils.getClassName(object.getClass()));
        String screenName = getScreenNameByClassName( CommonUtils.getClassName(object.getClass()) );

        // Only the SearchResultsAirlines screen reports a route; any other screen, even one of
        // form type SearchResults, sends nothing.
        if (formType == IAnalytics.FormType.SearchResults && screenName.equals("SearchResultsAirlines")) {
            params.put("travelRoute", mAnalyticDataHelper.getTravelRoute());
            mAppsFlyerLib.trackEvent(mContext, "route", params);
        }
    }

    @Override
    public void onStop(Object object) {
    }

    @Override
    public void onResume(Object object) {
    }

    @Override
    public void onPause(Object object) {
    }

    @Override
    public void onEvent(IAnalytics.EventType eventType, Map<String, Object> eventValue) {
        CommonUtils.logD(TAG, eventType.toString());
        Map<String, Object> params = new HashMap<>();

        // Event types without a case fall through the switch, so params stays empty and nothing is
        // sent.
        switch (eventType) {
            // Both payment cases share one parameter set: transactionId from the event map is
            // stored as orderId and transactionTotal is copied as is, so a missing key puts a null
            // value into the HashMap.
            case PaymentMethodChoose:
            case OpenBuyResultSuccessScreen:
                params.put("orderId", eventValue.get("transactionId"));
                params.put("transactionTotal", eventValue.get("transactionTotal"));

                // Choosing a payment method is reported as "booking", and reaching the success
                // screen is reported as "transaction".
                if (eventType == IAnalytics.EventType.OpenBuyResultSuccessScreen) {
                    mAppsFlyerLib.trackEvent(mContext, "transaction", params);
                } else {
                    mAppsFlyerLib.trackEvent(mContext, "booking", params);
                }
                break;

            case UserAuth:
                // The client id is read from the map's "eventValue" key, not from a "clientId"
                // key.
                params.put( "clientId", eventValue.get("eventValue") );

                mAppsFlyerLib.trackEvent(mContext, "authentication", params);
                break;

        }

    }


}
