/*
 * Gson model of one cost record in a client order position, tying a passenger's name and document
 * to a ticket and splitting the price into tariff, taxes and fees, and margin. Its fields are
 * filled by Gson reflection, so they may have no direct reads in code.
 */
package travel.ozon.mobile.model.buy.dto;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("UnusedDeclaration")
public class ClientOrderBookingCostType
{
    @SerializedName("ClientID") public long clientId;
    @SerializedName("ClientOrderID") public String orderId;
    @SerializedName("ClientOrderPosID") public long orderPosId;
    @SerializedName("CountryID") public String countryId;
    @SerializedName("PassengerID") public String passengerId;
    @SerializedName("ChangeDt") public String changeDate;
    @SerializedName("PassengerName") public String passengerName;
    @SerializedName("FirstName") public String firstName;
    @SerializedName("LastName") public String lastName;
    /**
     * The three amounts stay separate with no stored total, and a missing key leaves an amount at
     * 0.0.
     */
    @SerializedName("TariffAmount") public double tariffAmount;
    @SerializedName("TaxAndFeesAmount") public double taxAndFeesAmount;
    @SerializedName("MarginAmount") public double marginAmount;
    @SerializedName("TicketID") public String ticketId;
    @SerializedName("TicketNumber") public String ticketNumber;
    @SerializedName("DocType") public String docType;
    @SerializedName("TozonGDSDocNumber") public String tozonGDSDocNumber;
    @SerializedName("TozonGDSDocExpiryDate") public String tozonGDSDocExpiryDate;
}
