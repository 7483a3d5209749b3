/*
 * Plain data: an amount and its description, read from Fare's "magicprice" key.
 */
package travel.ozon.mobile.model.fares.dto;

import com.google.gson.annotations.SerializedName;

public class MagicPrice {

    @SerializedName("Amount")
    public double amount;

    @SerializedName("Description")
    public String description;

}
