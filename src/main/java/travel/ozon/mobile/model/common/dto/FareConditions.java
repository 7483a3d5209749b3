/*
 * Fare conditions text, read from the JSON key Upt.
 */
package travel.ozon.mobile.model.common.dto;

import com.google.gson.annotations.SerializedName;

public class FareConditions {
    @SerializedName("Upt")
    public String text;
}
