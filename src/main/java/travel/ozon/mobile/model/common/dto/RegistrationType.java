/*
 * Registration response: a success flag from the Succesed key, user id, token, and an error list
 * that Gson leaves null when the key is absent.
 */
package travel.ozon.mobile.model.common.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RegistrationType {
    @SerializedName("Succesed")
    public boolean succesed;
    @SerializedName("UserId")
    public String userId;
    @SerializedName("Token")
    public TokenType token;
    @SerializedName("Errors")
    public List<ErrorType> errors;
}
