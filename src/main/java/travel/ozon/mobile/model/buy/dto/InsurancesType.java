/*
 * Holds one insurance entry as read from or written to JSON, with the same data fields as
 * InsuranceEntity but without the order id.
 */
package travel.ozon.mobile.model.buy.dto;

import com.google.gson.annotations.SerializedName;

public class InsurancesType {

    public String type;
    public String title;
    public String url;
    /**
     * The JSON keys for both passenger fields differ from the Java field names, so the annotations
     * must stay in place for the mapping to work.
     */
    @SerializedName("passangerId")
    public String passengerId;
    @SerializedName("passangerName")
    public String passengerName;

    /**
     * Sets all five fields at once; this class has no no-arg constructor.
     */
    public InsurancesType(String type, String title, String url, String passengerId, String passengerName) {
        this.type = type;
        this.title = title;
        this.url = url;
        this.passengerId = passengerId;
        this.passengerName = passengerName;
    }
}
