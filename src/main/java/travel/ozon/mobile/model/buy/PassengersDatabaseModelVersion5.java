/*
 * Defines the fifteen-column passenger table layout (an integer _id plus fourteen named columns)
 * and writes one passenger object into any table built from it. insertOrUpdatePassengerVer5
 * flattens the object into ContentValues and encodes gender and document type as small integer
 * codes. It then inserts or updates depending on whether the object already carries an id. The
 * table name is a parameter, so the same writer fills the temporary table during an upgrade as
 * well as a live table. An insert writes the new row id back into the object, so a second call
 * with the same object updates that row.
 */
package travel.ozon.mobile.model.buy;

import android.content.ContentValues;

import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.buy.dto.PassengerDatabaseModelVersion5;
import travel.ozon.mobile.utils.TimeUtils;

public abstract class PassengersDatabaseModelVersion5 extends PassengersDatabaseModelVersion3
{
    /**
     * Column names shared by the create statement and the ContentValues keys below, so a rename
     * must be made here only; they are protected so subclasses read and write the same columns.
     */
    protected static final String KEY_USER_ID_VER_5 = "UserId";
    protected static final String KEY_DOCUMENT_ID_VER_5 = "DocumentId";
    protected static final String KEY_FIRST_NAME_EN_VER_5 = "FirstNameEn";
    protected static final String KEY_LAST_NAME_EN_VER_5 = "LastNameEn";
    protected static final String KEY_FIRST_NAME_RU_VER_5 = "FirstNameRu";
    protected static final String KEY_LAST_NAME_RU_VER_5 = "LastNameRu";
    protected static final String KEY_GENDER_VER_5 = "Gender";
    protected static final String KEY_BIRTH_DATE_VER_5 = "BirthDate";
    protected static final String KEY_DOCUMENT_TYPE_VER_5 = "DocumentType";
    protected static final String KEY_DOCUMENT_NUMBER_VER_5 = "DocumentNumber";
    protected static final String KEY_DOCUMENT_EXPIRE_DATE_VER_5 = "DocumentExpireDate";
    protected static final String KEY_CITIZENSHIP_COUNTRY_ISO_VER_5 = "CitizenshipCountryISO";
    protected static final String KEY_IS_LOCAL_VER_5 = "IsLocal";
    protected static final String KEY_IS_VISIBLE_VER_5 = "IsVisible";

    /**
     * The table name is a %s placeholder and must be filled with String.format before execution;
     * "if not exists" turns a repeated run against an existing table into a no-op. Gender, birth
     * date, document type and number, citizenship and both flags are not null, so every write must
     * supply them.
     */
    public static final String CREATE_TABLE_PASSENGERS_VER_5 = "create table if not exists %s (" +
            "_id" + " integer primary key, " +
            KEY_USER_ID_VER_5 + " text, " +
            KEY_DOCUMENT_ID_VER_5 + " text, " +
            KEY_FIRST_NAME_EN_VER_5 + " text, " +
            KEY_LAST_NAME_EN_VER_5 + " text, " +
            KEY_FIRST_NAME_RU_VER_5 + " text, " +
            KEY_LAST_NAME_RU_VER_5 + " text, " +
            KEY_GENDER_VER_5 + " numeric not null, " +
            KEY_BIRTH_DATE_VER_5 + " text not null, " +
            KEY_DOCUMENT_TYPE_VER_5 + " integer not null, " +
            KEY_DOCUMENT_NUMBER_VER_5 + " text not null, " +
            KEY_DOCUMENT_EXPIRE_DATE_VER_5 + " text, " +
            KEY_CITIZENSHIP_COUNTRY_ISO_VER_5 + " text not null, " +
            KEY_IS_LOCAL_VER_5 + " integer not null," +
            KEY_IS_VISIBLE_VER_5 + " integer not null" +
            ");";

    /**
     * Precondition: passenger, its birthDate and its documentType must be non-null, because each
     * is dereferenced or switched on without a check.
     */
    public void insertOrUpdatePassengerVer5(PassengerDatabaseModelVersion5 passenger, String tableName)
    {
        ContentValues cv = new ContentValues();
        cv.put(KEY_USER_ID_VER_5, passenger.userId);
        cv.put(KEY_DOCUMENT_ID_VER_5, passenger.documentId);
        cv.put(KEY_FIRST_NAME_EN_VER_5, passenger.firstNameEn);
        cv.put(KEY_LAST_NAME_EN_VER_5, passenger.lastNameEn);
        cv.put(KEY_FIRST_NAME_RU_VER_5, passenger.firstNameRu);
        cv.put(KEY_LAST_NAME_RU_VER_5, passenger.lastNameRu);
        // Gender is stored as 0 for M and 1 for every other value, including a null gender.
        cv.put(KEY_GENDER_VER_5, passenger.gender == Passenger.GenderType.M ? 0 : 1);
        cv.put(KEY_BIRTH_DATE_VER_5, passenger.birthDate.toString(TimeUtils.DATE_FORMAT_YYYYMMDD, false));
        // Document types map to fixed codes: PASSPORT 0, INTERNATIONAL_PASSPORT 1,
        // BIRTH_CERTIFICATE 2, OTHER 3; an enum value not listed in the switch keeps the initial
        // 0, the same code as PASSPORT.
        int documentTypeSqlCode = 0;
        switch (passenger.documentType)
        {
            case OTHER:
                documentTypeSqlCode = 3;
                break;
            case PASSPORT:
                documentTypeSqlCode = 0;
                break;
            case INTERNATIONAL_PASSPORT:
                documentTypeSqlCode = 1;
                break;
            case BIRTH_CERTIFICATE:
                documentTypeSqlCode = 2;
                break;
        }
        cv.put(KEY_DOCUMENT_TYPE_VER_5, documentTypeSqlCode);
        cv.put(KEY_DOCUMENT_NUMBER_VER_5, passenger.documentNumber);
        // A missing expiry date is stored as SQL NULL, which this nullable column allows; a
        // present one is written with its no-argument toString, not the explicit format used for
        // the birth date.
        cv.put(KEY_DOCUMENT_EXPIRE_DATE_VER_5, passenger.documentExpireDate == null ? null : passenger.documentExpireDate.toString());
        cv.put(KEY_CITIZENSHIP_COUNTRY_ISO_VER_5, passenger.citizenshipCountryISO);
        cv.put(KEY_IS_LOCAL_VER_5,passenger.isLocal);
        cv.put(KEY_IS_VISIBLE_VER_5,passenger.isVisible);
        // A null id means the passenger is new, and the row id returned by insert is stored back
        // as a string, e.g. 42 becomes "42", so later calls take the update branch. Otherwise the
        // row is matched by _id with the id concatenated into the where clause, e.g. "_id=42".
        if (passenger.id == null)
        {
            long result = insert(tableName, cv);
            passenger.id = Long.toString(result);
        }
        else
        {
            update(tableName, cv, "_id" + "=" + passenger.id);
        }
    }
}
