/*
 * One direction of a Fare, with its flights and stop count. Fare.init sets the transient airline,
 * which is null when the legs use different airlines.
 */
package travel.ozon.mobile.model.fares.dto;

import java.util.List;

public class Segment {

    public int indexSegment;

    public int stopsCount;

    public List<Flight> flights;

    public transient String mAirline;

    public void setAirline(String airline) {
        mAirline = airline;
    }

    public String getAirline() {
        return mAirline;
    }
}
