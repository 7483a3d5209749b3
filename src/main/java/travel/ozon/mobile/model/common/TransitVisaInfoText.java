/*
 * Gson-mapped holder for the Text field of a transit visa info response.
 */
package travel.ozon.mobile.model.common;

import com.google.gson.annotations.SerializedName;

public class TransitVisaInfoText {
    @SerializedName("Text")
    public String text;
}
