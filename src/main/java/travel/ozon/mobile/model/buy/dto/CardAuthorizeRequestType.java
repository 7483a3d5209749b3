/*
 * Gson request for card authorization: a protocol version, a device block and a list of card
 * transactions, each with token, amount, security code and currency.
 */
package travel.ozon.mobile.model.buy.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CardAuthorizeRequestType
{
    public static final String UUID_EMPTY = "00000000-0000-0000-0000-000000000000";
    public static class Device
    {
        @SerializedName("appid")
        public String deviceId;
        @SerializedName("guid")
        public String clientId;
    }
    public static class Card
    {
        public String token;
        @SerializedName("amt")
        public double toPayPrice;
        @SerializedName("cvv")
        public String secureCode;
        @SerializedName("cy")
        public String currency = "RUB";
    }
    @SerializedName("ver")
    public int version = 2;
    /**
     * Created up front so callers can fill deviceId and clientId directly; cards has no default
     * and stays null until assigned, while version starts at 2 and currency at "RUB".
     */
    public Device device = new Device();
    @SerializedName("txns")
    public List<Card> cards;
}
