/*
 * Stores saved passengers in one SQLite table and converts rows to Passenger objects and back.
 * Reads go through getPassengerFromCursor and writes through insertOrUpdatePassenger. Both use the
 * same gender and document-type codes and date formats, so a change on one side must be mirrored
 * on the other. Several queries are limited to the current user by getUserIdWhereClause, which
 * reads the user id from Preferences at call time. getCursor also filters by an age band computed
 * in SQL from the current validator's limits. Schema creation, dropping and upgrade steps reach
 * the DatabaseBase.DatabaseModel parent through the overridden get methods.
 */
package travel.ozon.mobile.model.buy;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.common.DatabaseBase;
import travel.ozon.mobile.model.common.DatabaseModelUpgradePerformer;
import travel.ozon.mobile.model.common.dto.DateDDMMYYYYDotSeparated;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.view.buy.IPassengersValidator;

/**
 * Модель для работы с пассажирами и их признаками в БД
 */
public class PassengersDatabaseModel extends PassengersDatabaseModelVersion5 {
    public static final String TAG = "PassengersDatabaseModel";

    private static final String KEY_USER_ID = "UserId";
    private static final String KEY_DOCUMENT_ID = "DocumentId";
    private static final String KEY_FIRST_NAME_EN = "FirstNameEn";
    private static final String KEY_LAST_NAME_EN = "LastNameEn";
    private static final String KEY_MIDDLE_NAME_EN = "MiddleNameEn";
    private static final String KEY_FIRST_NAME_RU = "FirstNameRu";
    private static final String KEY_LAST_NAME_RU = "LastNameRu";
    private static final String KEY_MIDDLE_NAME_RU = "MiddleNameRu";
    private static final String KEY_GENDER = "Gender";
    private static final String KEY_BIRTH_DATE = "BirthDate";
    private static final String KEY_DOCUMENT_TYPE = "DocumentType";
    private static final String KEY_DOCUMENT_NUMBER = "DocumentNumber";
    private static final String KEY_DOCUMENT_EXPIRE_DATE = "DocumentExpireDate";
    private static final String KEY_CITIZENSHIP_COUNTRY_ISO = "CitizenshipCountryISO";

    /**
     * Null FirstNameRu values are replaced by a fixed one-character literal before sorting.
     * Otherwise they would sort first, because SQLite puts nulls below all text. Ties then break
     * on LastNameRu, FirstNameEn and LastNameEn.
     */
    private static final String ORDER_BY = "(case when " + KEY_FIRST_NAME_RU + " is null then 'ђ' else " +
            KEY_FIRST_NAME_RU + " end) asc, " + KEY_LAST_NAME_RU + " asc, " +
            KEY_FIRST_NAME_EN + " asc, " + KEY_LAST_NAME_EN + " asc";

    /**
     * Template with a %s slot for the table name. Gender and DocumentType are always written as
     * codes. A save therefore fails only when the birth date string, document number or
     * citizenship is null; names, ids and the expire date may be null.
     */
    static final String CREATE_TABLE_PASSENGERS = "create table if not exists %s ("
            + "_id integer primary key, "
            + KEY_USER_ID + " text, "
            + KEY_DOCUMENT_ID + " text, "
            + KEY_FIRST_NAME_EN + " text, "
            + KEY_LAST_NAME_EN + " text, "
            + KEY_MIDDLE_NAME_EN + " text, "
            + KEY_FIRST_NAME_RU + " text, "
            + KEY_LAST_NAME_RU + " text, "
            + KEY_MIDDLE_NAME_RU + " text, "
            + KEY_GENDER + " numeric not null, "
            + KEY_BIRTH_DATE + " text not null, "
            + KEY_DOCUMENT_TYPE + " integer not null, "
            + KEY_DOCUMENT_NUMBER + " text not null, "
            + KEY_DOCUMENT_EXPIRE_DATE + " text, "
            + KEY_CITIZENSHIP_COUNTRY_ISO + " text not null);";

    @Override
    protected String[] getCreateTablesIfNotExistSql() {
        return new String[] { String.format(CREATE_TABLE_PASSENGERS,
                                            TABLE_PASSENGERS) };
    }

    @Override
    protected String[] getDropTablesSql() {
        return new String[] { String.format("drop table if exists %s;", TABLE_PASSENGERS) };
    }

