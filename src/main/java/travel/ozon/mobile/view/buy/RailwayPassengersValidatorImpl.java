/*
 * Checks a railway passenger form against the restrictions from a railway availability check: name
 * alphabet, age group, document type, number pattern and expiry. The constructor takes the
 * requested date from the availability request, moves it one day back and uses that as the
 * reference for the age and expiry calculations. isValid stores the passenger in a field and then
 * runs the isAdapter… checks, which read that field rather than a parameter, so isValid or
 * isDocumentExpiring must set it before those checks or getDocument are called directly.
 * getAgeType decides the age group, which picks the adult or the child document map.
 */
package travel.ozon.mobile.view.buy;

import android.view.View;

import java.util.Calendar;
import java.util.Map;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.buy.BookingHolder;
import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.fares.dto.Document;
import travel.ozon.mobile.model.railway.train_dto.RailwayAvailabilityType;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.OzonUtils;
import travel.ozon.mobile.utils.TimeUtils;

public class RailwayPassengersValidatorImpl implements IPassengersValidator {
    /**
     * Passenger under check, set by isValid and isDocumentExpiring and read by the isAdapter…
     * checks and getDocument.
     */
    Passenger passenger;
    /**
     * Gate for isPatronymicRequired: while false, no age restriction is consulted and a patronymic
     * is optional.
     */
    boolean patronymicRequired = false;
    /**
     * Passed to PassengersActivity.FILTER together with the passenger's gender in
     * isValidForGender.
     */
    public int filterGender = -1;
    RailwayAvailabilityType checkAvailabilityType;
    /**
     * Reference day for age groups and for the date a document must outlast; it is the request
     * date shifted back one day.
     */
    Calendar bookingDate;
    BookingHolder.CheckAvailability.DocumentTypesResult mDocumentTypesResult;

    public RailwayPassengersValidatorImpl(BookingHolder.CheckAvailability checkAvailability) {
        // Throws ClassCastException unless a railway availability result is passed in.
        checkAvailabilityType = (RailwayAvailabilityType) checkAvailability;
        String dtString = checkAvailabilityType.getData().getRequest().getDate();

        bookingDate = TimeUtils.stringToCalendarWithoutTimeZone(dtString, TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS);

        mDocumentTypesResult = checkAvailabilityType.getAllowedDocumentTypes();

        // The shift happens after parsing, so getLastBookingDate returns the shifted day too; a
        // request for the 10th gives the 9th.
        bookingDate.add(Calendar.DAY_OF_YEAR, -1);
    }


    @Override
    public boolean isLatinNameAllowed(Passenger passenger) {
        return checkAvailabilityType.isLatinNameAllowed();
    }

    @Override
    public boolean isValid(Passenger passenger) {
        this.passenger = passenger;
        // Every check runs even when an earlier one fails, because each result is computed before
        // the final conjunction.
        boolean isNameCorrect = isAdapterNameCorrect(isLatinNameAllowed(passenger));
        boolean isBirthDateCorrect = isAdapterBirthDateCorrect();
        boolean isDocumentTypeCorrect = isAdapterDocumentTypeCorrect(mDocumentTypesResult.documentsForAdult, mDocumentTypesResult.documentsForChild);
        boolean isDocumentNumberCorrect = isAdapterDocumentNumberCorrect(mDocumentTypesResult.documentsForAdult, mDocumentTypesResult.documentsForChild);
        boolean isDocumentExpireCorrect;
        // Expiry is checked only when getDocumentExpireVisibility would show the field, that is,
        // when a variant is found and marked expirable; otherwise it counts as correct.
        boolean isDocumentExpireDateHidden = getDocumentExpireVisibility(mDocumentTypesResult.documentsForAdult, mDocumentTypesResult.documentsForChild) == View.GONE;
        if (isDocumentExpireDateHidden) {
            isDocumentExpireCorrect = true;
        } else {
            isDocumentExpireCorrect = isAdapterDocumentExpireDateCorrect(mDocumentTypesResult.documentsForAdult, mDocumentTypesResult.documentsForChild);
        }

        boolean result = isNameCorrect
                && isBirthDateCorrect
                && isDocumentTypeCorrect
                && isDocumentNumberCorrect
                && isDocumentExpireCorrect;
        return result;
    }

    @Override
    public boolean isValidForGender(Passenger passenger) {
    	return PassengersActivity.FILTER.isValid(passenger.gender,filterGender);

    }

