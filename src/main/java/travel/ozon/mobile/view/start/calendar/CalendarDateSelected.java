/*
 * Carries a list of CalendarView.Arc values, stored and returned as the same list reference.
 */
package travel.ozon.mobile.view.start.calendar;

import java.util.List;

public class CalendarDateSelected {
    private List<CalendarView.Arc> arcs;

    public CalendarDateSelected(List<CalendarView.Arc> arcs) {
        this.arcs = arcs;
    }

    public List<CalendarView.Arc> getArcs() {
        return arcs;
    }
}
