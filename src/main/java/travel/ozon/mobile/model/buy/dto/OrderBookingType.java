/*
 * Holds the booking-level data of one order: its id, state, creation time, the client's time
 * limit, its name and three amounts.
 */
package travel.ozon.mobile.model.buy.dto;

import com.google.gson.annotations.SerializedName;

public class OrderBookingType {

    @SerializedName("ID")
    public String orderId;
    @SerializedName("StateID")
    public String stateId;
    @SerializedName("DateCreate")
    public String createDate;
    /**
     * Read from TimeLimitClient and kept as an unparsed string.
     */
    @SerializedName("TimeLimitClient")
    public String expiryDate;
    @SerializedName("Name")
    public String name;
    /**
     * Despite the field name, this holds the StateSysName value, not a display name.
     */
    @SerializedName("StateSysName")
    public String stateName;
    @SerializedName("Amount")
    public double amount;
    @SerializedName("ToPay")
    public double toPay;
    @SerializedName("OrderSum")
    public double orderSum;

}
