/*
 * Reads and writes passenger rows in the version-3 layout, which splits names into En and Ru
 * columns and adds UserId, DocumentId, Selected, IsLocal and IsVisible. getPassengerFromCursorVer3
 * and insertOrUpdatePassengerVer3 mirror each other: they share the gender and document-type codes
 * and the default date string form, and both work on PassengerDatabaseModelVersion5 objects. The
 * writer calls the model's database field directly, and the version-3 upgrade uses it to re-insert
 * converted rows.
 */
package travel.ozon.mobile.model.buy;

import android.content.ContentValues;

import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.buy.dto.PassengerDatabaseModelVersion5;
import travel.ozon.mobile.model.common.DatabaseBase;
import travel.ozon.mobile.model.common.dto.DateDDMMYYYYDotSeparated;

/**
 * Модель для работы с пассажирами и их признаками в БД
 */
public abstract class PassengersDatabaseModelVersion3 extends PassengersDatabaseModelVersion1 {
    /**
     * Column names of the version-3 layout; Selected, IsLocal and IsVisible have no column in the
     * current model's create SQL.
     */
    protected static final String KEY_USER_ID_VER_3 = "UserId";
    protected static final String KEY_DOCUMENT_ID_VER_3 = "DocumentId";
    protected static final String KEY_FIRST_NAME_EN_VER_3 = "FirstNameEn";
    protected static final String KEY_LAST_NAME_EN_VER_3 = "LastNameEn";
    protected static final String KEY_FIRST_NAME_RU_VER_3 = "FirstNameRu";
    protected static final String KEY_LAST_NAME_RU_VER_3 = "LastNameRu";
    protected static final String KEY_GENDER_VER_3 = "Gender";
    protected static final String KEY_BIRTH_DATE_VER_3 = "BirthDate";
    protected static final String KEY_DOCUMENT_TYPE_VER_3 = "DocumentType";
    protected static final String KEY_DOCUMENT_NUMBER_VER_3 = "DocumentNumber";
    protected static final String KEY_DOCUMENT_EXPIRE_DATE_VER_3 = "DocumentExpireDate";
    protected static final String KEY_CITIZENSHIP_COUNTRY_ISO_VER_3 = "CitizenshipCountryISO";
    protected static final String KEY_SELECTED_VER_3 = "Selected";
    protected static final String KEY_IS_LOCAL_VER_3 = "IsLocal";
    protected static final String KEY_IS_VISIBLE_VER_3 = "IsVisible";

    /**
     * Gender 0 becomes M and anything else F, and document codes 0 to 3 map as in version 1.
     * IsLocal and IsVisible are true for any non-zero value. Both dates are parsed with the
     * one-argument constructor, matching the plain toString() the writer uses.
     */
    public PassengerDatabaseModelVersion5 getPassengerFromCursorVer3(DatabaseBase.CursorWrapper cursor) {
        PassengerDatabaseModelVersion5 passenger = new PassengerDatabaseModelVersion5();
        passenger.id = cursor.getString("_id");
        passenger.userId = cursor.getString(KEY_USER_ID_VER_3);
        passenger.documentId = cursor.getString(KEY_DOCUMENT_ID_VER_3);
        passenger.firstNameEn = cursor.getString(KEY_FIRST_NAME_EN_VER_3);
        passenger.lastNameEn = cursor.getString(KEY_LAST_NAME_EN_VER_3);
        passenger.firstNameRu = cursor.getString(KEY_FIRST_NAME_RU_VER_3);
        passenger.lastNameRu = cursor.getString(KEY_LAST_NAME_RU_VER_3);
        passenger.gender = cursor.getInt(KEY_GENDER_VER_3) == 0 ? Passenger.GenderType.M : Passenger.GenderType.F;
        passenger.birthDate = new DateDDMMYYYYDotSeparated(cursor.getString(KEY_BIRTH_DATE_VER_3));
        int documentType = cursor.getInt(KEY_DOCUMENT_TYPE_VER_3);
        switch (documentType) {
            case 0:
                passenger.documentType = Passenger.DocumentType.PASSPORT;
                break;
            case 1:
                passenger.documentType = Passenger.DocumentType.INTERNATIONAL_PASSPORT;
                break;
            case 2:
                passenger.documentType = Passenger.DocumentType.BIRTH_CERTIFICATE;
                break;
            case 3:
                passenger.documentType = Passenger.DocumentType.OTHER;
                break;
        }
        passenger.documentNumber = cursor.getString(KEY_DOCUMENT_NUMBER_VER_3);
        passenger.documentExpireDate = new DateDDMMYYYYDotSeparated(cursor.getString(KEY_DOCUMENT_EXPIRE_DATE_VER_3));
        passenger.citizenshipCountryISO = cursor.getString(KEY_CITIZENSHIP_COUNTRY_ISO_VER_3);
        passenger.isLocal = cursor.getInt(KEY_IS_LOCAL_VER_3) == 0 ? false : true;
        passenger.isVisible = cursor.getInt(KEY_IS_VISIBLE_VER_3) == 0 ? false : true;
        return passenger;
    }

    /**
     * Selected is always stored as false, and the expire date may be null. A null id inserts a new
     * row and stores the returned row id as text in passenger.id; otherwise the row with that _id
     * is updated. getPassengersVer1 sets no id, so during the upgrade a row is inserted for each
     * passenger unless its object already carries an id.
     */
    public void insertOrUpdatePassengerVer3(PassengerDatabaseModelVersion5 passenger) {
        ContentValues values = new ContentValues();

        values.put(KEY_USER_ID_VER_3, passenger.userId);
        values.put(KEY_DOCUMENT_ID_VER_3, passenger.documentId);
        values.put(KEY_FIRST_NAME_EN_VER_3, passenger.firstNameEn);
        values.put(KEY_LAST_NAME_EN_VER_3, passenger.lastNameEn);
        values.put(KEY_FIRST_NAME_RU_VER_3, passenger.firstNameRu);
        values.put(KEY_LAST_NAME_RU_VER_3, passenger.lastNameRu);
        values.put(KEY_GENDER_VER_3, passenger.gender == Passenger.GenderType.M ? 0 : 1);
        values.put(KEY_BIRTH_DATE_VER_3, passenger.birthDate.toString());
        // These codes must match getPassengerFromCursorVer3; 0 remains if no case applies.
        int documentType = 0;
        switch (passenger.documentType) {
            case PASSPORT:
                documentType = 0;
                break;
            case INTERNATIONAL_PASSPORT:
                documentType = 1;
                break;
            case BIRTH_CERTIFICATE:
                documentType = 2;
                break;
            case OTHER:
                documentType = 3;
                break;
        }
        values.put(KEY_DOCUMENT_TYPE_VER_3, documentType);
        values.put(KEY_DOCUMENT_NUMBER_VER_3, passenger.documentNumber);
        values.put(KEY_DOCUMENT_EXPIRE_DATE_VER_3,
                passenger.documentExpireDate == null ? null : passenger.documentExpireDate.toString());
        values.put(KEY_CITIZENSHIP_COUNTRY_ISO_VER_3, passenger.citizenshipCountryISO);
        values.put(KEY_SELECTED_VER_3, false);
        values.put(KEY_IS_LOCAL_VER_3, passenger.isLocal);
        values.put(KEY_IS_VISIBLE_VER_3, passenger.isVisible);
        if (passenger.id == null) {
            long result = database.insert(TABLE_PASSENGERS, null, values);
            passenger.id = Long.toString(result);
        } else {
            database.update(TABLE_PASSENGERS, values, "_id=" + passenger.id, null);
        }

    }

}
