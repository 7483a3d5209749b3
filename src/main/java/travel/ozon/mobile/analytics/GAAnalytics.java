/*
 * Turns app screen openings and user actions into key/value maps and pushes them into the Google
 * Tag Manager data layer. The constructor checks Google Play services, gets the data layer, reads
 * the Analytics client id, records the session start and begins loading the container; if the
 * services check fails or the data layer is null, mIsGaAvailable stays false and nothing is sent.
 * onStart builds a screen-open map from the activity's class name, and onEvent builds a map from a
 * switch on the event type, often merging a payload made by one of the public get...Map builders.
 * Both hand the map to sendMessageWithInfo, which adds identity and session keys and starts a
 * PushTask. PushTask pushes the map on a background thread and then pushes the same keys again
 * with null values.
 */
package travel.ozon.mobile.analytics;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import travel.ozon.mobile.R;
import travel.ozon.mobile.model.buy.OrderProcessor;
import travel.ozon.mobile.model.common.ModelError;
import travel.ozon.mobile.model.fares.Fares;
import travel.ozon.mobile.model.fares.dto.Price;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.buy.BuyComputePriceActivity;

/**
 * Only activity starts and onEvent calls produce pushes; the other lifecycle callbacks do nothing
 * here.
 */
public class GAAnalytics extends AnalyticTracker {
    private static final String TAG = "GAAnalytics";

    /**
     * Supplies the current search and booking values (route, airline, dates, prices, user id),
     * which are read at the moment each map is built, not cached.
     */
    private final AnalyticDataHelper mAnalyticDataHelper;
    /**
     * Gate checked by onStart, onEvent and sendMessageWithInfo; it is false when Play services is
     * not SUCCESS or the data layer is null, and it never turns true after construction.
     */
    private boolean mIsGaAvailable;

    private GoogleAnalytics mGoogleAnalytics;

    /**
     * Container id passed to loadContainerPreferNonDefault, with R.raw.gtm_default_container as
     * the bundled default.
     */
    private static final String CONTAINER_ID = "GTM-TBL556";
    private TagManager mTagManager;
    private DataLayer mDataLayer;
    private final Context mContext;

    /**
     * The client id with every dash removed, used in the clientId, hitId and sessionId values; for
     * example "ab-cd-ef" becomes "abcdef".
     */
    private String mClientIdForMessage;
    /**
     * The client id exactly as read from the tracker, dashes kept; it stays null when GA is
     * unavailable.
     */
    private String mClientId;
    /**
     * Session start in whole Unix seconds, taken once per instance, so every hit from this object
     * shares one sessionId.
     */
    private long mSessionStart;

    public GAAnalytics(final Context context, final AnalyticDataHelper analyticDataHelper){
        super();
        mContext = context;
        mAnalyticDataHelper = analyticDataHelper;

        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS, such as missing or outdated services, disables all
        // tracking for this instance.
        mIsGaAvailable = googleAPI.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;

        if (mIsGaAvailable) {
            mTagManager = TagManager.getInstance(context);
            mDataLayer = mTagManager.getDataLayer();

            // Returning here leaves the tracker, client id and session start unset; that is
            // harmless only because the flag is now false and no send path runs.
            if(mDataLayer == null){
                mIsGaAvailable = false;
                return;
            }

            // Modify the log level of the logger to print out not only
            // warning and error messages, but also verbose, debug, info messages.
            mTagManager.setVerboseLoggingEnabled(true);

                mGoogleAnalytics = GoogleAnalytics.getInstance(context);
                // A tracker is created here so that its "&cid" field can be read, which yields the
                // Analytics client id for this install.
                final Tracker t = mGoogleAnalytics.newTracker("GiveMeClientID");
                mClientId = t.get("&cid");
                mClientIdForMessage = mClientId;
                t.enableAdvertisingIdCollection(true);

                //удаляем тире
                if (mClientIdForMessage != null) {
                    mClientIdForMessage = mClientIdForMessage.replaceAll("-", "");
                }
                // Divided by 1000 so the session start is in seconds, the same unit used for hitId
                // in sendMessageWithInfo.
                mSessionStart = System.currentTimeMillis() / 1000;

            // The container loads asynchronously; pushes made before it finishes still go into the
            // data layer.
            PendingResult<ContainerHolder> pending = mTagManager.loadContainerPreferNonDefault(CONTAINER_ID, R.raw.gtm_default_container);

            pending.setResultCallback(new ResultCallback<ContainerHolder>() {
                @Override
                public void onResult(final ContainerHolder containerHolder) {
                    // A failed load is only logged; mIsGaAvailable is not changed, so events keep
                    // being pushed.
                    if (!containerHolder.getStatus().isSuccess()) { //Container failed to load
                        CommonUtils.logD(TAG, "GA failure loading container");
                    }
                }
            });
        }


    }