    public boolean isAdapterDocumentExpireDateCorrect(
            Map<Passenger.DocumentType, Document.Variant> documentsForAdult,
            Map<Passenger.DocumentType, Document.Variant> documentsForChild) {
        boolean result = false;
        // With no birth date or no variant for the chosen type, the check passes because no expiry
        // field applies.
        Document.Variant document = getDocument(documentsForAdult, documentsForChild);

        if (document != null
        		&& document.expirable) {
        	
        	if (document.expirable) {
	        	if (passenger.documentExpireDate == null 
	        			|| passenger.documentExpireDate.getCalendar() == null){
	        		return false;
	        	}
	            // The years between birth and expiry must lie within the variant's
	            // minAgeYears..maxAgeYears, inclusive; for a variant limited to 14..20, a document
	            // expiring 25 years after birth is rejected.
	            int years = TimeUtils.getYearsBetweenDates(passenger.birthDate.getCalendar(), passenger.documentExpireDate.getCalendar());
	            if (years < document.minAgeYears || years > document.maxAgeYears ) {
	            	return false;
	            } 
	            // The expiry date must also come after bookingDate, compared without time of day.
	            if (!TimeUtils.isDateAfterIgnoreTime(passenger.documentExpireDate.getCalendar(), bookingDate)){
	            	return false;
	            }
        	}
            result = true;        
        } else {
            result = true;
        }
        return result;
    }

    public int getDocumentExpireVisibility(
            Map<Passenger.DocumentType, Document.Variant> documentsForAdult,
            Map<Passenger.DocumentType, Document.Variant> documentsForChild) {
        Document.Variant document = getDocument(documentsForAdult, documentsForChild);
        if (document == null || !document.expirable) {
            return View.GONE;
        }
        return View.VISIBLE;
    }


    public boolean isAdapterDocumentNumberCorrect(Map<Passenger.DocumentType, Document.Variant> documentsForAdult,
                                                   Map<Passenger.DocumentType, Document.Variant> documentsForChild) {
        Document.Variant document = getDocument(documentsForAdult, documentsForChild);
        if (document == null) {
            return false;
        }
        // OzonUtils strips the boundary slashes before use; String.matches then requires the whole
        // document number to match, not a substring.
        String pattern = OzonUtils.getPatternWithoutBoundarySlashes(document.pattern);
        boolean result = passenger.documentNumber.matches(pattern);
        return result;
    }

    private Document.Variant getDocument(Map<Passenger.DocumentType, Document.Variant> documentsForAdult,
                                         Map<Passenger.DocumentType, Document.Variant> documentsForChild) {
        // Resolves the variant in three steps, each giving null when its input is missing: no
        // birth date, no map, or no entry for the document type. Any age type other than Adult,
        // including Infant and None, selects the child map.
        Passenger.AgeType passengerAge = passenger.birthDate.getCalendar() == null ? null : getAgeType(passenger);
        Map<Passenger.DocumentType, Document.Variant> documentMap = passengerAge == null ? null : (passengerAge == Passenger.AgeType.Adult ? documentsForAdult : documentsForChild);
        Document.Variant document = documentMap == null ? null : documentMap.get(passenger.documentType);
        return document;
    }

    public boolean isAdapterDocumentTypeCorrect(Map<Passenger.DocumentType, Document.Variant> documentsForAdult,
                                                 Map<Passenger.DocumentType, Document.Variant> documentsForChild) {
        // Citizenship rule first: a citizenship other than "RU", including null, requires
        // FOREIGN_PASSPORT, and "RU" forbids it.
        if (!"RU".equals(passenger.citizenshipCountryISO)) {
            if (passenger.documentType != Passenger.DocumentType.FOREIGN_PASSPORT) {
                return false;
            }
        } else {
            if (passenger.documentType == Passenger.DocumentType.FOREIGN_PASSPORT) {
                return false;
            }
        }

        // The type must then be offered for the passenger's age group; as in getDocument,
        // non-adults use the child map.
        Map<Passenger.DocumentType, Document.Variant> documentMap = getAgeType(passenger) == Passenger.AgeType.Adult ? documentsForAdult : documentsForChild;
        boolean result = documentMap.containsKey(passenger.documentType);
        return result;
    }

    public boolean isAdapterNameCorrect(boolean isLatinNameAllowed) {
        String pattern;
        if (isLatinNameAllowed) {
            // Latin mode accepts only ASCII letters, spaces and hyphens, the other mode only
            // Cyrillic letters, spaces and hyphens; the + quantifier rejects empty strings in
            // both.
            pattern = "^[a-zA-Z \\-]+$";
        } else {
            pattern = "^[\u0430-\u044f\u0451\u0410-\u042f\u0401 \\-]+$";
        }

        // Latin mode reads the En fields and the other mode the Ru fields, so the other alphabet's
        // fields are ignored.
        String firstName = isLatinNameAllowed ? passenger.firstNameEn : passenger.firstNameRu;
        String lastName = isLatinNameAllowed ? passenger.lastNameEn : passenger.lastNameRu;
        String patronymic = isLatinNameAllowed ? passenger.middleNameEn : passenger.middleNameRu;

        // First and last name are mandatory. When no patronymic is required, any patronymic
        // passes, even one that does not match; when one is required, it must be non-empty and
        // match.
        return firstName != null && firstName.matches(pattern)
                && lastName != null && lastName.matches(pattern)
                && ((!CommonUtils.isStringEmpty(patronymic) && patronymic.matches(pattern))
                || !isPatronymicRequired(passenger));
    }

