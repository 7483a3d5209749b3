/*
 * Token refresh response: access token, token type, expiry kept as a string, refresh token, and an
 * error field read under its own name.
 */
package travel.ozon.mobile.model.common.dto;

import com.google.gson.annotations.SerializedName;

public class RefreshTokenType {
    @SerializedName("access_token")
    public String accessToken;
    @SerializedName("token_type")
    public String tokenType;
    @SerializedName("expires_in")
    public String expiration;
    @SerializedName("refresh_token")
    public String refreshToken;
    public String error;
}
