/*
 * Groups prices under one operational day; References.init links each TimeValue in it back to this
 * table. The day's calendar is parsed from operationalDay on first use and then cached, so later
 * changes to the string are not reflected.
 */
package travel.ozon.mobile.model.fares.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.List;

import travel.ozon.mobile.utils.TimeUtils;

public class TimeTable {

    @SerializedName("OperationalDay")
    public String operationalDay;

    @SerializedName("Values")
    public List<TimeValue> timeValues;

    private transient Calendar mOperationalDayCalendar;

    public Calendar getOperationalDayCalendar() {
        if (mOperationalDayCalendar == null) {
            mOperationalDayCalendar = TimeUtils.stringToCalendar(operationalDay, TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS, false);
        }
        return mOperationalDayCalendar;
    }

}
