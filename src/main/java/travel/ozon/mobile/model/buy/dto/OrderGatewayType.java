/*
 * Holds the payment gateway reply: the URL to open, the amount to pay, a bonus message, the
 * success flag and an error text.
 */
package travel.ozon.mobile.model.buy.dto;

import com.google.gson.annotations.SerializedName;

public class OrderGatewayType {

    @SerializedName("Url")
    public String gatewayUrl;

    @SerializedName("ToPay")
    public double toPay;

    @SerializedName("BonusMessage")
    public String bonusMessage;

    /**
     * Read from the JSON key Succesed; false when that key is absent.
     */
    @SerializedName("Succesed")
    public boolean successed;

    @SerializedName("Error")
    public String error;

}
