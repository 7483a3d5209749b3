/*
 * Holds a title and a text, both set only through the constructor.
 */
package travel.ozon.mobile.model.buy.dto;

public class CheckCouponType
{
    public String title;
    public String text;

    public CheckCouponType(String title, String text)
    {
        this.title = title;
        this.text = text;
    }
}
