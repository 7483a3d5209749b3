/*
 * Rebuilds the Passengers table in the Ver5 layout by copying rows into PassengersTemp and
 * swapping it in. upgrade reads every existing row through the passengers model and keeps only
 * visible passengers. It clears their id and isLocal flag, inserts them, then drops Passengers and
 * renames the temporary table. The copy must finish and the cursor be closed before the drop,
 * since the rows come from the table being dropped.
 */
package travel.ozon.mobile.model.buy;

import android.database.sqlite.SQLiteDatabase;

import travel.ozon.mobile.model.buy.dto.PassengerDatabaseModelVersion5;
import travel.ozon.mobile.model.common.DatabaseBase;
import travel.ozon.mobile.model.common.DatabaseModelUpgradePerformer;

public class PassengersDatabaseModelVersion5UpgradePerformer extends DatabaseModelUpgradePerformer
{
    private final PassengersDatabaseModel mPassengersDatabaseModel;
    private static final String TABLE_PASSENGERS_TEMP = "PassengersTemp";


    PassengersDatabaseModelVersion5UpgradePerformer(PassengersDatabaseModel passengersDatabaseModel)
    {
        super(5);
        mPassengersDatabaseModel = passengersDatabaseModel;
    }

    @Override
    protected void upgrade(SQLiteDatabase db)
    {
        // переносим всех видимых пассажиров в промежуточную таблицу, сбрасываем у них isLocal
        db.execSQL(String.format(PassengersDatabaseModelVersion5.CREATE_TABLE_PASSENGERS_VER_5, TABLE_PASSENGERS_TEMP));
        DatabaseBase.CursorWrapper cursorWrapper = mPassengersDatabaseModel.query("Passengers");
        while(cursorWrapper.moveToNext())
        {
            PassengerDatabaseModelVersion5 passenger = mPassengersDatabaseModel.getPassengerFromCursorVer3(cursorWrapper);
            if (passenger.isVisible)
            {
                // Clearing id sends insertOrUpdatePassengerVer5 down its insert branch, so each
                // copied row gets a fresh _id in the new table instead of an update aimed at a row
                // that is not there.
                passenger.id=null;
                passenger.isLocal=false;
                mPassengersDatabaseModel.insertOrUpdatePassengerVer5(passenger, TABLE_PASSENGERS_TEMP);
            }
        }
        cursorWrapper.close();

        // удаляем таблицу Passengers. Переименовываем временную таблицу
        db.execSQL(String.format("drop table if exists %s;", "Passengers"));
        db.execSQL(String.format("alter table %s rename to %s;", TABLE_PASSENGERS_TEMP, "Passengers"));
    }
}