    @Override
    public void onCreate(Object activity) {
    }

    @Override
    public void onClose(Object activity) {
    }

    /**
     * The class's simple name picks both the form type and the screen name; classes mapped to
     * FormType.Unknown send nothing, and the name is logged even when GA is unavailable.
     */
    @Override
    public void onStart(Object aBase) {
        CommonUtils.logD("OZTR", CommonUtils.getClassName(aBase.getClass()));
        if(mIsGaAvailable) {
            IAnalytics.FormType formType = getFormTypeByClassName(CommonUtils.getClassName(aBase.getClass()));
            String screenName = getScreenNameByClassName(CommonUtils.getClassName(aBase.getClass()));
            if(formType != IAnalytics.FormType.Unknown) {
                sendMessageWithInfo(getOpenCloseControllerInfo(true, formType, screenName));
            }
        }
    }

    public boolean isGaAvailable() {
        return mIsGaAvailable;
    }

    @Override
    public void onStop(Object activity) {
    }

    @Override
    public void onPause(Object activity) {
    }

    @Override
    public void onResume(Object activity) {
    }

    /**
     * Every map starts with "event" set to the generic value; each case adds fixed category,
     * action and label strings, and pass-through cases copy the caller's eventValue in full. Cases
     * that call putAll or eventValue.get need a non-null eventValue, since putAll(null) throws.
     */
    @Override
    public void onEvent(IAnalytics.EventType eventType, Map<String, Object> eventValue){
        CommonUtils.logD(TAG, eventType.toString());
        if(mIsGaAvailable) {
            Map<String, Object> info = new HashMap<>();
            info.put("event", "OWOX");
            switch (eventType) {
                case PaymentMethodChoose:
                    info.put("eventCategory", "Interactions");
                    info.put("eventAction", "click");
                    info.put("eventLabel", "paymentMethodChoose");
                    // Key names such as "travelDuaration" are sent exactly as spelled, so any
                    // renaming must also be made in the container configuration.
                    info.put("travelDuaration", mAnalyticDataHelper.getTravelDuration());
                    info.put("airline", mAnalyticDataHelper.getAirline());
                    info.put("passengersQuantity", mAnalyticDataHelper.getPassengersQuantity());
                    info.put("flightClass", mAnalyticDataHelper.getFlightClass());
                    info.put("owrtFlight", mAnalyticDataHelper.getOwrtFlight());
                    info.put("routesCount", mAnalyticDataHelper.getRoutesCount());
                    info.put("isoWeekDepartureDate", mAnalyticDataHelper.getIsoWeekDepartureDate());
                    info.put("flightInsurance", 0);
                    info.put("aeroexpress", 0);
                    info.put("userId", mAnalyticDataHelper.getUserId());
                    // userAuth is 1 when the helper has a user id and 0 when it is null.
                    info.put("userAuth", mAnalyticDataHelper.getUserId() == null ? 0 : 1);
                    info.put("pageType", "Gratitude");
                    // hitId, sessionId, userId and userAuth set here are overwritten with the same
                    // kinds of values by sendMessageWithInfo just before the push.
                    info.put("hitId", String.format("%d_%s", System.currentTimeMillis() / 1000, mClientIdForMessage));
                    info.put("sessionId", String.format("%d_%s", mSessionStart, mClientIdForMessage));
                    info.put("travelRoute", mAnalyticDataHelper.getTravelRoute());
                    info.put("startDate", mAnalyticDataHelper.getStartDate());
                    info.put("bookingWindow", mAnalyticDataHelper.getBookingWindow());
                    info.put("searchResultsQuantity", mAnalyticDataHelper.getSearchResultsQuantity());
                    info.put("useBookingQuantity", mAnalyticDataHelper.getUseBookingQuantity());
                    // Merged last, so any key in eventValue replaces the defaults set above for
                    // this event.
                    info.putAll(eventValue);
                    break;
                case FareTermsTranslate:
                    info.put("eventCategory", "Interactions");
                    info.put("eventAction", "switch");
                    info.put("eventLabel", "tariffInfo");
                    break;
                case AddedPaymentInfo:
                    info.put("eventCategory", "Conversions");
                    info.put("eventAction", "click");
                    info.put("eventLabel", "orderConfirm");
                    // The price is read from the helper at click time, not passed in by the
                    // caller.
                    info.put("eventValue", mAnalyticDataHelper.getFlightPrice());
                    break;
                case AppStarted:
                    info.put("eventCategory", "Conversions");
                    info.put("eventAction", "open");
                    info.put("eventLabel", "application");
                    info.putAll(eventValue);
                    break;
                case BuyFlight:
                    info.put("eventCategory", "Conversions");
                    info.put("eventAction", "click");
                    info.put("eventLabel", "buyButton");
                    break;
                case Menu:
                    // The menu is reported as a screen view: the merged map's "event" value
                    // "openScreen" replaces the generic one set at the top.
                    info.putAll(getOpenCloseControllerInfo(true, getFormTypeByClassName("Menu"), getScreenNameByClassName("Menu")));
                    break;
                case SelectDayPart:
                case RemoveDayPart:
                    info.put("eventCategory", "Interactions");
                    info.put("eventAction", "click");
                    // One branch serves both types, and only the label depends on which type
                    // arrived.
                    if(eventType == IAnalytics.EventType.SelectDayPart){
                        info.put("eventLabel", "selectDayPart");
                    } else  {
                        info.put("eventLabel", "removeDayPart");
                    }
                    break;
                case RemoveCity:
                    info.put("eventCategory", "Interactions");
                    info.put("eventAction", "click");
                    info.put("eventLabel", "removeCity");
                    break;
                case RemoveDate:
                    info.put("eventCategory", "Interactions");
                    info.put("eventAction", "click");
                    info.put("eventLabel", "removeDate");
                    break;
                case DayPart:
                    info.put("eventCategory", "Interactions");
                    info.put("eventAction", "click");
                    info.put("eventLabel", "DayPart");
                    break;
                case SubmitPromocode:
                    info.put("eventCategory", "Interactions");
                    info.put("eventAction", "click");
                    info.put("eventLabel", "submitPromocode");
                    break;
                case CardRemove:
                    info.put("eventCategory", "Interactions");
                    info.put("eventAction", "click");
                    info.put("eventLabel", "cardForget");
                    break;
                case TapExtendedFilters:
                    info.put("eventCategory", "Interactions");
                    info.put("eventAction", "click");
                    info.put("eventLabel", "openExtendFilter");
                    info.put("eventContent", "searchResultAirline");
                    break;
                case OpenOfficialConditions:
                    info.put("eventCategory", "Interactions");
                    info.put("eventAction", "click");
                    info.put("eventLabel", "openOfficialConditions");
                    break;
                case TarifRulesTranslationSelect:
                    info.put("eventCategory", "Interactions");
                    info.put("eventAction", "click");
                    // A missing "value" or Boolean.TRUE gives "originalLanguage"; any other value,
                    // including FALSE, gives "translateLanguage".
                    if (eventValue.get("value") == null || eventValue.get("value").equals(Boolean.TRUE))
                        info.put("eventLabel", "originalLanguage");
                    else
                        info.put("eventLabel", "translateLanguage");
                    info.put("eventContent", "TariffRules");
                    break;
                // These types carry all their keys in eventValue, usually built by the matching
                // get...Map method below; for OpenBuyResultSuccessScreen the merged "event" value
                // "transaction" replaces the generic one.
                case AppInstalled:
                case OpenCloseFaresAirlineFilter:
                case ChangeFaresAirlineFilter:
                case ChangeFaresTransfersDirectOnly:
                case CardSaveChanged:
                case GatewayError:
                case Search:
                case ChangeFlightClass:
                case SetNotification:
                case OpenBuyResultSuccessScreen:
                case AddPassenger:
                case SelectCity:
                case FilterAirlineList:
                case FlightList:
                case FilterDayPart:
                case FilterDirectFlight:
                case Generic:
                case CancelSearch:
                    info.putAll(eventValue);
                    break;
                // Any other type is pushed with only the "event" key plus the identity keys added
                // at send time.
                default:
                    break;
            }

            sendMessageWithInfo(info);
        }
    }

