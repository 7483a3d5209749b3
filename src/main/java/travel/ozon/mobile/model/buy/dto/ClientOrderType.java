/*
 * Maps one order position record from JSON and turns its raw fields into display values.
 * getLocalizedPosStateName picks the Russian or English position state name from the current app
 * locale. getOrderPosType maps the type string onto a small enum, and any string it does not know
 * becomes Other.
 */
package travel.ozon.mobile.model.buy.dto;

import com.google.gson.annotations.SerializedName;

import travel.ozon.mobile.utils.LocaleManager;

public class ClientOrderType {

    @SerializedName("ClientOrderID")
    public String orderId;
    @SerializedName("ClientOrderPosID")
    public String orderPosId;
    @SerializedName("BookingName")
    public String bookingName;
    @SerializedName("BookingPassengerCount")
    public int bookingPassengerCount;
    @SerializedName("Price")
    public double price;
    @SerializedName("CreateDate")
    public String createDate;
    @SerializedName("ChangeDt")
    public String changeDate;
    /**
     * Unlike price, this is a boxed Double, so it stays null when the JSON has no Paid value.
     */
    @SerializedName("Paid")
    public Double paid;
    @SerializedName("StateName")
    public String stateName;
    @SerializedName("StateNameEn")
    public String stateNameEn;
    @SerializedName("PosStateName")
    public String posStateName;
    @SerializedName("PosStateNameEn")
    public String posStateNameEn;
    @SerializedName("StateSysName")
    public String stateSysName;
    @SerializedName("PosStateSysName")
    public String posStateSysName;
    @SerializedName("ClientOrderTypeDesc")
    public String orderPosTypeDescription;
    @SerializedName("ClientOrderTypeDescEn")
    public String orderPosTypeDescriptionEn;
    @SerializedName("ClientOrderType")
    public String orderPosType;
    @SerializedName("ClientOrderNumber")
    public String orderNumber;
    @SerializedName("BookingSystem")
    public String bookingSystem;

    /**
     * Other collects every type string that matches none of the constants below, so there is no
     * enum value for it on the wire.
     */
    public enum OrderPositionType {Avia, Insurance, Transfer, Other, Railway, Hotel}

    /**
     * These are the exact orderPosType strings that getOrderPosType recognises; matching is
     * case-sensitive.
     */
    public static final String ORDER_POS_TYPE_AVIA = "ClientOrderPositionAvia";
    public static final String ORDER_POS_TYPE_RAILWAY = "ClientOrderPositionRailway";
    public static final String ORDER_POS_TYPE_INSURANCE = "ClientOrderPositionInsurance";
    public static final String ORDER_POS_TYPE_TRANSFER = "ClientOrderPositionTransfer";
    public static final String ORDER_POS_TYPE_HOTEL = "ClientOrderPositionHotel";

    /**
     * Returns posStateName only when the current locale is "ru" and posStateNameEn for any other
     * locale, even if that English value is null.
     */
    public String getLocalizedPosStateName() {
        return LocaleManager.getInstance().isCurrentLocale("ru") ? posStateName : posStateNameEn;
    }

    public OrderPositionType getOrderPosType() {
        final OrderPositionType result;

        // A switch on a null String throws NullPointerException, so orderPosType must be set
        // before this is called. For example, "ClientOrderPositionHotel" gives Hotel, while
        // "ClientOrderPositionBus" falls through to Other.
        switch (orderPosType) {
            case ORDER_POS_TYPE_AVIA:
                result = OrderPositionType.Avia;
                break;
            case ORDER_POS_TYPE_RAILWAY:
                result = OrderPositionType.Railway;
                break;
            case ORDER_POS_TYPE_INSURANCE:
                result = OrderPositionType.Insurance;
                break;
            case ORDER_POS_TYPE_TRANSFER:
                result = OrderPositionType.Transfer;
                break;
            case ORDER_POS_TYPE_HOTEL:
                result = OrderPositionType.Hotel;
                break;
            default:
                result = OrderPositionType.Other;

        }

        return result;
    }
}
