/*
 * Declares the checks and lookups that booking code can ask about each Passenger: overall and
 * gender validity, age type and its maximum age, patronymic and Latin-name rules, document expiry,
 * ISO code and the last booking date. getUniqNumberValidator lets an implementation identify
 * itself.
 */
package travel.ozon.mobile.view.buy;

import java.util.Calendar;

import travel.ozon.mobile.model.buy.BookingHolder;
import travel.ozon.mobile.model.buy.dto.Passenger;

public interface IPassengersValidator {
    /**
     * Distinct values an implementation can return from getUniqNumberValidator so callers can tell
     * implementations apart.
     */
    int AVIA_UNIQ_NUMBER = 0;
    int RAILWAY_UNIQ_NUMBER = 1;

    int getMaxAgeByAgeType(Passenger.AgeType ageType);

    boolean isValid(Passenger passenger);

    boolean isValidForGender(Passenger passenger);

    int getUniqNumberValidator();

    BookingHolder.CheckAvailability getCheckAvailability();

    boolean isLatinNameAllowed(Passenger passenger);

    boolean isDocumentExpiring(Passenger passenger);

    Passenger.AgeType getAgeType(Passenger passenger);

    boolean isPatronymicFieldMustBeVisible();

    boolean isPatronymicRequired(Passenger passenger);

    String getMiddleName(Passenger passenger);

    String getISOCode(Passenger passenger);

    Calendar getLastBookingDate();
}