    /**
     * Builds the payload for a search; a null error means success and adds no "eventError".
     * Otherwise the text is chosen in order: network error, then unknown error, then the error
     * type's enum name.
     */
    public Map<String, Object> getSearchEventMap(ModelError<Fares.Error> error) {
        Map<String, Object> info = new HashMap<>();
        info.put("eventCategory", "Interactions");
        info.put("eventAction", "click");
        info.put("eventLabel", "travelSearch");
        if(error != null){
            info.put("eventError", error.isNetworkError() ? "network error" : error.isUnknownError() ? "unknown error" : error.getErrorType().name());
        }
        return info;
    }

    /**
     * Same error rule as the search map, with the label "changeFlightClass".
     */
    public Map<String, Object> getChangeFlightClassMap(ModelError<Fares.Error> error) {
        Map<String, Object> info = new HashMap<>();
        info.put("eventCategory", "Interactions");
        info.put("eventAction", "click");
        info.put("eventLabel", "changeFlightClass");
        if(error != null){
            info.put("eventError", error.isNetworkError() ? "network error" : error.isUnknownError() ? "unknown error" : error.getErrorType().name());
        }
        return info;
    }

    /**
     * Builds an e-commerce transaction with one product per Price entry; each product price is the
     * selected age-type price divided by price.count, sent as a string. For example, 9000 for a
     * count of 3 gives a product price of "3000.0" and a quantity of "3".
     */
    public Map<String, Object> getOpenBuyResultSuccessScreenEventMap(String transactionId, List<Price> successPriceList, String sku, String flightClass) {
        List transactionProducts = new ArrayList();
        for (Price price : successPriceList) {
            transactionProducts.add(DataLayer.mapOf(
                    "name", "авиаперелет",
                    "sku", sku,
                    "category", flightClass,
                    "price", Double.valueOf(BuyComputePriceActivity.getSelectedFareAgeTypePrice(price) / price.count).toString(),
                    "currency", "RUB",
                    "quantity", Integer.valueOf(price.count).toString()
            ));
        }
        // transactionTotal comes from the whole list; tax and shipping are fixed at 0 and the
        // currency is fixed at "RUB".
        return DataLayer.mapOf(
                "event", "transaction",
                "transactionId", transactionId,
                "transactionTotal", BuyComputePriceActivity.getSelectedFarePrice(successPriceList),
                "transactionAffiliation", "In-app Store",
                "transactionTax", 0,
                "transactionShipping", 0,
                "transactionCurrency", "RUB",
                "transactionProducts", transactionProducts
        );
    }

