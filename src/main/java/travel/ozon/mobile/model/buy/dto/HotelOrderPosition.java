/*
 * Marks an order position as a hotel one and adds nothing to the fields of OrderPosition.
 */
package travel.ozon.mobile.model.buy.dto;

public class HotelOrderPosition extends OrderPosition {
}
