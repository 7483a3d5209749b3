/*
 * Rebuilds the Passengers table in a layout that has English and Russian middle-name columns and
 * lacks the IsLocal and IsVisible columns. It uses the same create, copy, drop and rename steps as
 * the Ver5 performer. Every row is copied, with no visibility filter: each passenger is read with
 * getPassengerFromCursor and written into PassengersTemp with insertOrUpdatePassenger. The
 * temporary table must exist before the copy, and the drop must come after it so no row is lost.
 */
package travel.ozon.mobile.model.buy;

import android.database.sqlite.SQLiteDatabase;

import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.common.DatabaseBase;
import travel.ozon.mobile.model.common.DatabaseModelUpgradePerformer;

public class PassengersDatabaseModelVersion6UpgradePerformer extends DatabaseModelUpgradePerformer
{
    private final PassengersDatabaseModel mPassengersDatabaseModel;
    private static final String TABLE_PASSENGERS_TEMP = "PassengersTemp";


    PassengersDatabaseModelVersion6UpgradePerformer(PassengersDatabaseModel passengersDatabaseModel)
    {
        super(13);
        mPassengersDatabaseModel = passengersDatabaseModel;
    }

    @Override
    protected void upgrade(SQLiteDatabase db)
    {
        // переносим всех пассажиров в промежуточную таблицу
        db.execSQL(String.format("create table if not exists %s (_id integer primary key, UserId text, DocumentId text, FirstNameEn text, LastNameEn text, MiddleNameEn text, FirstNameRu text, LastNameRu text, MiddleNameRu text, Gender numeric not null, BirthDate text not null, DocumentType integer not null, DocumentNumber text not null, DocumentExpireDate text, CitizenshipCountryISO text not null);",
                TABLE_PASSENGERS_TEMP));
        DatabaseBase.CursorWrapper cursorWrapper = mPassengersDatabaseModel.query("Passengers");
        while(cursorWrapper.moveToNext())
        {
            Passenger passenger = mPassengersDatabaseModel.getPassengerFromCursor(cursorWrapper);
            // The id read from the cursor is kept as is and the true argument is passed straight
            // through; whether this inserts or updates is decided inside insertOrUpdatePassenger.
            mPassengersDatabaseModel.insertOrUpdatePassenger(passenger, true, TABLE_PASSENGERS_TEMP);
        }
        cursorWrapper.close();

        // удаляем таблицу Passengers. Переименовываем временную таблицу
        db.execSQL(String.format("drop table if exists %s;", "Passengers"));
        db.execSQL(String.format("alter table %s rename to %s;", TABLE_PASSENGERS_TEMP, "Passengers"));
    }
}