    /**
     * The filter is identified by the fixed "airline" value, and eventValue holds "open" or
     * "close".
     */
    public Map<String, Object> getOpenCloseFaresAirlineFilterEventMap(boolean isOpened) {
        Map<String, Object> info = new HashMap<>();
        info.put("eventCategory", "Interactions");
        info.put("eventAction", "click");
        info.put("eventLabel", "toggleFilter");
        info.put("eventValue", isOpened ? "open" : "close");
        info.put("filter", "airline");

        return info;
    }

    public Map<String, Object> getChangeAirlineFilterEventMap(boolean isChecked, String content) {
        Map<String, Object> info = new HashMap<>();
        info.put("eventCategory", "Interactions");
        info.put("eventAction", "click");
        info.put("eventLabel", isChecked ? "checkFilter" : "uncheckFilter");
        info.put("eventContext", "airline");
        // A null content is reported as "All".
        info.put("eventContent", (content == null ? "All" : content));

        return info;
    }

    public Map<String, Object> getChangeFaresTransfersDirectOnlyEventMap(boolean isChecked) {
        Map<String, Object> info = new HashMap<>();
        info.put("eventCategory", "Interactions");
        info.put("eventAction", "click");
        info.put("eventLabel", isChecked ? "checkFilter" : "uncheckFilter");
        info.put("eventContext", "directFlightsOnly");
        // Unlike the label, eventContent is the Boolean itself rather than a string.
        info.put("eventContent", isChecked);

        return info;
    }

