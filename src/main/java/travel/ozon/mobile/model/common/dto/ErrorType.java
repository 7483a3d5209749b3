/*
 * One error entry with type, code and message, read from capitalized JSON keys.
 */
package travel.ozon.mobile.model.common.dto;

import com.google.gson.annotations.SerializedName;

public class ErrorType {
    @SerializedName("Type")
    public String type;
    @SerializedName("Code")
    public String code;
    @SerializedName("Message")
    public String message;
}
