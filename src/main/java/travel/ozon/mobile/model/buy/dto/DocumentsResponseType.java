/*
 * Groups the documents of one order: insurances, the aeroexpress part, the check coupon, fare
 * conditions, the hotel coupon and the route receipt. The order id is kept beside these documents
 * and is not read from the JSON.
 */
package travel.ozon.mobile.model.buy.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DocumentsResponseType {

    @Expose(serialize = false, deserialize = false)
    private String orderId;

    @SerializedName("Insurances")
    public List<InsurancesType> insurances;
    @SerializedName("Aeroexpress")
    public AeroexpressType aeroexpress;
    @SerializedName("CheckCoupon")
    public CheckCouponType checkCoupon;
    @SerializedName("FareConditions")
    public FareConditionsType fareConditions;
    @SerializedName("HotelCoupon")
    public HotelCouponType hotelCoupon;
    @SerializedName("RouteReceipt")
    public RouteReceiptType routeReceipt;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

}
