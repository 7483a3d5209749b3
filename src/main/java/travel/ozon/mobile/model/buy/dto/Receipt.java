/*
 * Holds one itinerary receipt string, which the constructor sets.
 */
package travel.ozon.mobile.model.buy.dto;

public class Receipt {
    public String ItineraryReceipt;

    public Receipt(String ItineraryReceipt) {
        this.ItineraryReceipt = ItineraryReceipt;
    }
}
