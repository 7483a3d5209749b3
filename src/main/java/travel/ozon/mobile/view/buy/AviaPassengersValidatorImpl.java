/*
 * Validates a passenger entered for an air booking against an availability check: name script,
 * birth date and age category, document type, document number and document expiry. The constructor
 * captures the allowed document maps, the GDS type and the reference date (the day before the last
 * leg), and age thresholds come from the settings database. isValid, getAgeType and
 * isDocumentExpiring store the given passenger in a shared field that the isAdapter helpers and
 * getDocument read, so those helpers only see a passenger after one of these entry points has set
 * it.
 */
package travel.ozon.mobile.view.buy;

import android.view.View;

import java.util.Calendar;
import java.util.Map;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.buy.BookingHolder.CheckAvailability;
import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.buy.dto.Passenger.AgeType;
import travel.ozon.mobile.model.buy.dto.Passenger.DocumentType;
import travel.ozon.mobile.model.common.SettingsDatabaseModel;
import travel.ozon.mobile.model.fares.dto.CheckAvailabilityType;
import travel.ozon.mobile.model.fares.dto.CheckAvailabilityType.GdsType;
import travel.ozon.mobile.model.fares.dto.Document.Variant;
import travel.ozon.mobile.utils.OzonUtils;
import travel.ozon.mobile.utils.TimeUtils;

public class AviaPassengersValidatorImpl implements IPassengersValidator
{
	/**
	 * Last passenger handed to isValid, getAgeType or isDocumentExpiring, and read by every helper
	 * that takes no passenger argument.
	 */
	Passenger passenger;
	CheckAvailabilityType checkAvailabilityType;
	/**
	 * Reference date for both the age calculation and the check that a document has not expired.
	 */
	Calendar mLastLegToDateMinusDay;

	CheckAvailability.DocumentTypesResult mDocumentTypesResult;
	CheckAvailabilityType.GdsType mGdsType;

	public AviaPassengersValidatorImpl(CheckAvailability checkAvailability)
	{
		super();
		// The cast needs a CheckAvailabilityType at runtime; any other CheckAvailability
		// implementation throws ClassCastException here.
		this.checkAvailabilityType = (CheckAvailabilityType)checkAvailability;
		this.mLastLegToDateMinusDay = App.getInstance().model.fares.getSelectedFlightsLastLegToDateMinusDay();

		this.mDocumentTypesResult = checkAvailabilityType.getAllowedDocumentTypes();
		this.mGdsType = checkAvailabilityType.getGdsType();
	}

	@Override
	public boolean isLatinNameAllowed(Passenger passenger)
	{
		// Latin names are accepted when the check allows them, or for any passenger holding a
		// foreign passport.
		return this.checkAvailabilityType.isLatinNameAllowed() || (passenger.documentType == DocumentType.FOREIGN_PASSPORT);
	}

	//====== Валидация
	@Override
	public boolean isValid(Passenger passenger)
	{
		this.passenger = passenger;

		boolean isAdapterNameCorrect = isAdapterNameCorrect(isLatinNameAllowed(passenger));
		boolean isAdapterBirthDateCorrect = isAdapterBirthDateCorrect();
		// Document type is only checked once the birth date has produced an age category, because
		// that category picks the adult or child document map.
		boolean isAdapterDocumentType = isAdapterBirthDateCorrect && isAdapterDocumentTypeCorrect(mDocumentTypesResult.documentsForAdult, mDocumentTypesResult.documentsForChild, mGdsType);
		// The number needs a valid type, since its pattern comes from that type's variant.
		boolean isAdapterDocumentNumber = isAdapterDocumentType && isAdapterDocumentNumberCorrect(mDocumentTypesResult.documentsForAdult, mDocumentTypesResult.documentsForChild);
		// Expiry counts as valid when no expirable variant applies, mirroring the field being
		// hidden.
		boolean isAdapterDocumentExpireDate = getDocumentExpireVisibility(mDocumentTypesResult.documentsForAdult, mDocumentTypesResult.documentsForChild) == View.GONE || isAdapterDocumentExpireDateCorrect(mDocumentTypesResult.documentsForAdult, mDocumentTypesResult.documentsForChild);

		return isAdapterNameCorrect && isAdapterBirthDateCorrect && isAdapterDocumentType && isAdapterDocumentNumber && isAdapterDocumentExpireDate;
	}

