/*
 * Holds one hotel coupon as a title and a text, both set only through the constructor.
 */
package travel.ozon.mobile.model.buy.dto;

public class HotelCouponType {

    public String title;
    public String text;

    public HotelCouponType(String couponTitle, String couponText) {
        title = couponTitle;
        text = couponText;
    }
}
