/*
 * Gson model of a payment result. It reuses Order and Info from PaymentOptionsType and adds a
 * success flag read from "Successed", the balance, a bonus message read from "Bonuses", and a list
 * of errors.
 */
package travel.ozon.mobile.model.buy.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import travel.ozon.mobile.model.common.dto.AccountType;
import travel.ozon.mobile.model.common.dto.ErrorType;

public class PaymentType {

    @SerializedName("Order")
    public PaymentOptionsType.Order order;

    @SerializedName("Successed")
    public boolean success;
    @SerializedName("Info")
    public PaymentOptionsType.Info info;

    @SerializedName("Balance")
    public AccountType.Balance balance;

    @SerializedName("Bonuses")
    public String bonusMessage;

    @SerializedName("Errors")
    public List<ErrorType> errors;
}
