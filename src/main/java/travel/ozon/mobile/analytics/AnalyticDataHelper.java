/*
 * Records analytics values in preference objects: facts about the current search request, its
 * result count, the chosen fare, and running counts of searches, checkouts and bookings.
 * updateSearchRequestPreferences derives route, dates, duration, trip kind, route count and week
 * number from a list of Arc segments. The other update and increment methods store values they are
 * given. Getters hand the stored values back for reporting, and the clear methods reset each
 * group. Passenger counts and travel class are not kept here: they are read from, and partly
 * cleared in, the shared Preferences.INSTANCE.
 */
package travel.ozon.mobile.analytics;

import java.util.Calendar;
import java.util.List;

import travel.ozon.mobile.model.common.preferences.IntPreference;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.model.common.preferences.StringPreference;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.view.start.segments.Arc;

public class AnalyticDataHelper {

    /**
     * Search, result and fare fields are built with null as their second argument, and their clear
     * methods set them back to null; the three counters below use 0 instead.
     */
    public final StringPreference mSearchRequestTravelRoutePreference =
            new StringPreference("searchRequestTravelRoute", null);
    public final StringPreference mSearchRequestStartDatePreference =
            new StringPreference("searchRequestStartDate", null);
    public final IntPreference mSearchRequestBookingWindowPreference =
            new IntPreference("searchRequestBookingWindow", null);
    public final IntPreference mSearchRequestTravelDurationPreference =
            new IntPreference("searchRequestTravelDuration", null);
    public final StringPreference mSearchRequestOwrtFlightPreference =
            new StringPreference("searchRequestOwrtFlight", null);
    public final IntPreference mSearchRequestRoutesCountPreference =
            new IntPreference("searchRequestRoutesCount", null);
    public final IntPreference mSearchRequestIsoWeekDepartureDatePreference =
            new IntPreference("searchRequestIsoWeekDepartureDate", null);
    public final IntPreference mSearchResultsQuantityPreference =
            new IntPreference("searchResultsQuantity", null);
    public final StringPreference mSelectedFareAirlinePreference =
            new StringPreference("selectedFareAirline", null);
    public final IntPreference mSelectedFareFlightPricePreference =
            new IntPreference("selectedFareFlightPrice", null);
    public final IntPreference mSearchCountPreference =
            new IntPreference("searchCount", 0);
    public final IntPreference mCheckoutCountPreference =
            new IntPreference("checkoutCount", 0);
    public final IntPreference mBookingCountPreference =
            new IntPreference("bookingCount", 0);

    /**
     * Besides this helper's own fields, this also nulls the adult, child and infant counts in the
     * shared Preferences.INSTANCE, which getPassengersQuantity combines.
     */
    public void clearSearchRequestPreferences() {
        mSearchRequestTravelRoutePreference.set(null);
        mSearchRequestStartDatePreference.set(null);
        mSearchRequestBookingWindowPreference.set(null);
        mSearchRequestTravelDurationPreference.set(null);
        final Preferences prefs = Preferences.INSTANCE;
        prefs.adultCount.set(null);
        prefs.childCount.set(null);
        prefs.infantCount.set(null);
        mSearchRequestOwrtFlightPreference.set(null);
        mSearchRequestRoutesCountPreference.set(null);
        mSearchRequestIsoWeekDepartureDatePreference.set(null);
    }

    public void clearSearchResultsPreferences() {
        mSearchResultsQuantityPreference.set(null);
    }

    public void clearSelectedFarePreferences() {
        mSelectedFareAirlinePreference.set(null);
        mSelectedFareFlightPricePreference.set(null);
    }

    public void clearSessionStatisticsPreferences() {
        mSearchCountPreference.set(0);
        mCheckoutCountPreference.set(0);
        mBookingCountPreference.set(0);
    }

    public void clearAll() {
        clearSearchRequestPreferences();
        clearSearchResultsPreferences();
        clearSelectedFarePreferences();
        clearSessionStatisticsPreferences();
    }

    /**
     * Every search field is overwritten from arcs on each call, except the booking window, which
     * is refreshed only when searchStarted is true and otherwise keeps its previous value. Values
     * that cannot be derived are stored as null. The routes count is arcs.size(), so an empty list
     * stores 0.
     */
    public void updateSearchRequestPreferences(List <Arc> arcs, boolean searchStarted) {
        updateTravelRoute(arcs);
        updateStartDate(arcs);
        if (searchStarted) {
            updateBookingWindow(arcs);
        }
        updateTravelDuration(arcs);
        updateOwrtFlight(arcs);
        mSearchRequestRoutesCountPreference.set(arcs.size());
        updateIsoWeekDepartureDate(arcs);
    }

