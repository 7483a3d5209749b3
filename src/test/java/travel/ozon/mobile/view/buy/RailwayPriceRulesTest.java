/*
 * Checks, without the Android runtime, how one age row of the railway price breakdown matches
 * price codes and sums its amounts. Per seat the seat price, fee and service price add up, and the
 * row total multiplies that by the passenger count given to the constructor.
 */
package travel.ozon.mobile.view.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import travel.ozon.mobile.model.buy.dto.Passenger;

/** The rules of the railway price breakdown's rows (BuyComputeRailwayPriceActivity). */
public class RailwayPriceRulesTest {

    @Test
    public void rowSumsSeatServiceAndFeeForEachPassengerOfItsAge() {
        // A row for two adults; the count of 2 multiplies the per-seat total.
        BuyComputeRailwayPriceActivity.PriceComputeItemVH.PriceComputeItemAgeTypeModel adults =
                new BuyComputeRailwayPriceActivity.PriceComputeItemVH.PriceComputeItemAgeTypeModel(Passenger.AgeType.Adult, 2);
        // a price part belongs to the row whose age its code names, in any case
        assertTrue(adults.compare("AdultPrice"));
        assertTrue(adults.compare("ADULTMARGIN"));
        // A code naming another age is not matched.
        assertFalse(adults.compare("ChildPrice"));

        adults.seatPrice = 1740;
        adults.marginPrice = 90.4;
        adults.servicePrice = 15.5;
        // 1740 + 90.4 + 15.5 = 1845.9 per seat, and times the 2 passengers that gives 3691.8.
        assertEquals(1845.9, adults.getTotalPriceForSeat(), 0.001);
        assertEquals(3691.8, adults.getTotalPrice(), 0.001);
        // fee and service are shown in whole roubles, but summed as they are
        assertEquals(90, adults.getMargin(), 0);
        // 15.5 shows as 16 and 90.4 as 90, so the display rounds to the nearest whole rouble.
        assertEquals(16, adults.getServicePrice(), 0);
    }

    @Test
    public void rowWithoutSeatPriceCostsNothing() {
        BuyComputeRailwayPriceActivity.PriceComputeItemVH.PriceComputeItemAgeTypeModel infants =
                new BuyComputeRailwayPriceActivity.PriceComputeItemVH.PriceComputeItemAgeTypeModel(Passenger.AgeType.Infant, 1);
        infants.marginPrice = 50;
        // With no seat price the row totals 0 and even shows a fee of 0, though marginPrice is 50.
        assertEquals(0, infants.getTotalPrice(), 0);
        assertEquals(0, infants.getMargin(), 0);
    }
}
