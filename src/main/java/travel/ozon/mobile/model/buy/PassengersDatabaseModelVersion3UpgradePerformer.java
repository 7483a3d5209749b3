/*
 * Upgrade step for version 3 that moves the passengers table from the version-1 layout. It reads
 * every old row into memory, drops and recreates the tables through the model, and then writes
 * each converted passenger back with the version-3 writer.
 */
package travel.ozon.mobile.model.buy;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import travel.ozon.mobile.model.buy.dto.PassengerDatabaseModelVersion5;
import travel.ozon.mobile.model.common.DatabaseModelUpgradePerformer;

class PassengersDatabaseModelVersion3UpgradePerformer extends DatabaseModelUpgradePerformer {

    private final PassengersDatabaseModel mPassengersDatabaseModel;

    PassengersDatabaseModelVersion3UpgradePerformer(PassengersDatabaseModel passengersDatabaseModel) {
        super(3);
        mPassengersDatabaseModel = passengersDatabaseModel;
    }

    @Override
    protected void upgrade(SQLiteDatabase database) {
        // This read must come before the drop, which discards the rows being read.
        List<PassengerDatabaseModelVersion5> passengers = mPassengersDatabaseModel.getPassengersVer1();

        mPassengersDatabaseModel.executeDropAndCreateTablesSql(database);

        for (PassengerDatabaseModelVersion5 passenger : passengers) {
            mPassengersDatabaseModel.insertOrUpdatePassengerVer3(passenger);
        }

    }
}
