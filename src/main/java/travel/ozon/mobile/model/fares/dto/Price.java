/*
 * Plain data: the price breakdown for one passenger type, with its passenger count, base price,
 * taxes, discount and extra charge, from the "Prices" list of the tariff terms.
 */
package travel.ozon.mobile.model.fares.dto;

import com.google.gson.annotations.SerializedName;

public class Price {

    @SerializedName("PassengerType")
    public String passengerType;

    @SerializedName("Count")
    public int count;

    @SerializedName("BasePrice")
    public double basePrice;

    @SerializedName("Taxes")
    public double taxes;

    @SerializedName("Discount")
    public double discount;

    @SerializedName("ExtraCharge")
    public double extraCharge;

}
