/*
 * Forwards a few analytics signals to Yandex.Metrica. The constructor activates the SDK and turns
 * on automatic activity tracking, so it must run before any report call. onStart reports a route
 * event for one search-results screen, and onEvent copies payment and authentication values under
 * new keys into a fresh map before reporting them. The other lifecycle callbacks do nothing, and
 * other event types are only logged.
 */
package travel.ozon.mobile.analytics;

import android.content.Context;

import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

import travel.ozon.mobile.App;
import travel.ozon.mobile.utils.CommonUtils;

/*
    представлет собой класс организующий взаимодействие с Yandex-сервисом
 */
public class YandexAnalitics extends AnalyticTracker {

    private static final String TAG = "YandexAnalytics";
    private static final String YandexAPIKey = "YANDEX_METRICA_API_KEY";
    private final Context mContext;
    private final AnalyticDataHelper mAnalyticDataHelper;

    public YandexAnalitics(Context context, AnalyticDataHelper analyticDataHelper) {
        mContext = context;
        mAnalyticDataHelper = analyticDataHelper;
        // Activation uses the context passed in, while auto-tracking is bound to
        // App.getInstance(), so that singleton must already exist when this tracker is built.
        YandexMetrica.activate(mContext, YandexAPIKey);

        //Отслеживание активности пользователей с использованием Yandex.Metrica SDK для Android
        YandexMetrica.enableActivityAutoTracking(App.getInstance());
    }

    @Override
    public void onCreate(Object sender) {

    }

    @Override
    public void onClose(Object sender) {

    }

    @Override
    public void onStart(Object sender) {
        Map<String, Object> eventValues = new HashMap<>();
        FormType formType = getFormTypeByClassName(CommonUtils.getClassName(sender.getClass()));
        String screenName = getScreenNameByClassName(CommonUtils.getClassName(sender.getClass()));

        // Only the airlines results screen triggers a report. Both the form type and the screen
        // name are looked up in the base class from the sender's class name, so a null sender
        // fails here.
        if (formType == FormType.SearchResults &&
            screenName.equals("SearchResultsAirlines"))
        {
            eventValues.put("travelRoute", mAnalyticDataHelper.getTravelRoute());
            YandexMetrica.reportEvent("route", eventValues);
        }
    }

    @Override
    public void onStop(Object sender) {

    }

    @Override
    public void onResume(Object sender) {

    }

    @Override
    public void onPause(Object sender) {

    }

    /*
        onEvent - используется для отслеживания событий в приложении;
     */
    @Override
    public void onEvent(EventType eventType, Map<String, Object> eventValues) {

        CommonUtils.logD(TAG, eventType.toString());
        Map<String, Object> eventValuesModifed = new HashMap<>();

        // For the three handled types eventValues must be non-null. For example, a success-screen
        // event with transactionId 42 is sent as "transaction" with orderId 42, while
        // PaymentMethodChoose with the same map is sent as "booking". UserAuth sends eventValue as
        // clientId.
        switch (eventType) {

            case PaymentMethodChoose:
            case OpenBuyResultSuccessScreen:
                eventValuesModifed.put("orderId", eventValues.get("transactionId"));
                eventValuesModifed.put("transactionTotal", eventValues.get("transactionTotal"));

                if (eventType == EventType.OpenBuyResultSuccessScreen) {
                    YandexMetrica.reportEvent("transaction", eventValuesModifed);
                }
                else {
                    YandexMetrica.reportEvent("booking", eventValuesModifed);
                }
                break;
            case UserAuth:
                eventValuesModifed.put("clientId", eventValues.get("eventValue"));
                YandexMetrica.reportEvent("authentication", eventValuesModifed);
                break;
        }
    }
}
