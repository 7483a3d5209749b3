/*
 * Base of the typed order positions, holding the order position record they all share.
 */
package travel.ozon.mobile.model.buy.dto;

public class OrderPosition {
    public ClientOrderType orderPos;

    /**
     * Throws NullPointerException when orderPos is null.
     */
    public String getOrderId() {
        return orderPos.orderId;
    }
}
