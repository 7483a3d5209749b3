/*
 * Profile payload that stores gender as a nullable Integer code for the JSON. The constructor and
 * getGender convert between that code and Passenger.GenderType.
 */
package travel.ozon.mobile.model.common.dto;

import com.google.gson.annotations.SerializedName;

import travel.ozon.mobile.model.buy.dto.Passenger;

public class ProfileType {
    @SerializedName("EmailAddress")
    public String email;
    @SerializedName("PhoneNumber")
    public String phone;
    @SerializedName("MailDelivery")
    public boolean mailDelivery;
    @SerializedName("FirstName")
    public String firstName;
    @SerializedName("LastName")
    public String lastName;
    @SerializedName("MiddleName")
    public String middleName;
    @SerializedName("Gender")
    public Integer gender;

    public ProfileType(String email, String phone, String firstName, String lastName, String middleName,
                       Passenger.GenderType genderType, boolean mailDelivery) {
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.middleName = middleName;
        // M becomes 1, any other gender 0, and null stays null, so Gson by default leaves the
        // Gender key out.
        this.gender = genderType == null ? null : genderType.equals(Passenger.GenderType.M) ? 1 : 0;
        this.phone = phone;
        this.mailDelivery = mailDelivery;
    }

    /**
     * Reverses the code: 1 gives M, any other number, including 0 or 2, gives F, and null gives
     * null.
     */
    public Passenger.GenderType getGender() {
        return gender == null ? null   :
                gender.intValue() == 1 ? Passenger.GenderType.M : Passenger.GenderType.F;
    }
}
