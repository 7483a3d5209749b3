/*
 * Gson model of the payment options for an order: payment methods, order details, an info message,
 * saved cards, client flags and balance. The nested Order and Info types are reused by PaymentType
 * for the payment result. isClientJuridic interprets the client's person flag.
 */
package travel.ozon.mobile.model.buy.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import travel.ozon.mobile.model.common.dto.AccountType;
import travel.ozon.mobile.model.common.dto.DateYYYYMMDDTHHMMSS;

public class PaymentOptionsType {

    public static final String STATUS_SURCHARGE = "ClientOrderExpectsSurcharge";
    public static final String STATUS_EXPECT = "ClientOrderExpectsPayment";
    public static final String STATUS_CANCELLED = "ClientOrderCancelled";

    // информационные сообщения
    public String bonusMessage;

    @SerializedName("PaymentMethods")
    public List<PaymentMethod> methods;

    @SerializedName("Order")
    public Order order;

    @SerializedName("Info")
    public Info info;

    @SerializedName("Cards")
    public List<BuyCardType> cardList;

    @SerializedName("Client")
    public Client client;

    @SerializedName("Balance")
    public AccountType.Balance balance;

    /**
     * client must be non-null. The result is true only when IsPersonHuman is exactly "false" or
     * "0"; "true", "1" or null all give false.
     */
    public boolean isClientJuridic() {
        return "false".equals(client.isPersonHuman) || "0".equals(client.isPersonHuman);
    }

    public static class PaymentMethod {

        @SerializedName("PaymentMethodID")
        public long id;

        @SerializedName("PaymentMethodName")
        public String methodName;

        @SerializedName("PaymentMethodSysName")
        public String sysName;

        @SerializedName("NameForWeb")
        public String nameForWeb;

        @SerializedName("AblativeNameForWeb")
        public String ablativeNameForWeb;

        @SerializedName("PaymentMethodGroupID")
        public long groupId;

        @SerializedName("PaymentMethodGroupName")
        public String GroupName;
    }

    /**
     * Order data shared with PaymentType. status carries the StateSysName text.
     */
    public static class Order {

        @SerializedName("ID")
        public String id;

        @SerializedName("ClientID")
        public String clientID;

        @SerializedName("DateCreate")
        public String dateCreate;

        @SerializedName("Name")
        public String orderNumber;

        @SerializedName("StateSysName")
        public String status;

        /**
         * Amount and ToPay arrive as floats, not as exact decimals.
         */
        @SerializedName("Amount")
        public float amount;

        @SerializedName("ToPay")
        public float sumToPay;

        @SerializedName("TimeLimitClient")
        public DateYYYYMMDDTHHMMSS timeLimitClient;
    }

    /**
     * Has no annotations, so Gson matches the JSON keys Type, Code and Message to these field
     * names exactly.
     */
    public static class Info {
        public String Type;
        public String Code;
        public String Message;
    }

    public static class Client {

        @SerializedName("IsPersonHuman")
        public String isPersonHuman;
    }
}
