/*
 * One priced day within a TimeTable. timeTable is transient, so Gson leaves it null until
 * References.init sets it. The operational-day calendar is parsed on first request and then
 * cached, just as in TimeTable.
 */
package travel.ozon.mobile.model.fares.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

import travel.ozon.mobile.utils.TimeUtils;

public class TimeValue {

    @SerializedName("Price")
    public double price;

    @SerializedName("OperationalDay")
    public String operationalDay;

    public transient TimeTable timeTable;

    private transient Calendar mOperationalDayCalendar;

    public Calendar getOperationalDayCalendar() {
        if (mOperationalDayCalendar == null) {
            mOperationalDayCalendar = TimeUtils.stringToCalendar(operationalDay, TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS, false);
        }
        return mOperationalDayCalendar;
    }
    
}
