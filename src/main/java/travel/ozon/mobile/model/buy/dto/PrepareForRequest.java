/*
 * Turns app models into booking request entries: passengers become a PassengerBookingType list
 * sorted by age category, and insurances become InsuranceBookingType entries. Passenger conversion
 * reads global state, namely the infant count from preferences and the current validator from the
 * booking holder. The validator supplies the middle name, age category, expiry check, document
 * type string and ISO code.
 */
package travel.ozon.mobile.model.buy.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.common.dto.Insurance;
import travel.ozon.mobile.model.common.dto.InsuranceBookingType;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.view.buy.IPassengersValidator;

public class PrepareForRequest {

    /**
     * проходимся по массиву пассажиров, проставляем типы возрастных категорий (детские или взрослые) и
     * заносим их в список, который передаем в заказ.
     */
    public static List<PassengerBookingType> getPassengersInfo(Passenger[] passengers, boolean isTrainOrPlaneNotBus) {
        List<PassengerBookingType> passengerInfoList = new ArrayList<>();
        int infantsCount = 0;
        // Caps how many passengers stay INFANT. Infants are counted in array order and the extra
        // ones become CHILD: with a cap of 1 and two infants, the first is INFANT and the second
        // CHILD.
        int targetCount = Preferences.INSTANCE.infantCount.get();

        // The booking holder must already have a current validator, since it is used for every
        // non-null passenger.
        IPassengersValidator validator = App.getInstance().model.bookingHolder.getCurrentValidator();

        for (Passenger p : passengers) {
            if (p == null) continue;

            PassengerBookingType passengerBookingType = new PassengerBookingType();

            // Trains and planes get Latin names; buses get Cyrillic names.
            passengerBookingType.firstName = isTrainOrPlaneNotBus ? p.firstNameEn : p.firstNameRu;
            passengerBookingType.lastName = isTrainOrPlaneNotBus ? p.lastNameEn : p.lastNameRu;

            passengerBookingType.middleName = validator.getMiddleName(p);

            // Any gender other than M, including null, is sent as FEMALE.
            passengerBookingType.gender = (p.gender == Passenger.GenderType.M) ? "MALE" : "FEMALE";
            Passenger.AgeType pageType = validator.getAgeType(p);
            if (pageType == Passenger.AgeType.Infant)
                if (infantsCount < targetCount) {
                    passengerBookingType.ageType = "INFANT";
                    ++infantsCount;
                } else
                    passengerBookingType.ageType = "CHILD";
            else
                passengerBookingType.ageType = pageType == Passenger.AgeType.Adult ? "ADULT" : "CHILD";

            // birthDate must be non-null. The formatted date gets a fixed suffix for midnight with
            // a zero offset.
            passengerBookingType.dateOfBirth = p.birthDate.toString(TimeUtils.DATE_FORMAT_YYYYMMDD, false) + "T00:00:00.0000000+00:00";

            // The expiry date is sent only when the validator reports the document as expiring; in
            // that case documentExpireDate must be non-null.
            passengerBookingType.documentExpiryDate = validator.isDocumentExpiring(p) ? p.documentExpireDate.toString(TimeUtils.DATE_FORMAT_YYYYMMDD, false) + "T00:00:00.0000000+00:00" : null;

            passengerBookingType.documentType = validator.getCheckAvailability().getDocumentTypeString(p.documentType);
            passengerBookingType.documentNumber = p.documentNumber;

            // Citizenship and nationality both take the same ISO code from the validator.
            passengerBookingType.citizenship = validator.getISOCode(p);
            passengerBookingType.nationality = validator.getISOCode(p);

            passengerInfoList.add(passengerBookingType);
        }

        // The stable sort puts adults first, then children, then infants, keeping array order
        // within each group.
        Collections.sort(passengerInfoList);
        return passengerInfoList;
    }

    /**
     * Copies only agency and type. list must be non-null, and an empty list gives an empty result.
     */
    public static List<InsuranceBookingType> getInsurances(List<Insurance> list) {

        List<InsuranceBookingType> result = new ArrayList<>();

        for(Insurance insurance : list) {
            InsuranceBookingType obj = new InsuranceBookingType();
            obj.agency = insurance.getAgency();
            obj.type = insurance.getType();
            result.add(obj);
        }

        return result;
    }
}
