/*
 * Holds a feedback message, its numeric mark, the device id and the sender's email, written under
 * the JSON keys set by the annotations.
 */
package travel.ozon.mobile.model.buy.dto;

import com.google.gson.annotations.SerializedName;

public class FeedbackRequestType {
    @SerializedName("Desc")
    public String message;
    @SerializedName("Mark")
    public int rating;
    @SerializedName("DeviceID")
    public String deviceId;
    @SerializedName("Email")
    public String email;
}