    /**
     * Copies the gclid and five utm parameters from the install referrer URI; a missing parameter
     * is stored as null. A null URI gives an empty map, so only "event" and the identity keys are
     * sent.
     */
    public Map<String, Object> getAppInstalledEventMap(Uri utm) {
        Map<String, Object> info = new HashMap<>();
        if (utm != null) {
            info.put("gclid", utm.getQueryParameter("gclid"));
            info.put("utm_campaign", utm.getQueryParameter("utm_campaign"));
            info.put("utm_medium", utm.getQueryParameter("utm_medium"));
            info.put("utm_source", utm.getQueryParameter("utm_source"));
            info.put("utm_term", utm.getQueryParameter("utm_term"));
            info.put("utm_content", utm.getQueryParameter("utm_content"));
        }
        return info;
    }

    public Map<String, Object> getSaveCardChangedEventMap(boolean isChecked) {
        Map<String, Object> info = new HashMap<>();
        info.put("eventCategory", "Interactions");
        info.put("eventAction", "switch");
        info.put("eventLabel", "cardSave");
        info.put("eventValue", isChecked ? "on" : "off");

        return info;
    }

    /**
     * Unlike the search map, error must not be null here, because it is dereferenced without a
     * check.
     */
    public Map<String, Object> getGatewayErrorEventMap(ModelError<OrderProcessor.Error> error) {
        Map<String, Object> info = new HashMap<>();
        info.put("eventCategory", "Interactions");
        info.put("eventAction", "click");
        info.put("eventLabel", "paymentReject");
        info.put("eventError", error.isNetworkError() ? "network error" : error.isUnknownError() ? "unknown error" : error.getErrorType().name());

        return info;
    }

    public Map<String, Object> getAddNotificationEventMap(boolean isChecked) {
        Map<String, Object> info = new HashMap<>();
        info.put("eventCategory", "Interactions");
        info.put("eventAction", "switch");
        info.put("eventLabel", "toggleCalendar");
        info.put("eventValue", isChecked ? "on" : "off");

        return info;
    }

    /**
     * Reuses the app-open category, action and label and adds the card count as eventValue.
     */
    public Map<String, Object> getInfoCardsEventMap(int cardsCount) {
        Map<String, Object> info = new HashMap<>();
        info.put("eventCategory", "Interactions");
        info.put("eventAction", "open");
        info.put("eventLabel", "application");
        info.put("pageType", "Gratitude");
        info.put("eventValue", cardsCount);
        return info;
    }