	@Override
	public boolean isValidForGender(Passenger passenger)
	{
		return true;
	}
	
	@Override
	public Passenger.AgeType getAgeType(Passenger passenger)
	{
		Passenger.AgeType result = Passenger.AgeType.None;

		// With no birth calendar the category stays None.
		if (passenger.birthDate.getCalendar() != null)
		{
			this.passenger = passenger;

			int maxMinInfant = getMaxAgeByAgeType(Passenger.AgeType.Infant);
			int maxMinChild = getMaxAgeByAgeType(Passenger.AgeType.Child);
			int maxMinAdult = getMaxAgeByAgeType(Passenger.AgeType.Adult);

			// Full years of age as of the day before the last leg
			int ageYears = mLastLegToDateMinusDay.get(Calendar.YEAR) - passenger.birthDate.getCalendar().get(Calendar.YEAR);

			int monthBirth = passenger.birthDate.getCalendar().get(Calendar.MONTH);
			int monthLast = mLastLegToDateMinusDay.get(Calendar.MONTH);

			// Lowers the age when the birthday has not yet come by the reference date, for example
			// birth four years earlier, same month, day 15 against reference day 10: difference 4,
			// isBirthTime true, age 3.
			boolean isBirthTime = (monthBirth > monthLast) || (monthBirth == monthLast) && (passenger.birthDate.getCalendar().get(Calendar.DAY_OF_MONTH) > mLastLegToDateMinusDay.get(Calendar.DAY_OF_MONTH));

			if (isBirthTime)
			{
				ageYears--;
			}

			// Ages below the infant limit are Infant, then up to the child limit Child, then up to
			// the adult limit Adult; at or above the adult limit the result stays None and the
			// birth date fails validation. With example limits 2, 12 and 100, age 3 gives Child.
			if (ageYears < maxMinInfant)
			{
				result = Passenger.AgeType.Infant;
			} else if (ageYears >= maxMinInfant && ageYears < maxMinChild)
			{
				result = Passenger.AgeType.Child;
			} else if (ageYears >= maxMinChild && ageYears < maxMinAdult)
			{
				result = Passenger.AgeType.Adult;
			}
		}

		return result;
	}

	@Override
	public String getMiddleName(Passenger passenger)
	{
		// Chooses the script only from the check's flag, whereas isLatinNameAllowed also accepts
		// foreign-passport holders.
		return this.checkAvailabilityType.isLatinNameAllowed() ? passenger.middleNameEn : passenger.middleNameRu;
	}

	@Override
	public CheckAvailability getCheckAvailability()
	{
		return checkAvailabilityType;
	}

	@Override
	public Calendar getLastBookingDate()
	{
		return mLastLegToDateMinusDay;
	}

	@Override
	public String getISOCode(Passenger passenger)
	{
		return passenger.citizenshipCountryISO;
	}

	@Override
	public boolean isPatronymicRequired(Passenger passenger)
	{
		return false;
	}

	@Override
	public boolean isPatronymicFieldMustBeVisible()
	{
		return false;
	}

	@Override
	public int getMaxAgeByAgeType(Passenger.AgeType ageType)
	{
		// Age types without a case, such as None, return 0.
		int result = 0;

		SettingsDatabaseModel settingsDatabaseModel = App.getInstance().model.settingsDatabaseModel;

		switch (ageType)
		{
			case Adult:
				result = settingsDatabaseModel.getMaxAgeAdult();
			break;

			case Child:
				result = settingsDatabaseModel.getMaxAgeChild();
			break;

			case Infant:
				result = settingsDatabaseModel.getMaxAgeInfant();
			break;
		}

		return result;
	}

	@Override
	public int getUniqNumberValidator()
	{
		return 0;
	}

	public boolean isAdapterNameCorrect(boolean isLatinNameAllowed)
	{
		boolean result = false;

		String nameRegex;
		String firstName;
		String lastName;

		if (isLatinNameAllowed)
		{
			// Only letters, spaces and hyphens are allowed, and an empty string fails because of
			// the + quantifier.
			nameRegex = "^[a-zA-Z \\-]+$";
			firstName = passenger.firstNameEn;
			lastName = passenger.lastNameEn;
		} else
		{
			// ё and Ё are listed separately because they lie outside the а-я and А-Я code ranges.
			nameRegex = "^[а-яёА-ЯЁ \\-]+$";
			firstName = passenger.firstNameRu;
			lastName = passenger.lastNameRu;
		}

		if (firstName != null && firstName.matches(nameRegex) && lastName != null && lastName.matches(nameRegex))
		{
			result = true;
		}

		return result;
	}

