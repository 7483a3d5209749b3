/*
 * Holds the booking condition text for one order position, keyed by that position's id.
 */
package travel.ozon.mobile.model.buy.dto;

import com.google.gson.annotations.SerializedName;

public class FareCondition {

    @SerializedName("ClientOrderPositionID")
    public String PositionID;
    @SerializedName("ConditionBooking")
    public String condition;

}