    /**
     * Builds a screen-open map in two passes: form-type rules add context keys first, then
     * screen-name rules add, override or remove keys, and the later steps win. For example,
     * "ResultsAirline" under SearchResults first gains searchResultsQuantity, then gets pageType
     * Checkout, and finally loses searchResultsQuantity and useSearchQuantity.
     */
    private Map<String, Object> getOpenCloseControllerInfo(boolean isOpen, IAnalytics.FormType formType, String screenName) {
        Map<String, Object> info = new HashMap<>();
        // Every caller shown passes true, so screens are reported with "openScreen".
        info.put("event", isOpen ? "openScreen" : "close");
        info.put("pageType", formType.toString());
        info.put("screenName", screenName);

        // Route, airline, start date, class, trip type and route count apply to all four
        // booking-funnel types; bookingWindow, duration and ISO week start at SearchResults.
        if (formType == IAnalytics.FormType.SearchQuery || formType == IAnalytics.FormType.SearchResults || formType == IAnalytics.FormType.Checkout || formType == IAnalytics.FormType.Gratitude) {
            info.put("travelRoute", mAnalyticDataHelper.getTravelRoute());
        }
        if (formType == IAnalytics.FormType.SearchQuery || formType == IAnalytics.FormType.SearchResults || formType == IAnalytics.FormType.Checkout || formType == IAnalytics.FormType.Gratitude) {
            info.put("airline", mAnalyticDataHelper.getAirline());
        }
        if (formType == IAnalytics.FormType.SearchQuery || formType == IAnalytics.FormType.SearchResults || formType == IAnalytics.FormType.Checkout || formType == IAnalytics.FormType.Gratitude) {
            info.put("startDate", mAnalyticDataHelper.getStartDate());
        }
        if (formType == IAnalytics.FormType.SearchResults || formType == IAnalytics.FormType.Checkout || formType == IAnalytics.FormType.Gratitude) {
            info.put("bookingWindow", mAnalyticDataHelper.getBookingWindow());
        }
        if (formType == IAnalytics.FormType.SearchResults || formType == IAnalytics.FormType.Checkout || formType == IAnalytics.FormType.Gratitude) {
            info.put("travelDuaration", mAnalyticDataHelper.getTravelDuration());
        }
        if (formType == IAnalytics.FormType.SearchQuery || formType == IAnalytics.FormType.SearchResults || formType == IAnalytics.FormType.Checkout || formType == IAnalytics.FormType.Gratitude) {
            info.put("airline", mAnalyticDataHelper.getAirline());
        }
        if (formType == IAnalytics.FormType.SearchQuery || formType == IAnalytics.FormType.SearchResults || formType == IAnalytics.FormType.Checkout || formType == IAnalytics.FormType.Gratitude) {
            info.put("flightClass", mAnalyticDataHelper.getFlightClass());
        }
        // Passenger count comes from the form type only at Checkout and Gratitude; the screen-name
        // rule further down adds it for the listed screens as well.
        if (formType == IAnalytics.FormType.Checkout || formType == IAnalytics.FormType.Gratitude) {
            info.put("passengersQuantity", mAnalyticDataHelper.getPassengersQuantity());
        }
        if (formType == IAnalytics.FormType.SearchQuery || formType == IAnalytics.FormType.SearchResults || formType == IAnalytics.FormType.Checkout || formType == IAnalytics.FormType.Gratitude) {
            info.put("owrtFlight", mAnalyticDataHelper.getOwrtFlight());
        }
        if (formType == IAnalytics.FormType.SearchQuery || formType == IAnalytics.FormType.SearchResults || formType == IAnalytics.FormType.Checkout || formType == IAnalytics.FormType.Gratitude) {
            info.put("routesCount", mAnalyticDataHelper.getRoutesCount());
        }
        if (formType == IAnalytics.FormType.SearchResults || formType == IAnalytics.FormType.Checkout || formType == IAnalytics.FormType.Gratitude) {
            info.put("isoWeekDepartureDate", mAnalyticDataHelper.getIsoWeekDepartureDate());
        }
        // Counters are tied to one form type each: search results, checkout, or profile for the
        // booking count.
        if (formType == IAnalytics.FormType.SearchResults) {
            info.put("searchResultsQuantity", mAnalyticDataHelper.getSearchResultsQuantity());
        }
        if (formType == IAnalytics.FormType.Checkout) {
            info.put("flightInsurance", 0);
        }
        if (formType == IAnalytics.FormType.Checkout) {
            info.put("aeroexpress", 0);
        }
        if (formType == IAnalytics.FormType.Checkout) {
            info.put("flightPrice", mAnalyticDataHelper.getFlightPrice());
        }

        if (formType == IAnalytics.FormType.SearchResults) {
            info.put("useSearchQuantity", mAnalyticDataHelper.getUseSearchQuantity());
        }
        if (formType == IAnalytics.FormType.Checkout) {
            info.put("useCheckoutQuantity", mAnalyticDataHelper.getUseCheckoutQuantity());
        }
        if (formType == IAnalytics.FormType.Profile) {
            info.put("useBookingQuantity", mAnalyticDataHelper.getUseBookingQuantity());
        }
        // screenName is compared with equals, so a null screen name would throw here; the names
        // must match the strings returned by getScreenNameByClassName exactly, including case.
        if (screenName.equals("ChangeDate") || screenName.equals("TariffRules") || screenName.equals("Flightlist") || screenName.equals("PassengersList") || screenName.equals("PassengerScreen") || screenName.equals("TariffCondition") || screenName.equals("OfficialConditions") || screenName.equals("Payment") || screenName.equals("PaymentMethodChoose") || screenName.equals("PaymentFailed")) {
            info.put("travelDuaration", mAnalyticDataHelper.getTravelDuration());
        }
        if (screenName.equals("AirportList") || screenName.equals("TariffRules") || screenName.equals("FlightList") || screenName.equals("ChangeDate") || screenName.equals("ResultsAirline") || screenName.equals("SearchResultsAirlines")) {
            info.put("passengersQuantity", mAnalyticDataHelper.getPassengersQuantity());
        }
        if (screenName.equals("FlightList")) {
            info.put("airline", mAnalyticDataHelper.getAirline());
        }
        // These overrides replace the pageType set from formType at the top of the method.
        if (screenName.equals("TariffRules") || screenName.equals("ResultsAirline")) {
            info.put("pageType", IAnalytics.FormType.Checkout.toString());
        }
        if (screenName.equals("DateScreen")) {
            info.put("pageType", IAnalytics.FormType.SearchQuery.toString());
        }
        // For PaymentMethodChoose the page type depends on whether the map already holds a
        // transactionId key.
        if (screenName.equals("PaymentMethodChoose")) {
            if (info.containsKey("transactionId")) {
                info.put("pageType", IAnalytics.FormType.Gratitude.toString());
            } else {
                info.put("pageType", IAnalytics.FormType.Checkout.toString());
            }
        }

        if (screenName.equals("ChangeDate") || screenName.equals("Flightlist") || screenName.equals("TariffRules") || screenName.equals("PassengersList") || screenName.equals("PassengerScreen") || screenName.equals("TariffCondition") || screenName.equals("OfficialConditions") || screenName.equals("Payment") || screenName.equals("PaymentMethodChoose") || screenName.equals("PaymentFailed")) {
            info.put("startDate", mAnalyticDataHelper.getStartDate());
        }

        // Removals come after all additions, so these keys are dropped even when a form-type rule
        // added them.
        if (screenName.equals("ResultsAirline")) {
            info.remove("searchResultsQuantity");
            info.remove("useSearchQuantity");
        }
        if (screenName.equals("TariffRules") || screenName.equals("PassengersList") || screenName.equals("PassengerScreen") || screenName.equals("TariffCondition") || screenName.equals("OfficialConditions") || screenName.equals("Payment")) {
            info.remove("flightPrice");
            info.remove("useCheckoutQuantity");
        }
        // The last rule for PaymentMethodChoose decides between the booking counter with Gratitude
        // and neither booking nor checkout counter.
        if (screenName.equals("PaymentMethodChoose")) {
            info.remove("useCheckoutQuantity");
            if (info.containsKey("transactionId")) {
                info.put("useBookingQuantity", mAnalyticDataHelper.getUseBookingQuantity());
                info.put("pageType", "Gratitude");
            } else {
                info.remove("useBookingQuantity");
            }
        }
        return info;
    }

