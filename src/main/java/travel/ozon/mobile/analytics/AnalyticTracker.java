/*
 * Base for analytics providers: it implements none of IAnalytics itself and supplies two lookup
 * tables for its subclasses. Both tables are keyed by the string CommonUtils.getClassName returns
 * for a screen class, plus the literal "Menu". getFormTypeByClassName sorts a screen into a
 * FormType category such as SearchQuery, Checkout or Profile. getScreenNameByClassName gives the
 * name under which that screen is reported. Both tables are built per instance when a tracker is
 * constructed, and unmatched names fall back to FormType.Unknown or null.
 */
package travel.ozon.mobile.analytics;

import java.util.HashMap;
import java.util.Map;

import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.buy.AviaBuyActivity;
import travel.ozon.mobile.view.buy.BuyComputePriceActivity;
import travel.ozon.mobile.view.buy.BuyResultFailureActivity;
import travel.ozon.mobile.view.buy.BuyResultSuccessActivity;
import travel.ozon.mobile.view.buy.DocumentsActivity;
import travel.ozon.mobile.view.buy.FareTermsActivity;
import travel.ozon.mobile.view.buy.FareTermsHowToReadActivity;
import travel.ozon.mobile.view.buy.FisicPurchaseActivity;
import travel.ozon.mobile.view.buy.OfferActivity;
import travel.ozon.mobile.view.buy.PassengerDetailsActivity;
import travel.ozon.mobile.view.buy.PassengersActivity;
import travel.ozon.mobile.view.buy.ViewPagerActivity;
import travel.ozon.mobile.view.common.LoginFragment;
import travel.ozon.mobile.view.common.NotificationActivity;
import travel.ozon.mobile.view.results.FareActivity;
import travel.ozon.mobile.view.results.FareCheckAvailabilityActivity;
import travel.ozon.mobile.view.results.FareFlightsActivity;
import travel.ozon.mobile.view.results.FaresActivity;
import travel.ozon.mobile.view.results.FaresAirlinesFilterActivity;
import travel.ozon.mobile.view.results.FaresOtherDatesActivity;
import travel.ozon.mobile.view.start.AccountFragment;
import travel.ozon.mobile.view.start.AviaFragment;
import travel.ozon.mobile.view.start.MainActivity;
import travel.ozon.mobile.view.start.OrderActivity;
import travel.ozon.mobile.view.start.OrdersFragment;
import travel.ozon.mobile.view.start.ProfileFragment;
import travel.ozon.mobile.view.start.ScheduleFragment;
import travel.ozon.mobile.view.start.SplashActivity;
import travel.ozon.mobile.view.start.SupportFragment;
import travel.ozon.mobile.view.start.calendar.CalendarFragment;
import travel.ozon.mobile.view.start.locations.LocationsFragment;
import travel.ozon.mobile.view.start.locations.RailwayLocationsFragment;

public abstract class AnalyticTracker implements IAnalytics {

    /**
     * Built with an anonymous HashMap subclass and an instance initializer, so each tracker holds
     * its own copy. Lookups must use the same CommonUtils.getClassName output as the keys.
     */
    final Map<String, FormType> mFormTypesMap = new HashMap<String, FormType>() {{
        put(CommonUtils.getClassName(SplashActivity.class), FormType.AppScreen);
        put(CommonUtils.getClassName(MainActivity.class), FormType.Main);
        put(CommonUtils.getClassName(LocationsFragment.class), FormType.SearchQuery);
        put(CommonUtils.getClassName(RailwayLocationsFragment.class), FormType.SearchQuery);
        put(CommonUtils.getClassName(CalendarFragment.class), FormType.SearchQuery);
        put(CommonUtils.getClassName(AviaFragment.class), FormType.Contemplation);
        put(CommonUtils.getClassName(FaresActivity.class), FormType.SearchResults);
        put(CommonUtils.getClassName(FaresOtherDatesActivity.class), FormType.SearchQuery);
        put(CommonUtils.getClassName(FareActivity.class), FormType.SearchResults);
        put(CommonUtils.getClassName(FareCheckAvailabilityActivity.class), FormType.Contemplation);
        put(CommonUtils.getClassName(AviaBuyActivity.class), FormType.Checkout);
        put(CommonUtils.getClassName(FareFlightsActivity.class), FormType.SearchResults);
        put(CommonUtils.getClassName(FareTermsActivity.class), FormType.Checkout);
        put(CommonUtils.getClassName(FareTermsHowToReadActivity.class), FormType.Checkout);
        put(CommonUtils.getClassName(LoginFragment.class), FormType.Checkout);
        put(CommonUtils.getClassName(PassengersActivity.class), FormType.Checkout);
        put(CommonUtils.getClassName(PassengerDetailsActivity.class), FormType.Checkout);
        put(CommonUtils.getClassName(BuyComputePriceActivity.class), FormType.Checkout);
        put(CommonUtils.getClassName(OfferActivity.class), FormType.Checkout);
        put(CommonUtils.getClassName(BuyResultSuccessActivity.class), FormType.Gratitude);
        // The menu has no class key; it is looked up by the literal string "Menu".
        put("Menu", FormType.Menu);
        put(CommonUtils.getClassName(ProfileFragment.class), FormType.Profile);
        put(CommonUtils.getClassName(SupportFragment.class), FormType.Profile);
        put(CommonUtils.getClassName(AccountFragment.class), FormType.Profile);
        put(CommonUtils.getClassName(OrdersFragment.class), FormType.Profile);
        put(CommonUtils.getClassName(OrderActivity.class), FormType.Profile);
        put(CommonUtils.getClassName(DocumentsActivity.class), FormType.Profile);
        put(CommonUtils.getClassName(ViewPagerActivity.class), FormType.Profile);
        put(CommonUtils.getClassName(FaresAirlinesFilterActivity.class), FormType.SearchQuery);
        put(CommonUtils.getClassName(BuyResultFailureActivity.class), FormType.Gratitude);
        put(CommonUtils.getClassName(FisicPurchaseActivity.class), FormType.Checkout);
        put(CommonUtils.getClassName(NotificationActivity.class), FormType.Gratitude);
        // HashMap.put replaces an existing key, so this second entry for CalendarFragment
        // overrides the SearchQuery value set earlier, and its form type reads as Checkout.
        put(CommonUtils.getClassName(CalendarFragment.class), FormType.Checkout);
    }};

