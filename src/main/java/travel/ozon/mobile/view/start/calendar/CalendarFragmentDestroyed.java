/*
 * Empty event posted on the EventBus when RailwayCalendarFragment is destroyed.
 */
package travel.ozon.mobile.view.start.calendar;

public class CalendarFragmentDestroyed {
    public CalendarFragmentDestroyed() {
    }
}
