/*
 * Gson target for an account response: a success flag and a nested balance block. Each balance
 * amount is a float read from its capitalized JSON key.
 */
package travel.ozon.mobile.model.common.dto;

import com.google.gson.annotations.SerializedName;

public class AccountType {
    /**
     * The key must match the server's spelling Succesed exactly; with any other key, success stays
     * false.
     */
    @SerializedName("Succesed")
    public boolean success;
    @SerializedName("Balance")
    public Balance balance;

    /**
     * Each amount defaults to 0 when its key is missing from the JSON.
     */
    public static class Balance {
        @SerializedName("AccountSaldo")
        public float accountSaldo;
        @SerializedName("BonusAccountSaldo")
        public float bonusAccountSaldo;
        @SerializedName("ClientAccountSaldo")
        public float clientAccountSaldo;
        @SerializedName("BonusPointsWait")
        public float bonusPointsWait;
        @SerializedName("CreditLimit")
        public float creditLimit;
        @SerializedName("Blocked")
        public float blocked;
        @SerializedName("GiftCertificateAccountSaldo")
        public float giftCertificateAccountSaldo;
        @SerializedName("Reserved")
        public float reserved;
    }
}
