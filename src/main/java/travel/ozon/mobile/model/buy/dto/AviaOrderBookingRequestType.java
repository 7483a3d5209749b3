/*
 * Gson request body for booking an air order: each field is written under the JSON key given in
 * its SerializedName, carrying contact data, passengers, chosen Aeroexpress items as integers, and
 * insurances.
 */
package travel.ozon.mobile.model.buy.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import travel.ozon.mobile.model.common.dto.InsuranceBookingType;

@SuppressWarnings("UnusedDeclaration")
public class AviaOrderBookingRequestType
{
    @SerializedName("ContactEmail") public String email;
    @SerializedName("ContactPhone") public String phone;
    @SerializedName("CheckAvailabilityResponseId") public String checkAvailabilityResponseId;
    @SerializedName("Passengers") public List<PassengerBookingType> passengers;
    @SerializedName("Aeroexpress") public List<Integer> aeroexpresses;
    @SerializedName("Insurances") public List<InsuranceBookingType> insurances;
    @SerializedName("PushXGUID") public String pushId;
    @SerializedName("DeviceId") public String deviceId;
    @SerializedName("PromoCode") public String promoCode;
    /**
     * Starts as "CASH", so under Gson's default of skipping nulls the key is always sent unless a
     * caller sets it to null.
     */
    @SerializedName("PaymentType") public String paymentType = "CASH";
}