    // Names of the screens which user has visited, by class name.
    final Map<String, String> mScreenTypesMap = new HashMap<String, String>() {{
        // Covers the same keys as mFormTypesMap plus ScheduleFragment. That screen therefore gets
        // the name "Schedule" but the form type FormType.Unknown.
        put(CommonUtils.getClassName(SplashActivity.class), "Logo");
        put(CommonUtils.getClassName(MainActivity.class), "Main");
        put(CommonUtils.getClassName(LocationsFragment.class), "AirportList");
        put(CommonUtils.getClassName(RailwayLocationsFragment.class), "RailwayStationsList");
        put(CommonUtils.getClassName(CalendarFragment.class), "DateScreen");
        put(CommonUtils.getClassName(AviaFragment.class), "Waiting");
        put(CommonUtils.getClassName(FaresActivity.class), "SearchResultsAirlines");
        put(CommonUtils.getClassName(FaresOtherDatesActivity.class), "ChangeDate");
        put(CommonUtils.getClassName(FareActivity.class), "FlightList");
        put(CommonUtils.getClassName(FareCheckAvailabilityActivity.class), "CheckAvailibility");
        put(CommonUtils.getClassName(AviaBuyActivity.class), "OrderAvia");
        put(CommonUtils.getClassName(FareFlightsActivity.class), "ResultsAirline");
        put(CommonUtils.getClassName(FareTermsActivity.class), "TariffRules");
        put(CommonUtils.getClassName(FareTermsHowToReadActivity.class), "TariffConditions");
        put(CommonUtils.getClassName(LoginFragment.class), "RegAuthScreen");
        put(CommonUtils.getClassName(PassengersActivity.class), "PassengersList");
        put(CommonUtils.getClassName(PassengerDetailsActivity.class), "PassengerScreen");
        put(CommonUtils.getClassName(BuyComputePriceActivity.class), "Payment");
        put(CommonUtils.getClassName(OfferActivity.class), "OfficialConditions");
        put(CommonUtils.getClassName(BuyResultSuccessActivity.class), "ThankYouScreen");
        put("Menu", "Menu");
        put(CommonUtils.getClassName(ProfileFragment.class), "MyProfileEdit");
        put(CommonUtils.getClassName(SupportFragment.class), "Support");
        put(CommonUtils.getClassName(AccountFragment.class), "Invoice");
        put(CommonUtils.getClassName(OrdersFragment.class), "OrderAviaList");
        put(CommonUtils.getClassName(OrderActivity.class), "OrderAviaItem");
        put(CommonUtils.getClassName(FaresAirlinesFilterActivity.class), "AirlinesList");
        put(CommonUtils.getClassName(BuyResultFailureActivity.class), "PaymentFailed");
        put(CommonUtils.getClassName(FisicPurchaseActivity.class), "PaymentMethodChoose");
        put(CommonUtils.getClassName(DocumentsActivity.class), "DocumentsActivity");
        put(CommonUtils.getClassName(ViewPagerActivity.class), "AeroExpressTi\u0441ket");
        put(CommonUtils.getClassName(NotificationActivity.class), "Events");
        put(CommonUtils.getClassName(ScheduleFragment.class), "Schedule");
    }};

    /**
     * The containsKey check makes unmapped names, including null, yield FormType.Unknown rather
     * than a null FormType.
     */
    FormType getFormTypeByClassName(String className) {
        FormType result = FormType.Unknown;
        if (mFormTypesMap.containsKey(className)) {
            result = mFormTypesMap.get(className);
        }
        return result;
    }

    /**
     * Unlike the form type lookup, an unmapped name returns null, so callers must handle a missing
     * screen name.
     */
    String getScreenNameByClassName(String className) {
        String result = null;
        if (mScreenTypesMap.containsKey(className)) {
            result = mScreenTypesMap.get(className);
        }
        return result;
    }

}
