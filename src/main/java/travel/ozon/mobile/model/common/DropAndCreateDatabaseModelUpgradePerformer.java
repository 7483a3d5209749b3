/*
 * Upgrade step that rebuilds a database model. isUpgradeRequired answers true for every version,
 * and upgrade passes the database to the model's executeDropAndCreateTablesSql. The model is fixed
 * at construction, and 1 is passed to the base constructor.
 */
package travel.ozon.mobile.model.common;

import android.database.sqlite.SQLiteDatabase;

public class DropAndCreateDatabaseModelUpgradePerformer extends DatabaseModelUpgradePerformer {

    protected final DatabaseBase.DatabaseModel mDatabaseModel;

    public DropAndCreateDatabaseModelUpgradePerformer(DatabaseBase.DatabaseModel databaseModel){
        super(1);
        mDatabaseModel = databaseModel;
    }

    @Override
    protected boolean isUpgradeRequired(int version) {
        return true;
    }

    @Override
    protected void upgrade(SQLiteDatabase database) {
        mDatabaseModel.executeDropAndCreateTablesSql(database);
    }

}
