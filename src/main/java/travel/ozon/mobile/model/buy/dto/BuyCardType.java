package travel.ozon.mobile.model.buy.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Gson payload for a card payment. Token and PaymentID are each null in one of the two cases
 * described per field, so the server tells a first payment from a saved-card payment by which one
 * is set.
 */
public class BuyCardType
{
    @SerializedName("Token")  public String  token;// если платеж оплачен впервые, то данное поле содержит null. Иначе, укзывыается токен банковской карты
    @SerializedName("PaymentID") public String  paymentId; // если платеж оплачен с помощью сохранненного токена, то поле содержит null. Иначе, оно содержит id платежа т.к. оно будет связываться с токеном на большой платежке (для базы).
    @SerializedName("CardNumber") public String cardNumber;// номер карты, от 4 до 8 последних цифр, каринка которых подохжа на номер карты. Например "2201****0112"
    @SerializedName("CardHolder") public String cardHolder;// владелец карты, к которой привязан токен, любое подходящее имя, чтоб однозначно понять, о чем идет речь.
}
