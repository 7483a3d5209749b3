/*
 * Represents one flown leg, with departure and arrival points and with dates and times held as
 * strings. The time helpers expect fromTime and toTime to begin with "HH:MM". The calendar helpers
 * join date and time with "T" and parse the result through TimeUtils. getDurationInMinutes
 * combines both calendars with each airport's GMT offset from the app's locations model. It caches
 * the result and never returns less than MIN_LEG_DURATION_MINUTES.
 */
package travel.ozon.mobile.model.fares.dto;

import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.common.LocationsDatabaseModel;
import travel.ozon.mobile.model.common.LuggageInfo;
import travel.ozon.mobile.model.common.TransitVisaInfoText;
import travel.ozon.mobile.utils.TimeUtils;

public class Leg {

    /**
     * The duration reported when the computed value is shorter or when an airport's offset is
     * unknown.
     */
    private final static int MIN_LEG_DURATION_MINUTES = 20;

    public Point from;

    public Point to;

    public String fromDate;

    public String toDate;

    public String fromTime;

    public String toTime;

    public String flightNo;

    public String airplane;

    public String classCode;

    public String operatingAirlineCode;

    public String flightClass;

    public String airline;
    public String airlineCode;
    public String fareBasis;
    public String availSeats;

    public String time;

    public LuggageInfo LuggageInfo;

    public FareFamilyFeature FareFamilyFeature;

    public List<TechLanding> techLandings;

    public TransitVisaInfoText TransitVisaInfoText;

    /**
     * Null until the first getDurationInMinutes call and then reused. Later edits to the time
     * fields do not refresh it.
     */
    private transient Integer mDurationInMinutes;

    public int getFromTimeHour() {
        try {
            // Reads the first two characters, so "07:45:00" gives 7. Non-numeric text is rethrown
            // as a RuntimeException.
            return Integer.parseInt(fromTime.substring(0, 2));
        } catch (NumberFormatException e) {
            throw new RuntimeException("leg fromTime wrong");
        }
    }

    public int getFromTimeMinutesCount() {
        return getTimeMinutesCount(fromTime);
    }

    public int getToTimeMinutesCount() {
        return getTimeMinutesCount(toTime);
    }

    /**
     * Hours come from characters 0 to 1 and minutes from characters 3 to 4; the separator is not
     * checked. Example: "14:30:00" gives 14 * 60 + 30 = 870.
     */
    private static int getTimeMinutesCount(String time) {
        int hours;
        int minutes;
        try {
            hours = Integer.parseInt(time.substring(0, 2));
            minutes = Integer.parseInt(time.substring(3, 5));
        } catch (NumberFormatException e) {
            throw new RuntimeException("leg fromTime or toTime wrong");
        }
        return hours * 60 + minutes;
    }

    public String getFromTimeString() {
        // Keeps only "HH:MM", so "14:30:00" becomes "14:30".
        return fromTime.substring(0, 5);
    }

    public String getToTimeString() {
        return toTime.substring(0, 5);
    }

    public int getDurationInMinutes() {
        if (mDurationInMinutes == null) {
            LocationsDatabaseModel locationsModel = App.getInstance().model.locationsDatabaseModel;
            Calendar fromCalendar = getFromCalendar();
            Calendar toCalendar = getToCalendar();
            // Long.MAX_VALUE marks an airport whose offset is unknown, as the check below shows.
            long offsetFromGmt0 =  locationsModel.getOffsetFromGmt0(from.code);
            long offsetToGmt0 = locationsModel.getOffsetFromGmt0(to.code);

            if (offsetFromGmt0 != Long.MAX_VALUE && offsetToGmt0 != Long.MAX_VALUE) {

                // Offsets are subtracted from a millisecond difference, so they are in
                // milliseconds. Example: the local times differ by 4 hours and the destination is
                // 2 hours further east, so 4 h minus 2 h gives 120 minutes.
                long dTimezonesOffset = offsetToGmt0 - offsetFromGmt0;

                mDurationInMinutes = (int) ((toCalendar.getTimeInMillis() - fromCalendar.getTimeInMillis() -
                    dTimezonesOffset) / DateUtils.MINUTE_IN_MILLIS);

                // Applies the floor. A result of 15, or a negative result, becomes 20.
                if (mDurationInMinutes < MIN_LEG_DURATION_MINUTES) {
                    mDurationInMinutes = MIN_LEG_DURATION_MINUTES;
                }
            } else {
                mDurationInMinutes = MIN_LEG_DURATION_MINUTES;
            }
        }
        return mDurationInMinutes;
    }

    public Calendar getFromCalendar() {
        return TimeUtils.stringToCalendar(fromDate + "T" + fromTime,
                TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS, false);
    }

    /**
     * Identical to getFromCalendar except that it passes true as the last argument to
     * stringToCalendar.
     */
    public Calendar getFromCalendarDefaultTimeZone() {
        return TimeUtils.stringToCalendar(fromDate + "T" + fromTime,
                TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS, true);
    }

    public Calendar getToCalendar() {
        return TimeUtils.stringToCalendar(toDate + "T" + toTime,
                TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS, false);
    }

}
