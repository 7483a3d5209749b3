/*
 * Gson fills it from a token answer, or the constructor copies the four fields of a
 * RefreshTokenType one by one. RealWebClient reads the access token for Bearer headers and the
 * refresh token for refresh calls.
 */
package travel.ozon.mobile.model.common.dto;

import com.google.gson.annotations.SerializedName;

/**
 * The stored access token. Same fields and keys as RefreshTokenType, from which a refreshed token
 * is built.
 */
public class TokenType {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("token_type")
    private String tokenType;
    @SerializedName("expires_in")
    private String expiration;
    @SerializedName("refresh_token")
    private String refreshToken;

    /**
     * A null argument throws NullPointerException at the first field read.
     */
    public TokenType(RefreshTokenType refreshTokenType) {
        accessToken = refreshTokenType.accessToken;
        tokenType = refreshTokenType.tokenType;
        expiration = refreshTokenType.expiration;
        refreshToken = refreshTokenType.refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
