/*
 * Plain data for one flight within a Segment. Its legs come from the JSON key "flightLegs", and
 * Fare.init reads its stops and legs.
 */
package travel.ozon.mobile.model.fares.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Flight {

    public int index;

    public int minAvailSeats;

    public String time;

    public List<Stop> stops;

    @SerializedName("flightLegs")
    public List<Leg> legs;

}
