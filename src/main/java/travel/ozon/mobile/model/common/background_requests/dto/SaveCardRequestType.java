/*
 * Carries only the order id for a card save request.
 */
package travel.ozon.mobile.model.common.background_requests.dto;

public class SaveCardRequestType {
    public String orderId;
}
