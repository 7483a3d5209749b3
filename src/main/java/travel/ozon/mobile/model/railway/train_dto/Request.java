/*
 * Gson reads the echoed search into plain fields. Every count is a primitive int, so a missing key
 * reads as 0, and the date stays unparsed text.
 */
package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The search the train data answers: passenger counts, seats wanted, destination code and the
 * date (yyyy-MM-dd'T'HH:mm:ss).
 */
public class Request {

    @Expose
    @SerializedName("Adults")
    private int adults;
    @Expose
    @SerializedName("Children")
    private int children;
    @Expose
    @SerializedName("Infants")
    private int infants;
    /**
     * Seats is read as its own count and is not derived here from adults, children and infants.
     */
    @Expose
    @SerializedName("Seats")
    private int seats;
    @Expose
    @SerializedName("To")
    private String to;
    @Expose
    @SerializedName("Date")
    private String date;

    public int getAdults() {
        return adults;
    }

    public int getChildren() {
        return children;
    }

    public int getInfants() {
        return infants;
    }

    public int getSeats() {
        return seats;
    }

    public String getTo() {
        return to;
    }

    /**
     * Returned as the raw text; no parsing happens in this class.
     */
    public String getDate() {
        return date;
    }
}
