/*
 * Pairs a title with a Receipt; the constructor stores the route id argument as the title.
 */
package travel.ozon.mobile.model.buy.dto;

public class RouteReceiptType {
    public String title;
    public Receipt receipt;

    public RouteReceiptType(String routeId, String ItineraryReceipt) {
        this.title = routeId;
        this.receipt = new Receipt(ItineraryReceipt);
    }
}