	public boolean isAdapterBirthDateCorrect()
	{
		boolean result;

		Calendar today = Calendar.getInstance();

		// The date must give a category and must not be after today, ignoring the time of day.
		result = getAgeType(passenger) != AgeType.None && !TimeUtils.isDateAfterIgnoreTime(passenger.birthDate.getCalendar(), today);

		return result;
	}

	public boolean isAdapterDocumentTypeCorrect(Map<DocumentType, Variant> documentsForAdult, Map<DocumentType, Variant> documentsForChild, GdsType gdsType)
	{
		boolean result;

		// RU citizens may use any type except a foreign passport when the GDS is Sirena; all other
		// citizens must use a foreign passport.
		if ("RU".equals(passenger.citizenshipCountryISO))
		{
			result = !(passenger.documentType == DocumentType.FOREIGN_PASSPORT && gdsType == GdsType.Sirena);
		} else
		{
			result = passenger.documentType == DocumentType.FOREIGN_PASSPORT;
		}

		// Categories other than Adult, including Infant, are looked up in the child map.
		result = result && (getAgeType(passenger) == AgeType.Adult ? documentsForAdult : documentsForChild).containsKey(passenger.documentType);

		return result;
	}

	public boolean isAdapterDocumentNumberCorrect(Map<DocumentType, Variant> documentsForAdult, Map<DocumentType, Variant> documentsForChild)
	{
		boolean result;

		Variant document = getDocument(documentsForAdult, documentsForChild);
		if (document == null)
		{
			result = false;
		} else
		{
			// Strips the boundary slashes from the variant's pattern; String.matches then requires
			// the whole number to match.
			String documentMask = OzonUtils.getPatternWithoutBoundarySlashes(document.pattern);

			result = passenger.documentNumber.matches(documentMask);
		}

		return result;
	}

	private Variant getDocument(Map<DocumentType, Variant> documentsForAdult, Map<DocumentType, Variant> documentsForChild)
	{
		Variant result = null;

		// A None category is not null, so it selects the child map.
		AgeType ageType = passenger.birthDate.getCalendar() == null ? null : getAgeType(passenger);
		Map<DocumentType, Variant> documents = ageType == null ? null : ageType == AgeType.Adult ? documentsForAdult : documentsForChild;
		result = documents != null ? documents.get(passenger.documentType) : null;

		return result;
	}

	public int getDocumentExpireVisibility(Map<DocumentType, Variant> documentsForAdult, Map<DocumentType, Variant> documentsForChild)
	{
		Variant document = getDocument(documentsForAdult, documentsForChild);

		// The expiry field is shown only when the passenger's variant exists and is expirable.
		return document != null && document.expirable ? View.VISIBLE : View.GONE;
	}

	@Override
	public boolean isDocumentExpiring(Passenger passenger)
	{
		this.passenger = passenger;

		Variant document = getDocument(mDocumentTypesResult.documentsForAdult, mDocumentTypesResult.documentsForChild);

		return document != null && document.expirable;
	}

	public boolean isAdapterDocumentExpireDateCorrect(Map<DocumentType, Variant> documentsForAdult, Map<DocumentType, Variant> documentsForChild)
	{
		boolean result;

		Variant document = getDocument(documentsForAdult, documentsForChild);
		if (document == null || !document.expirable)
		{
			result = true;
		} else
		{
			if (!document.expirable)
			{
				result = true;
			} else if (passenger.documentExpireDate == null || passenger.documentExpireDate.getCalendar() == null)
			{
				result = false;
			} else
			{
				// Whole years from birth to expiry must fall within the variant's minAgeYears and
				// maxAgeYears, and the expiry must come after the reference date. For example, a
				// passenger born ten years before expiry passes the age part only if the variant's
				// range includes 10.
				int yearsBetween = TimeUtils.getYearsBetweenDates(passenger.birthDate.getCalendar(), passenger.documentExpireDate.getCalendar());

				result = yearsBetween >= document.minAgeYears && yearsBetween <= document.maxAgeYears && TimeUtils.isDateAfterIgnoreTime(passenger.documentExpireDate.getCalendar(), mLastLegToDateMinusDay);
			}
		}

		return result;
	}
}
