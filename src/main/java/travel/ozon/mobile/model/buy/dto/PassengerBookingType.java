/*
 * Gson entry for one passenger in a booking request, using the server field names given in the
 * annotations. Sorting with its natural order puts adults first, then children, then every other
 * age category.
 */
package travel.ozon.mobile.model.buy.dto;

import com.google.gson.annotations.SerializedName;

public class PassengerBookingType implements Comparable<PassengerBookingType> {

    @SerializedName("SSN")
    public String ssn;

    @SerializedName("PatronymicName")
    public String patronymicName;

    @SerializedName("LastName")
    public String lastName;

    @SerializedName("MiddleName")
    public String middleName;

    @SerializedName("FirstName")
    public String firstName;

    @SerializedName("Sex")
    public String gender;

    @SerializedName("AgeCategory")
    public String ageType;

    @SerializedName("DateOfBirth")
    public String dateOfBirth;

    @SerializedName("Birthplace")
    public String birthplace;

    @SerializedName("DocumentType")
    public String documentType;

    @SerializedName("DocumentInfo")
    public String documentNumber;

    @SerializedName("DocumentIssueDate")
    public String documentIssueDate;

    @SerializedName("DocumentExpiryDate")
    public String documentExpiryDate;

    @SerializedName("Nationality")
    public String nationality;

    @SerializedName("Citizenship")
    public String citizenship;

    @SerializedName("AdditionalInfo")
    public String additionalInfo;

    @SerializedName("VisaSupport")
    public int visaSupport = 0;

    @Override
    public int compareTo(PassengerBookingType another) {
        // ADULT ranks 0, CHILD ranks 1, and any other value, including INFANT, ranks 2. ageType
        // must be non-null on both objects. Equal ranks compare as 0, so Collections.sort, being
        // stable, keeps the input order within a category.
        int t1 = ageType.equals("ADULT") ? 0 : ageType.equals("CHILD") ? 1 : 2;
        int t2 = another.ageType.equals("ADULT") ? 0 : another.ageType.equals("CHILD") ? 1 : 2;

        return t1 != t2 ? t1 < t2 ? -1 : 1 : 0;
    }
}
