/*
 * Gson body of a railway booking request. It carries the availability response id, contact phone
 * and email, seat and carriage choices as numbers, bedding and mixed flags, entire-compartment
 * options, and the passenger and insurance lists in the shapes that PrepareForRequest produces.
 */
package travel.ozon.mobile.model.buy.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import travel.ozon.mobile.model.common.dto.InsuranceBookingType;

public class RailwayBookingRequestType {

    /**
     * Sent as CheckAvailabilityResponseId and ties the booking to an earlier availability check.
     */
    @SerializedName("CheckAvailabilityResponseId")
    public String responseId;

    @SerializedName("Info")
    public String info;

    @SerializedName("ContactPhone")
    public String phone;

    @SerializedName("ContactEmail")
    public String email;

    @SerializedName("SeatSet")
    public int seatSet;

    @SerializedName("Upper")
    public int upSeats;

    @SerializedName("Middle")
    public int midSeats;

    @SerializedName("Lower")
    public int lowSeats;

    @SerializedName("Carriage")
    public int carriage;

    @SerializedName("Storey")
    public int storey;

    @SerializedName("Seats")
    public String seats;

    @SerializedName("Bedding")
    public boolean bedding;

    @SerializedName("Mixed")
    public boolean mixed;

    /**
     * Entries in the form that PrepareForRequest.getPassengersInfo returns, already sorted by age
     * category.
     */
    @SerializedName("Passengers")
    public List<PassengerBookingType> passengers;

    @SerializedName("Insurances")
    public List<InsuranceBookingType> insurances;

    @SerializedName("Entire")
    public String entire;

    @SerializedName("EntireAddon")
    public String entireAddon;
}