    public boolean isAdapterBirthDateCorrect() {
        Calendar currentDate = Calendar.getInstance();
        // Fails when there is no birth date or the age exceeds the adult limit (AgeType.None), or
        // when the birth date is after today; the age uses bookingDate while the future-date test
        // uses the current clock.
        return getAgeType(passenger) != Passenger.AgeType.None
                && !TimeUtils.isDateAfterIgnoreTime(passenger.birthDate.getCalendar(), currentDate);

    }

    @Override
    public Passenger.AgeType getAgeType(Passenger passenger) {
        Passenger.AgeType ageType = Passenger.AgeType.None;
        if (passenger.birthDate.getCalendar() != null) {
            int maxAgeInfant = getMaxAgeByAgeType(Passenger.AgeType.Infant);
            int maxAgeChild = getMaxAgeByAgeType(Passenger.AgeType.Child);
            int maxAgeAdult = getMaxAgeByAgeType(Passenger.AgeType.Adult);
            // не используем встроенное сравнение по годам, так как нужно учитывать месяц года
            int years = bookingDate.get(Calendar.YEAR) - passenger.birthDate.getCalendar().get(Calendar.YEAR);
            int birthMonth = passenger.birthDate.getCalendar().get(Calendar.MONTH);
            int currentMonth = bookingDate.get(Calendar.MONTH);
            // A year is taken off when the birthday has not yet come in the reference year;
            // reference day 10 March and birth on 15 March ten years earlier give 10 - 1 = 9.
            if (birthMonth > currentMonth
                    || birthMonth == currentMonth
                    && passenger.birthDate.getCalendar().get(Calendar.DAY_OF_MONTH) >
                    bookingDate.get(Calendar.DAY_OF_MONTH)) {
                --years;
            }

            // Groups are tested from youngest up, with each restriction's ageTo as an inclusive
            // limit; with limits 4, 9 and 150, age 4 is Infant, 5 is Child, and ages over 150 stay
            // None.
            if (years <= maxAgeInfant) {
                ageType = Passenger.AgeType.Infant;
            } else if (years <= maxAgeChild) {
                ageType = Passenger.AgeType.Child;
            } else if (years <= maxAgeAdult) {
                ageType = Passenger.AgeType.Adult;
            }
        }
        return ageType;

    }

    @Override
    public String getMiddleName(Passenger passenger) {
        // An empty middle name is replaced by "-" for the alphabet the availability result allows.
        String middleName = checkAvailabilityType.isLatinNameAllowed() ? passenger.middleNameEn : passenger.middleNameRu;
        if (CommonUtils.isStringEmpty(middleName)){
        	middleName = "-";
        }
        return middleName;
    }

    @Override
    public boolean isDocumentExpiring(Passenger passenger) {
    	// Only records the passenger for the field-based checks; this method reports no expiry.
    	this.passenger = passenger;
        return false;
    }

    @Override
    public BookingHolder.CheckAvailability getCheckAvailability() {
        return checkAvailabilityType;
    }

    @Override
    public Calendar getLastBookingDate() {
        return bookingDate;
    }

    @Override
    public String getISOCode(Passenger passenger) {
        String isoCode = passenger.citizenshipCountryISO;
        // Converts the stored citizenship ISO code to its ISO3 form through the app-wide
        // citizenship database model.
        return App.getInstance().model.citizenshipsDatabaseModel.getISO3ByISO(isoCode);
    }

    @Override
    public boolean isPatronymicRequired(Passenger passenger) {
        boolean result = false;
        if (patronymicRequired) {
            // None falls back to the adult restriction.
            switch (getAgeType(passenger)) {
                case Adult:
                    result = checkAvailabilityType.getData().getAdultRestriction().getPatronymicRequired();
                    break;
                case Child:
                    result = checkAvailabilityType.getData().getChildRestriction().getPatronymicRequired();
                    break;
                case Infant:
                    result = checkAvailabilityType.getData().getInfantRestriction().getPatronymicRequired();
                    break;
                case None:
                default:
                    result = checkAvailabilityType.getData().getAdultRestriction().getPatronymicRequired();
            }
        }
        return result;
    }

    @Override
    public boolean isPatronymicFieldMustBeVisible(){
        return true;
    }

    @Override
    public int getMaxAgeByAgeType(Passenger.AgeType ageType) {
        // AgeType.None has no case and yields 0.
        int result = 0;
        switch (ageType) {
            case Adult:
                result = checkAvailabilityType.getData().getAdultRestriction().getAgeTo();
                break;

            case Child:
                result = checkAvailabilityType.getData().getChildRestriction().getAgeTo();
                break;

            case Infant:
                result = checkAvailabilityType.getData().getInfantRestriction().getAgeTo();
                break;
        }
        return result;
    }

    @Override
    public int getUniqNumberValidator() {
        return 1;
    }
}
