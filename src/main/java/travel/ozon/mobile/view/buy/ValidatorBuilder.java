/*
 * Chooses a passengers validator from the availability object's runtime type: railway availability
 * gets the railway validator, and anything else, null included, gets the avia one.
 */
package travel.ozon.mobile.view.buy;

import travel.ozon.mobile.model.buy.BookingHolder;
import travel.ozon.mobile.model.railway.train_dto.RailwayAvailabilityType;

public class ValidatorBuilder {

  public static IPassengersValidator getValidator(BookingHolder.CheckAvailability availabilityType) {
    if (availabilityType instanceof RailwayAvailabilityType) {
      return new RailwayPassengersValidatorImpl(availabilityType);

    } else {
      return new AviaPassengersValidatorImpl(availabilityType);
    }
  }
}
