/*
 * Holds a technical landing within a Leg: its city, plus departure and arrival dates and times as
 * strings. Its helpers parse these the same way Leg does. The time helpers expect strings that
 * start with "HH:MM", and the calendar helpers join date and time with "T" before TimeUtils parses
 * them.
 */
package travel.ozon.mobile.model.fares.dto;

import java.util.Calendar;

import travel.ozon.mobile.utils.TimeUtils;

public class TechLanding {

    public City city;
    public String fromDate;
    public String toDate;
    public String fromTime;
    public String toTime;
    public String time;

    /**
     * Reads the first two characters, so "07:45:00" gives 7. Non-numeric text is rethrown as a
     * RuntimeException.
     */
    public int getFromTimeHour() {
        try {
            return Integer.parseInt(fromTime.substring(0, 2));
        } catch (NumberFormatException e) {
            throw new RuntimeException("TechLanding fromTime wrong");
        }
    }

    public int getFromTimeMinutesCount() {
        return getTimeMinutesCount(fromTime);
    }

    public int getToTimeMinutesCount() {
        return getTimeMinutesCount(toTime);
    }

    /**
     * Hours come from characters 0 to 1 and minutes from characters 3 to 4, so "14:30" gives 870.
     */
    private int getTimeMinutesCount(String time) {
        int hours;
        int minutes;
        try {
            hours = Integer.parseInt(time.substring(0, 2));
            minutes = Integer.parseInt(time.substring(3, 5));
        } catch (NumberFormatException e) {
            throw new RuntimeException("TechLanding fromTime or toTime wrong");
        }
        return hours * 60 + minutes;
    }

    public String getFromTimeString() {
        // Keeps only "HH:MM"; the string must have at least five characters.
        return fromTime.substring(0, 5);
    }

    public String getToTimeString() {
        return toTime.substring(0, 5);
    }

    public Calendar getFromCalendar() {
        // Example: a fromDate of "yyyy-MM-dd" form and a fromTime of "10:15:00" are joined into
        // one string with "T" between them before parsing.
        return TimeUtils.stringToCalendar(fromDate + "T" + fromTime,
                TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS, false);
    }

    public Calendar getToCalendar() {
        return TimeUtils.stringToCalendar(toDate + "T" + toTime,
                TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS, false);
    }
}
