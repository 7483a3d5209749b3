/*
 * Gson model of one air leg in a client order, plus helpers that format its times and build
 * Calendar values from its raw date and time strings. Transient fields hold values set after
 * parsing: location names come through the setters, and a display date comes through
 * setFromDateString. setFromDateString must be called before getFromDateString returns anything
 * but null.
 */
package travel.ozon.mobile.model.buy.dto;

import com.google.common.base.Optional;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

import travel.ozon.mobile.utils.TimeUtils;

public class ClientOrderSegmentType
{
    @SerializedName("AirlineCode") public String airlineCode;
    @SerializedName("AirlineName") public String airlineName;
    @SerializedName("BookingDepth") public int bookingDepth;
    @SerializedName("ClientOrderID") public String orderId;
    @SerializedName("ChangeDt") public String changeDate;
    @SerializedName("ClientOrderPosID") public String orderPosId;
    @SerializedName("FlightClassName") public String flightClass;
    @SerializedName("FlightNumber") public String flightNumber;
    @SerializedName("FromAirportName") public String fromAirportName;
    @SerializedName("FromCode") public String fromCode;
    @SerializedName("FromTerminal") public String fromTerminal;
    @SerializedName("FromDate") public String fromDate;
    @SerializedName("StartTime") public String fromTime;
    @SerializedName("ToAirportName") public String toAirportName;
    @SerializedName("ToCode") public String toCode;
    @SerializedName("ToTerminal") public String toTerminal;
    @SerializedName("ToDate") public String toDate;
    @SerializedName("ToTime") public String toTime;
    @SerializedName("SegmentAviaID") public String segmentAviaId;
    @SerializedName("SegmentNumber") public int segmentNumber;
    @SerializedName("NumberLeg") public int legNumber;
    /**
     * Wrapper Integers, so a missing WaitTime or FlightDuration stays null instead of becoming 0.
     */
    @SerializedName("WaitTime") public Integer stopTime;
    @SerializedName("FlightDuration") public Integer flightDuration;
    @SerializedName("StateSysName") public String stateSysName;

    /**
     * transient keeps these fields out of Gson parsing and output.
     */
    private transient String fromLocation;
    private transient String toLocation;
    private transient String mFromDateString;

    /**
     * Absent until setFromLocation is called with a non-null value.
     */
    public Optional<String> getFromLocation()
    {
        return Optional.fromNullable(fromLocation);
    }

    public Optional<String> getToLocation()
    {
        return Optional.fromNullable(toLocation);
    }

    public void setFromLocation(final String fromLocation)
    {
        this.fromLocation = fromLocation;
    }

    public void setToLocation(final String toLocation)
    {
        this.toLocation = toLocation;
    }

    public String getFromDateString()
    {
        return mFromDateString;
    }

    public void setFromDateString()
    {
        // Parses fromDate with the year-month-day pattern and reformats it for display; fromDate
        // must already be set.
        Calendar fromDate = TimeUtils.stringToCalendarWithoutTimeZone(this.fromDate, TimeUtils.DATE_FORMAT_YYYYMMDD);
        mFromDateString = TimeUtils.calendarToStringHumanDateFormatLongYearShortMonth(fromDate);
    }

    public String getFromTimeString()
    {
        // Keeps the first five characters, e.g. "14:35:00" becomes "14:35"; a shorter string
        // throws StringIndexOutOfBoundsException and a null one NullPointerException.
        return this.fromTime.substring(0,5);
    }

    public String getToTimeString()
    {
        return this.toTime.substring(0,5);
    }

    public Calendar getFromCalendar()
    {
        // Joins date and time with "T" so the text fits the DATE_FORMAT_YYYYMMDDTHHMMSS pattern.
        return TimeUtils.stringToCalendar(this.fromDate + "T" + this.fromTime, TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS, false);
    }

    public Calendar getFromCalendarDefaultTimeZone()
    {
        // Same input as getFromCalendar; only the third argument differs, true instead of false.
        return TimeUtils.stringToCalendar(this.fromDate + "T" + this.fromTime, TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS, true);
    }

    public Calendar getToCalendar()
    {
        return TimeUtils.stringToCalendar(this.toDate + "T" + this.toTime, TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS, false);
    }
}
