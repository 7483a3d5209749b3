/*
 * Insurance type and agency strings, read from the Type and Agency keys.
 */
package travel.ozon.mobile.model.common.dto;

import com.google.gson.annotations.SerializedName;

public class InsuranceBookingType {
    @SerializedName("Type")
    public String type;
    @SerializedName("Agency")
    public String agency;
}