    /**
     * Joins location codes into a route string, written only when every arc has both locations and
     * null otherwise. Arcs that connect share one code, and a gap starts a new space-separated
     * piece. For example, AAA→BBB then BBB→AAA gives "AAA-BBB-AAA", while AAA→BBB then CCC→AAA
     * gives "AAA-BBB CCC-AAA".
     */
    private void updateTravelRoute(List <Arc> arcs) {
        if (isLocationsCompleted(arcs)) {
            String travelRoute = "";
            String prevToCode = null;
            for (int i = 0; i < arcs.size(); i++) {
                Arc arc = arcs.get(i);
                String fromCode = arc.getStartBubble().getLocation().getCode();
                String toCode = arc.getEndBubble().getLocation().getCode();

                // The first arc always writes its start code; later arcs write theirs only when it
                // differs from the previous arc's end code, which prevToCode holds from the prior
                // iteration.
                if (i > 0 && !prevToCode.equals(fromCode)) {
                    travelRoute += " " + fromCode;
                } else if (i == 0) {
                    travelRoute += fromCode;
                }
                travelRoute += "-" + toCode;
                prevToCode = toCode;
            }
            mSearchRequestTravelRoutePreference.set(travelRoute);
        } else {
            mSearchRequestTravelRoutePreference.set(null);
        }
    }

    /**
     * Only the first arc's date is used, formatted as TimeUtils.DATE_FORMAT_YYYYMMDD; an empty
     * list or an undated first arc stores null.
     */
    private void updateStartDate(List <Arc> arcs) {
        if (arcs.size() != 0 && arcs.get(0).getCalendar() != null) {
            mSearchRequestStartDatePreference.set(TimeUtils.
                    calendarToStringWithoutTimeZone(
                            arcs.get(0).getCalendar(),
                            TimeUtils.DATE_FORMAT_YYYYMMDD));
        } else {
            mSearchRequestStartDatePreference.set(null);
        }
    }

    private void updateBookingWindow(List <Arc> arcs) {
        if (arcs.size() != 0 && arcs.get(0).getCalendar() != null) {
            // Booking window: days from now until the first departure date.
            Calendar searchStartCalendar = Calendar.getInstance();
            mSearchRequestBookingWindowPreference.set(
                    TimeUtils.daysBetweenDates(searchStartCalendar,
                            arcs.get(0).getCalendar()));
        } else {
            mSearchRequestBookingWindowPreference.set(null);
        }
    }

    /**
     * Counts the days between the first arc's date and the last arc's date. With a single arc,
     * both ends are the same calendar. The result is null if either date is missing.
     */
    private void updateTravelDuration(List <Arc> arcs) {
        if (arcs.size() != 0 && arcs.get(0).getCalendar() != null &&
                arcs.get(arcs.size() - 1).getCalendar() != null) {
            mSearchRequestTravelDurationPreference.set(
                    TimeUtils.daysBetweenDates(arcs.get(0).getCalendar(),
                            arcs.get(arcs.size() - 1).getCalendar()));
        } else {
            mSearchRequestTravelDurationPreference.set(null);
        }
    }

    /**
     * Stores "return" when the last arc ends at the first arc's start code, and "oneWay"
     * otherwise. For example, AAA→BBB, BBB→AAA is "return", and a lone AAA→BBB is "oneWay".
     */
    private void updateOwrtFlight(List <Arc> arcs) {
        if (isLocationsCompleted(arcs)) {
            mSearchRequestOwrtFlightPreference.set(arcs.get(0).getStartBubble().
                    getLocation().getCode().
                    equals(arcs.get(arcs.size() - 1).getEndBubble().getLocation().getCode()) ?
                    "return" : "oneWay");
        } else {
            mSearchRequestOwrtFlightPreference.set(null);
        }
    }

