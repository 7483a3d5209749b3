/*
 * Forwards each lifecycle callback and event to every provider built in the constructor, all of
 * which share one AnalyticDataHelper. The Google Analytics tracker joins the list only when
 * isGaAvailable() is true; the Yandex, AppsFlyer and Branch trackers are always added. Calls reach
 * providers in that order.
 */
package travel.ozon.mobile.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class Analytics implements IAnalytics {

    /**
     * The order of adds sets the order in which every forwarded call reaches the providers.
     */
    private final List<IAnalytics> mAnalitycs = new ArrayList<>();
    private final GAAnalytics mGAAnalytics;
    private final YandexAnalitics mYandexAnalitics;
    private final AppsFlyerAnalytics mAppsFlyerAnalytics;
    private final BranchIOAnalytics mBranchIOAnalytics;
    private final AnalyticDataHelper mAnalyticDataHelper = new AnalyticDataHelper();

    public Analytics(Context context) {
        mGAAnalytics = new GAAnalytics(context, mAnalyticDataHelper);
        // mGAAnalytics is created either way and still returned by getGAAnalytics, even when it is
        // left out of the forwarding list.
        if (mGAAnalytics.isGaAvailable()) {
            mAnalitycs.add(mGAAnalytics);
        }

        mYandexAnalitics = new YandexAnalitics(context, mAnalyticDataHelper);
        mAnalitycs.add(mYandexAnalitics);

        mAppsFlyerAnalytics = new AppsFlyerAnalytics(context, mAnalyticDataHelper);
        mAnalitycs.add(mAppsFlyerAnalytics);

        // The Branch tracker receives the GA client id under "GAClientID" only when GA is
        // available, and otherwise an empty table. Hashtable rejects null values, so a null client
        // id would throw NullPointerException here.
        Hashtable parameters = new Hashtable<>();
        if (mGAAnalytics.isGaAvailable()) {
            parameters.put("GAClientID", mGAAnalytics.getClientId());
        }
        mBranchIOAnalytics = new BranchIOAnalytics(context, mAnalyticDataHelper, parameters);
        mAnalitycs.add(mBranchIOAnalytics);
    }

    public AnalyticDataHelper getAnalyticDataHelper() {
        return mAnalyticDataHelper;
    }

    public GAAnalytics getGAAnalytics() {
        return mGAAnalytics;
    }

    @Override
    public void onCreate(Object activity) {
        for (IAnalytics item : mAnalitycs) {
            item.onCreate(activity);
        }
    }

    @Override
    public void onClose(Object activity) {
        for (IAnalytics item : mAnalitycs) {
            item.onClose(activity);
        }
    }

    @Override
    public void onStart(Object activity) {
        for (IAnalytics item : mAnalitycs) {
            item.onStart(activity);
        }
    }

    @Override
    public void onStop(Object activity) {
        for (IAnalytics item : mAnalitycs) {
            item.onStop(activity);
        }
    }

    @Override
    public void onResume(Object activity) {
        for (IAnalytics item : mAnalitycs) {
            item.onResume(activity);
        }
    }

    @Override
    public void onPause(Object activity) {
        for (IAnalytics item : mAnalitycs) {
            item.onPause(activity);
        }
    }

    @Override
    public void onEvent(EventType event, Map<String, Object> eventValue) {
        // Every provider receives the same eventValue map object, so a change one provider makes
        // to it is seen by the providers after it.
        for (IAnalytics item : mAnalitycs) {
            item.onEvent(event, eventValue);
        }
    }

}
