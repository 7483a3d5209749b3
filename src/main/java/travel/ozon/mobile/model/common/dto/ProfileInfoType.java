/*
 * Carries the profile as public mutable fields. They are either read by Gson or set by the
 * constructor from five strings. The client kind is derived from one string field and not stored
 * as a boolean.
 */
package travel.ozon.mobile.model.common.dto;

import com.google.gson.annotations.SerializedName;

/**
 * The user's profile. Keys as in ProfileType; the client kind as in PaymentOptionsType.Client.
 */
public class ProfileInfoType {
    @SerializedName("EmailAddress")
    public String email;
    @SerializedName("PhoneNumber")
    public String phone;
    @SerializedName("FirstName")
    public String firstName;
    @SerializedName("LastName")
    public String lastName;
    @SerializedName("MiddleName")
    public String middleName;
    /**
     * The constructor never sets this field, so a profile built in code has null here and counts
     * as a person.
     */
    @SerializedName("IsPersonHuman")
    public String isPersonHuman;

    public ProfileInfoType(String email, String phone, String firstName, String lastName, String middleName) {
        this.email = email;
        this.phone = phone;
        this.firstName = firstName;
        this.lastName = lastName;
        this.middleName = middleName;
    }

    /**
     * Only "false" or "0" mean a juridical client, as in PaymentOptionsType.isClientJuridic.
     */
    public boolean isClientJuridic() {
        // Any other value, including null, "true" or "1", counts as a person.
        return "false".equals(isPersonHuman) || "0".equals(isPersonHuman);
    }
}
