/*
 * Holds a passenger and document record in the form Gson sends for a save request. Each annotated
 * field goes out under its capitalized JSON key, while id has no annotation and keeps its Java
 * name. The static helper turns the app's document enum into the wire name that callers store in
 * documentType.
 */
package travel.ozon.mobile.model.common.background_requests.dto;

import com.google.gson.annotations.SerializedName;

import travel.ozon.mobile.model.buy.dto.Passenger;

public class PassengerSaveRequestType {
    public String id;
    @SerializedName("FirstName")
    public String firstName;
    @SerializedName("LastName")
    public String lastName;
    @SerializedName("MiddleName")
    public String middleName;
    @SerializedName("Gender")
    public int gender;
    @SerializedName("DateBirth")
    public String dateOfBirth;
    /**
     * The document number is sent under the CertificateName key, not under a key named for a
     * number.
     */
    @SerializedName("CertificateName")
    public String documentNumber;
    @SerializedName("CertificateDateOut")
    public String documentExpireDate;
    @SerializedName("CertificateCountryID")
    public String documentCountryId;
    @SerializedName("CertificateID")
    public String certificateId;
    @SerializedName("CertificateTypeSysName")
    public String documentType;
    @SerializedName("CertificatePlaceBirth")
    public String placeBirth;
    @SerializedName("PersonHumanClientID")
    public String personHumanClientId;

    /**
     * Maps each listed enum constant to its server name. FOREIGN_PASSPORT and OTHER share one
     * branch, so OTHER is sent as ForeignPassport. A constant with no case leaves result null, and
     * a null argument throws NullPointerException at the switch.
     */
    public static String getDocumentTypeString(Passenger.DocumentType documentType) {
        String result = null;
        switch (documentType) {
            case PASSPORT:
                result = "InternalPassport";
                break;
            case FOREIGN_PASSPORT:
            case OTHER:
                result = "ForeignPassport";
                break;
            case INTERNATIONAL_PASSPORT:
                result = "InternationalPassport";
                break;
            case BIRTH_CERTIFICATE:
                result = "CertificateBirth";
                break;
        }
        return result;
    }
}