    private void updateIsoWeekDepartureDate(List <Arc> arcs) {
        if (arcs.size() != 0 && arcs.get(0).getCalendar() != null) {
            // The week number follows Calendar.WEEK_OF_YEAR, whose numbering depends on that
            // calendar's first-day-of-week and minimal-days settings.
            mSearchRequestIsoWeekDepartureDatePreference.set(arcs.get(0).getCalendar().get(Calendar.WEEK_OF_YEAR));
        } else {
            mSearchRequestIsoWeekDepartureDatePreference.set(null);
        }
    }

    /**
     * Returns true only for a non-empty list in which every arc has both a start and an end
     * location. It stops at the first arc missing one, and an empty list gives false.
     */
    private boolean isLocationsCompleted(List <Arc> arcs) {
        boolean completed = false;
        if (arcs.size() != 0) {
            for (Arc arc : arcs) {
                if (arc.getStartBubble().getLocation() == null ||
                        arc.getEndBubble().getLocation() == null) {
                    return false;
                }
            }
            completed = true;
        }
        return completed;
    }

    public void updateSearchResultsPreferences(int fareCount) {
        mSearchResultsQuantityPreference.set(fareCount);
    }

    /**
     * Airline and price are replaced together, so both always describe the same selected fare.
     */
    public void updateSelectedFarePreferences(String selectedFareOperationAirline,
                                              int selectedFareFlightPrice) {
        mSelectedFareAirlinePreference.set(selectedFareOperationAirline);
        mSelectedFareFlightPricePreference.set(selectedFareFlightPrice);
    }

    public void incrementSearchCount() {
        // Adds one to the stored value. The counter only falls back to 0 through
        // clearSessionStatisticsPreferences.
        mSearchCountPreference.set(mSearchCountPreference.get() + 1);
    }

    public void incrementCheckoutCount() {
        mCheckoutCountPreference.set(mCheckoutCountPreference.get() + 1);
    }

    public void incrementBookingCount() {
        mBookingCountPreference.set(mBookingCountPreference.get() + 1);
    }

    // Getters of data used by Analytics.

    public String getUserId() {
        return Preferences.INSTANCE.userId.get();
    }

    public String getTravelRoute() {
        return mSearchRequestTravelRoutePreference.get();
    }

    public String getStartDate() {
        return mSearchRequestStartDatePreference.get();
    }

    public Integer getBookingWindow() {
        return mSearchRequestBookingWindowPreference.get();
    }

    public Integer getTravelDuration() {
        return mSearchRequestTravelDurationPreference.get();
    }

    public String getFlightClass() {
        String flightClass = null;
        // Maps class E, B and F to "economy", "business" and "first"; any other constant leaves
        // null. A null travelClass value makes the switch throw NullPointerException.
        switch (Preferences.INSTANCE.travelClass.get()) {
            case E:
                flightClass = "economy";
                break;
            case B:
                flightClass = "business";
                break;
            case F:
                flightClass = "first";
                break;
        }
        return flightClass;
    }

    public String getPassengersQuantity() {
        String passengersQuantity = null;
        Integer adultsNumber = Preferences.INSTANCE.adultCount.get();
        Integer childrenNumber = Preferences.INSTANCE.childCount.get();
        Integer infantsNumber = Preferences.INSTANCE.infantCount.get();
        // Formats the counts as adults/children/infants, so 2, 1 and 0 give "2/1/0"; if any of the
        // three is null, the result is null.
        if (adultsNumber != null && childrenNumber != null && infantsNumber != null) {
            passengersQuantity = adultsNumber + "/" + childrenNumber + "/" + infantsNumber;
        }
        return passengersQuantity;
    }

    public String getOwrtFlight() {
        return mSearchRequestOwrtFlightPreference.get();
    }

    public Integer getRoutesCount() {
        return mSearchRequestRoutesCountPreference.get();
    }

    public Integer getIsoWeekDepartureDate() {
        return mSearchRequestIsoWeekDepartureDatePreference.get();
    }

    public Integer getSearchResultsQuantity() {
        return mSearchResultsQuantityPreference.get();
    }

    public String getAirline() {
        return mSelectedFareAirlinePreference.get();
    }

    public Integer getFlightPrice() {
        return mSelectedFareFlightPricePreference.get();
    }

    public Integer getUseSearchQuantity() {
        return mSearchCountPreference.get();
    }

    public Integer getUseCheckoutQuantity() {
        return mCheckoutCountPreference.get();
    }

    public Integer getUseBookingQuantity() {
        return mBookingCountPreference.get();
    }

}
