/*
 * Gson result of a card save or remove call: a success flag and an error text.
 */
package travel.ozon.mobile.model.buy.dto;

import com.google.gson.annotations.SerializedName;

public class CardSaveRemoveResponseType
{
    /**
     * Gson matches the JSON key exactly as spelled here.
     */
    @SerializedName("Succesed") public boolean successed;
    @SerializedName("Error") public String error;
}