    /**
     * Upgrade steps handed to the parent; the version-3 performer moves rows from the version-1
     * layout to the version-3 one.
     */
    @Override
    protected DatabaseModelUpgradePerformer[] getUpgradePerformers() {
        return new DatabaseModelUpgradePerformer[] { new PassengersDatabaseModelVersion3UpgradePerformer(this),
                                                     new PassengersDatabaseModelVersion5UpgradePerformer(this),
                                                     new PassengersDatabaseModelVersion6UpgradePerformer(this)
        };
    }

    /**
     * Returns the current user's first passenger with this DocumentId, or null if there is none.
     * String.valueOf turns a null argument into the text "null", which is then escaped and
     * compared as a literal.
     */
    public Passenger getPassengerByDocument(String documentId) {
        DatabaseBase.CursorWrapper cursor = null;
        try {
            cursor = rawQuery("select * from " + TABLE_PASSENGERS + " where " + getUserIdWhereClause() + " and "
                                      + KEY_DOCUMENT_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(documentId))
                                      + " limit 1");
            if (cursor.moveToFirst()) {
                return getPassengerFromCursor(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }

    }

    /**
     * With no user id in Preferences this matches rows whose UserId is null; otherwise it matches
     * rows equal to the escaped id. Rows saved without a user are therefore kept apart from a
     * signed-in user's rows.
     */
    private String getUserIdWhereClause() {
        String userId = Preferences.INSTANCE.userId.get();
        return userId == null ? KEY_USER_ID + " is null" : KEY_USER_ID + "=" + DatabaseUtils.sqlEscapeString(userId);
    }

    /**
     * Looks up by _id for any user; the id is inserted into the SQL as given, so it is expected to
     * be the numeric row id text that insertOrUpdatePassenger stores.
     */
    public Passenger getPassenger(String id) {
        DatabaseBase.CursorWrapper cursor = null;
        try {
            cursor = rawQuery("select * from " + TABLE_PASSENGERS + " where _id=" + id + " limit 1");
            if (cursor.moveToFirst()) {
                return getPassengerFromCursor(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Matches on every non-null value among both first and last names and the document number,
     * ignoring UserId. A null field adds no condition. Returns the first match's _id, or null when
     * nothing matches or the query throws; the exception is logged.
     */
    public String getPassengerID(Passenger passenger) {
        String ID = null;
        DatabaseBase.CursorWrapper cursor = null;
        try {
            String query = "select * from " + TABLE_PASSENGERS + " where ";
            if (passenger.firstNameEn != null)
                query += KEY_FIRST_NAME_EN + "=" + DatabaseUtils.sqlEscapeString(passenger.firstNameEn) + " and ";

            if (passenger.firstNameRu != null)
                query += KEY_FIRST_NAME_RU + "=" + DatabaseUtils.sqlEscapeString(passenger.firstNameRu) + " and ";

            if (passenger.lastNameEn != null)
                query += KEY_LAST_NAME_EN + "=" + DatabaseUtils.sqlEscapeString(passenger.lastNameEn) + " and ";

            if (passenger.lastNameRu != null)
                query += KEY_LAST_NAME_RU + "=" + DatabaseUtils.sqlEscapeString(passenger.lastNameRu) + " and ";

            if (passenger.documentNumber != null)
                query += KEY_DOCUMENT_NUMBER + "=" + DatabaseUtils.sqlEscapeString(passenger.documentNumber);

            cursor = rawQuery(query);
            if (cursor.moveToFirst()) {
                Passenger tempPassenger = getPassengerFromCursor(cursor);
                ID =  tempPassenger.id;
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "exception during getPassengerID " + ex.getMessage());
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return ID;
    }

    public void removePassenger(String passengerId) {
        delete(TABLE_PASSENGERS, "_id=" + passengerId);
    }

    /**
     * Sets userId on every row whose UserId is null, which are the rows getUserIdWhereClause
     * selects while no user id is stored.
     */
    public void updatePassengersUserIdWhereIsNull(String userId) {
        ContentValues values = new ContentValues();
        values.put(KEY_USER_ID, userId);
        update(TABLE_PASSENGERS, values, KEY_USER_ID + " is null");
    }

    /**
     * Ids are joined unquoted into an in-list, for example {3, 7} gives "_id in (3,7)". No order
     * is requested, so the result does not follow the set's order.
     */
    public List<Passenger> getPassengers(Set<String> passengerIds) {
        String passengerWhere = "_id in (";
        for (Iterator<String> iterator = passengerIds.iterator(); iterator.hasNext();) {
            passengerWhere += iterator.next() + (iterator.hasNext() ? "," : ")");
        }

        DatabaseBase.CursorWrapper cursor = null;
        try {
            List<Passenger> passengers = new ArrayList<>();
            cursor = rawQuery("select * from " + TABLE_PASSENGERS + " where " + passengerWhere);
            while (cursor.moveToNext()) {
                passengers.add(getPassengerFromCursor(cursor));
            }
            return passengers;
        } finally {
            cursor.close();
        }
    }

    public void removeAllPassengers() {
        clearTable(TABLE_PASSENGERS);
    }

    /**
     * Gender 0 becomes M and any other value F. Document codes 0 to 4 map to the five enum
     * constants; any other code leaves documentType as a new Passenger holds it. The birth date is
     * parsed with DATE_FORMAT_YYYYMMDD, while the expire date uses the one-argument constructor,
     * matching its plain toString() on write.
     */
    public Passenger getPassengerFromCursor(DatabaseBase.CursorWrapper cursor) {
        Passenger passenger = new Passenger();

        passenger.id = cursor.getString("_id");
        passenger.userId = cursor.getString(KEY_USER_ID);
        passenger.documentId = cursor.getString(KEY_DOCUMENT_ID);
        passenger.firstNameEn = cursor.getString(KEY_FIRST_NAME_EN);
        passenger.lastNameEn = cursor.getString(KEY_LAST_NAME_EN);
        passenger.middleNameEn = cursor.getString(KEY_MIDDLE_NAME_EN);
        passenger.firstNameRu = cursor.getString(KEY_FIRST_NAME_RU);
        passenger.lastNameRu = cursor.getString(KEY_LAST_NAME_RU);
        passenger.middleNameRu = cursor.getString(KEY_MIDDLE_NAME_RU);
        passenger.gender = cursor.getInt(KEY_GENDER) == 0 ? Passenger.GenderType.M : Passenger.GenderType.F;
        passenger.birthDate = new DateDDMMYYYYDotSeparated(cursor.getString(KEY_BIRTH_DATE),
                                                           TimeUtils.DATE_FORMAT_YYYYMMDD);
        int documentType = cursor.getInt(KEY_DOCUMENT_TYPE);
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
            case 4:
                passenger.documentType = Passenger.DocumentType.FOREIGN_PASSPORT;
                break;
        }
        passenger.documentNumber = cursor.getString(KEY_DOCUMENT_NUMBER);
        passenger.documentExpireDate = new DateDDMMYYYYDotSeparated(cursor.getString(KEY_DOCUMENT_EXPIRE_DATE));
        passenger.citizenshipCountryISO = cursor.getString(KEY_CITIZENSHIP_COUNTRY_ISO);

        return passenger;
    }

    public void insertOrUpdatePassenger(Passenger passenger) {
        insertOrUpdatePassenger(passenger, false, TABLE_PASSENGERS);
    }

    /**
     * A null id is first resolved by getPassengerID, which always searches TABLE_PASSENGERS
     * whatever tableName is. If a match is found, that row is updated by _id. Otherwise a new row
     * is inserted and its row id is stored back in passenger.id. isInsert forces an insert.
     * Example: a new passenger with the same Latin names and document number as row 12 gets id
     * "12" and overwrites that row.
     */
    public void insertOrUpdatePassenger(Passenger passenger, boolean isInsert, String tableName) {
        ContentValues values = new ContentValues();
        if (passenger.id == null) {
            passenger.id = getPassengerID(passenger);
        }

        values.put(KEY_USER_ID, passenger.userId);
        values.put(KEY_DOCUMENT_ID, passenger.documentId);
        values.put(KEY_FIRST_NAME_EN, passenger.firstNameEn);
        values.put(KEY_LAST_NAME_EN, passenger.lastNameEn);
        values.put(KEY_MIDDLE_NAME_EN, passenger.middleNameEn);
        values.put(KEY_FIRST_NAME_RU, passenger.firstNameRu);
        values.put(KEY_LAST_NAME_RU, passenger.lastNameRu);
        values.put(KEY_MIDDLE_NAME_RU, passenger.middleNameRu);
        values.put(KEY_GENDER, passenger.gender == Passenger.GenderType.M ? 0 : 1);
        values.put(KEY_BIRTH_DATE, passenger.birthDate
                .toString(TimeUtils.DATE_FORMAT_YYYYMMDD, false));
        // These codes must stay aligned with the switch in getPassengerFromCursor; 0 is also what
        // remains if no case applies.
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
            case FOREIGN_PASSPORT:
                documentType = 4;
                break;
        }
        values.put(KEY_DOCUMENT_TYPE, documentType);
        values.put(KEY_DOCUMENT_NUMBER, passenger.documentNumber);
        values.put(KEY_DOCUMENT_EXPIRE_DATE,
                   passenger.documentExpireDate == null ? null : passenger.documentExpireDate.toString());
        values.put(KEY_CITIZENSHIP_COUNTRY_ISO, passenger.citizenshipCountryISO);
        if (isInsert || passenger.id == null) {
            long result = insert(tableName, values);
            passenger.id = Long.toString(result);
        } else {
            update(tableName, values, "_id=" + passenger.id);
        }

    }

    public void updatePassengerDocumentId(String id, String documentId) {
        ContentValues values = new ContentValues();
        values.put(KEY_DOCUMENT_ID, documentId);
        update(TABLE_PASSENGERS, values, "_id=" + id);
    }

    /**
     * Current user's rows that carry a DocumentId.
     */
    public DatabaseBase.CursorWrapper getServerPassengersCursor() {
        return query(TABLE_PASSENGERS, KEY_DOCUMENT_ID + " is not null and " + getUserIdWhereClause());
    }

    /**
     * Excluded ids become a prefix such as "_id not in (4,9) and ". The prefix is left out when
     * the set is empty, so no empty list is written. The user filter and age condition follow,
     * sorted by ORDER_BY.
     */
    public DatabaseBase.CursorWrapper getCursor(Set<String> excludedPassengerIds, Passenger.AgeType mAgeType, Calendar manualCalendar) {
        String passengerWhere = "";
        if (!excludedPassengerIds.isEmpty()) {
            passengerWhere = "_id not in (";
            for (Iterator<String> iterator = excludedPassengerIds.iterator(); iterator.hasNext(); ) {
                passengerWhere += iterator.next() + (iterator.hasNext() ? "," : ") and ");
            }
        }

        return query(TABLE_PASSENGERS,
                     passengerWhere + getUserIdWhereClause() + " and "
                             + getAgeTypeSelectionString(mAgeType, manualCalendar),
                     ORDER_BY);

    }

    /**
     * The child maximum from the validator serves as the lowest adult age, and the infant maximum
     * as the lowest child age. The bands therefore do not overlap, and an age on a boundary goes
     * to the older band.
     */
    private String getAgeTypeSelectionString(Passenger.AgeType ageType, Calendar manualCalendar) {

        final IPassengersValidator mValidator = App.getInstance().model.bookingHolder.getCurrentValidator();

        int ageMinForAdult = mValidator.getMaxAgeByAgeType(Passenger.AgeType.Child);
        int ageMaxForInfant = mValidator.getMaxAgeByAgeType(Passenger.AgeType.Infant);

        String manualCalendarString = TimeUtils.calendarToStringWithoutTimeZone(manualCalendar, TimeUtils.DATE_FORMAT_YYYYMMDD);
        // Whole years from BirthDate to the reference date: the year difference, minus 1 when the
        // reference month-day comes earlier. Example: born 2010-08-15, reference 2024-03-01 gives
        // 14 - 1 = 13. BirthDate must hold text that strftime can parse.
        final String userAgeExpressionInYears = "(strftime('%Y', '" + manualCalendarString + "') - strftime('%Y', " + KEY_BIRTH_DATE + "))"
                                                + " - (strftime('%m-%d', '" + manualCalendarString + "') "
                                                + "< strftime('%m-%d', " + KEY_BIRTH_DATE + "))";

        String ageSelectionString;
        // Example with child max 12 and infant max 2: age 13 is Adult, 5 is Child and 1 is Infant.
        // Any other age type falls back to the Adult condition.
        switch (ageType) {
            case Adult:
                ageSelectionString = userAgeExpressionInYears + ">=" + ageMinForAdult;
                break;
            case Child:
                ageSelectionString = userAgeExpressionInYears + "<" + ageMinForAdult
                                     + " and " + userAgeExpressionInYears + " >= " + ageMaxForInfant;
                break;
            case Infant:
                ageSelectionString = userAgeExpressionInYears + "<" + ageMaxForInfant;
                break;
            default:
                ageSelectionString = userAgeExpressionInYears + ">=" + ageMinForAdult;
        }

        return ageSelectionString;
    }
}
