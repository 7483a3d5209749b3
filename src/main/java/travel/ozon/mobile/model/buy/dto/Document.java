/*
 * Holds one identity document read from JSON: its id, number, type, expiry date and the holder's
 * names in English and Russian.
 */
package travel.ozon.mobile.model.buy.dto;

import com.google.gson.annotations.SerializedName;

import travel.ozon.mobile.model.common.dto.DateYYYYMMDDTHHMMSS;

public class Document {
    @SerializedName("ID")
    public String id;
    @SerializedName("Name")
    public String documentNumber;
    @SerializedName("TypeSysName")
    public String type;
    /**
     * Parsed into a date wrapper type rather than kept as a raw string.
     */
    @SerializedName("DateOut")
    public DateYYYYMMDDTHHMMSS expireDate;
    /**
     * Holds the country code sent under CountryCode.
     */
    @SerializedName("CountryCode")
    public String citizenshipCountryISO;
    @SerializedName("FirstNameDocEn")
    public String firstNameEn;
    @SerializedName("FirstNameDocRu")
    public String firstNameRu;
    @SerializedName("LastNameDocEn")
    public String lastNameEn;
    @SerializedName("LastNameDocRu")
    public String lastNameRu;
}
