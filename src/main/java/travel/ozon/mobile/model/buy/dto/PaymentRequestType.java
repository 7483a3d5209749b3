/*
 * Holds personal and bonus amounts as whole numbers plus a promo code, all set once in the
 * constructor.
 */
package travel.ozon.mobile.model.buy.dto;

public class PaymentRequestType {

    public int personalAmount;
    public int bonusAmount;
    public String promoCode;

    public PaymentRequestType(int personalAmount, int bonusAmount, String promoCode) {
        this.personalAmount = personalAmount;
        this.bonusAmount = bonusAmount;
        this.promoCode = promoCode;
    }
}
