/*
 * Holds reference data for a fare search. FaresType.init calls init, which sorts airlines by name
 * and points each TimeValue back to its TimeTable. When topAirlines is present, init also sorts it
 * by its own ordering.
 */
package travel.ozon.mobile.model.fares.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class References {

    @SerializedName("TopAirlines")
    public List<TopAirline> topAirlines;

    @SerializedName("Airlines")
    public List<Airline> airlines;

    @SerializedName("Timetable")
    public List<TimeTable> timeTables;

    void init () {
        Collections.sort(airlines);

        for (TimeTable timeTable : timeTables) {
            for (TimeValue timeValue : timeTable.timeValues) {
                timeValue.timeTable = timeTable;
            }
        }

        if (topAirlines != null) {
            Collections.sort(topAirlines);
        }
    }

    public double getMinimumTimeTablePrice() {
        double min = Double.MAX_VALUE;

        for (TimeTable timeTable : timeTables) {
            for (TimeValue timeValue : timeTable.timeValues) {
                // A new minimum is truncated to a whole number, so 1234.7 is stored as 1234.0.
                // With no values at all, the method returns Double.MAX_VALUE.
                min = timeValue.price < min ? (int) timeValue.price : min;
            }
        }

        return min;
    }

}
