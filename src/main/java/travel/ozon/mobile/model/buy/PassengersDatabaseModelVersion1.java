/*
 * Reads passenger rows in the first table layout, where each person had a single FirstName and
 * LastName, and turns them into PassengerDatabaseModelVersion5 objects for migration.
 * getPassengersVer1 pulls every row through the model's raw database and hands each one to
 * getPassengerFromCursor. That method assigns each name to the En or Ru fields and fills in values
 * the old layout lacks.
 */
package travel.ozon.mobile.model.buy;

import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.buy.dto.PassengerDatabaseModelVersion5;
import travel.ozon.mobile.model.common.DatabaseBase;
import travel.ozon.mobile.model.common.dto.DateDDMMYYYYDotSeparated;
import travel.ozon.mobile.model.common.preferences.Preferences;

/**
 * Модель для работы с пассажирами и их признаками в БД
 * Версия 1 - используется до версии 3
 */
public abstract class PassengersDatabaseModelVersion1 extends DatabaseBase.DatabaseModel {

    /**
     * Table name shared by every layout; the current model's create and drop SQL use it as well.
     */
    protected static final String TABLE_PASSENGERS = "Passengers";

    protected static final String KEY_FIRST_NAME_VER_1 = "FirstName";
    protected static final String KEY_LAST_NAME_VER_1 = "LastName";
    private static final String KEY_CLIENT_ID_VER_1 = "ClientId";
    protected static final String KEY_BIRTH_DATE_VER_1 = "BirthDate";
    protected static final String KEY_DOCUMENT_NUMBER_VER_1 = "DocumentNumber";
    protected static final String KEY_GENDER_VER_1 = "Gender";
    protected static final String KEY_DOCUMENT_TYPE_VER_1 = "DocumentType";
    protected static final String KEY_DOCUMENT_EXPIRE_DATE_VER_1 = "DocumentExpireDate";
    protected static final String KEY_CITIZENSHIP_COUNTRY_ISO_VER_1 = "CitizenshipCountryISO";
    protected static final String KEY_SELECTED_VER_1 = "Selected";

    /**
     * Returns all rows with no user filter and no order, and closes the cursor after the loop.
     */
    public List<PassengerDatabaseModelVersion5> getPassengersVer1() {
        DatabaseBase.CursorWrapper cursor;
        List<PassengerDatabaseModelVersion5> passengers = new ArrayList<>();
        cursor = database.query(TABLE_PASSENGERS, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            passengers.add(getPassengerFromCursor(cursor));
        }
        cursor.close();
        return passengers;
    }

    /**
     * No _id is read, so each converted passenger keeps whatever id a new object holds. userId is
     * taken from Preferences at conversion time, and every passenger is marked local and visible.
     */
    private PassengerDatabaseModelVersion5 getPassengerFromCursor(DatabaseBase.CursorWrapper cursor) {
        PassengerDatabaseModelVersion5 passenger = new PassengerDatabaseModelVersion5();
        String firstName = cursor.getString(KEY_FIRST_NAME_VER_1);
        String lastName = cursor.getString(KEY_LAST_NAME_VER_1);
        // Latin-only names go to the En fields, everything else to the Ru fields
        if (firstName.matches("^[a-zA-Z \\-]+$")) {
            passenger.firstNameEn = firstName;
        } else {
            passenger.firstNameRu = firstName;
        }
        if (lastName.matches("^[a-zA-Z \\-]+$")) {
            passenger.lastNameEn = lastName;
        } else {
            passenger.lastNameRu = lastName;
        }
        passenger.gender = cursor.getInt(KEY_GENDER_VER_1) == 0 ? Passenger.GenderType.M : Passenger.GenderType.F;
        passenger.birthDate = new DateDDMMYYYYDotSeparated(cursor.getString(KEY_BIRTH_DATE_VER_1));
        // Maps codes 0 to 3; any other code leaves documentType unset.
        int documentType = cursor.getInt(KEY_DOCUMENT_TYPE_VER_1);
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
        passenger.documentNumber = cursor.getString(KEY_DOCUMENT_NUMBER_VER_1);
        passenger.documentExpireDate = new DateDDMMYYYYDotSeparated(cursor.getString(KEY_DOCUMENT_EXPIRE_DATE_VER_1));
        passenger.citizenshipCountryISO = cursor.getString(KEY_CITIZENSHIP_COUNTRY_ISO_VER_1);
        passenger.userId = Preferences.INSTANCE.userId.get();
        passenger.isLocal = true;
        passenger.isVisible = true;
        return passenger;
    }

}
