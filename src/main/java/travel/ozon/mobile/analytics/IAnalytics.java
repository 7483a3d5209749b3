/*
 * Declares the contract an analytics tracker implements. Lifecycle callbacks receive the screen or
 * component as an untyped sender, and onEvent receives one EventType plus a map of named values.
 * FormType and EventType list the screens and user actions a tracker can tell apart, and each
 * starts with Unknown.
 */
package travel.ozon.mobile.analytics;

import java.util.Map;

public interface IAnalytics {
    enum FormType {
        Unknown,

        AppScreen,
        Main,
        SearchQuery,
        Contemplation,
        SearchResults,
        Checkout,

        Gratitude,
        Menu,
        Profile,
    }

    enum EventType {
        Unknown,

        AppStarted,
        OpenCloseFaresAirlineFilter,
        ChangeFaresAirlineFilter,
        Search,
        Menu,
        BuyFlight,
        AddedPaymentInfo,
        OpenBuyResultSuccessScreen,
        PaymentMethodChoose,
        FareTermsTranslate,
        ChangeFaresTransfersDirectOnly,
        AppInstalled,
        CardSaveChanged,
        CardRemove,
        GatewayError,
        SetNotification,
        ViewInfoCards,
        UserAuth,
        ChangeFlightClass,
        AddPassenger,
        RemoveDate,
        SelectCity,
        RemoveCity,
        CancelSearch,
        FilterDirectFlight,
        FilterDayPart,
        FilterAirlineList,
        FlightList,
        TapExtendedFilters,
        TarifRulesTranslationSelect,
        SelectDayPart,
        RemoveDayPart,
        SubmitPromocode,
        OpenOfficialConditions,
        DayPart,

        Generic,
    }

    void onCreate(Object sender);
    void onStart(Object sender);

    void onStop(Object sender);
    void onClose(Object sender);

    void onPause(Object sender);
    void onResume(Object sender);

    /**
     * Implementations read only the keys they need from eventValues, and which keys exist depends
     * on the event type. For example, YandexAnalitics reads transactionId and transactionTotal for
     * payment events.
     */
    void onEvent(EventType eventType, Map<String, Object> eventValues);
}