    /**
     * Adds identity and session keys to the caller's map in place, overwriting any that are
     * already present, and then pushes asynchronously; nothing is sent when GA is unavailable.
     */
    private void sendMessageWithInfo(Map<String, Object> info){
        if (mIsGaAvailable) {
            info.put("clientId", mClientIdForMessage);
            info.put("userId", mAnalyticDataHelper.getUserId());
            info.put("userAuth", mAnalyticDataHelper.getUserId() == null ? 0 : 1);
            // hitId uses the current second and sessionId uses the constructor's second; with a
            // session start of 1000, a current time of 1042 and id "abcd", they become "1042_abcd"
            // and "1000_abcd".
            info.put("hitId", String.format("%d_%s", System.currentTimeMillis() / 1000, mClientIdForMessage));
            info.put("sessionId", String.format("%d_%s", mSessionStart, mClientIdForMessage));
            new PushTask().execute(info);
        }
    }

    void logDISN(Map<String, Object> info) {
    }

    // Pushes the same keys with null values so they don't leak into the next push
    private void clearDataLayer(Map<String, Object> info){
        // Values are nulled in the same map object that was just pushed, so each key is kept but
        // now holds null.
        for (Map.Entry<String, Object> info2 : info.entrySet()) {
            info2.setValue(null);
        }
        mDataLayer.push(info);
    }

    /**
     * Runs the data push and the clearing push in order on one background thread, so the null push
     * always follows its own data; only params[0] is used.
     */
    private class PushTask extends AsyncTask<Map<String, Object>, Void, Void> {
        @Override
        protected Void doInBackground(Map<String, Object>... params) {
            Map<String, Object> info = params[0];
            mDataLayer.push(info);
            clearDataLayer(info);
            return null;
        }
    }

    /**
     * Returns the id with its dashes, unlike the value sent in messages; it is null when Play
     * services or the data layer was unavailable.
     */
    public String getClientId() {
        return mClientId;
    }
}
