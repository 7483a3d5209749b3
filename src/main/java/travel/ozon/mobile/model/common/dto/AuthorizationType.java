/*
 * Pairs a user id with its token object, read from the UserId and Token keys.
 */
package travel.ozon.mobile.model.common.dto;

import com.google.gson.annotations.SerializedName;

public class AuthorizationType {
    @SerializedName("UserId")
    public String userId;
    @SerializedName("Token")
    public TokenType token;
}
