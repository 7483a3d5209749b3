/*
 * Represents one schema step for a model. onUpgrade calls upgrade only when the old database
 * version is below the start version: with start 5 it runs for old version 4 but not for 5. The
 * default upgrade does nothing.
 */
package travel.ozon.mobile.model.common;

import android.database.sqlite.SQLiteDatabase;

abstract public class DatabaseModelUpgradePerformer {

    private final int mStartDatabaseVersion;

    public DatabaseModelUpgradePerformer(final int startDatabaseVersion) {
        mStartDatabaseVersion = startDatabaseVersion;
    }

    public void onUpgrade(final SQLiteDatabase db, final int dbVersion) {
        if (isUpgradeRequired(dbVersion)) {
            upgrade(db);
        }
    }

    protected boolean isUpgradeRequired(int dbVersion) {
        return dbVersion < mStartDatabaseVersion;
    }

    protected void upgrade(final SQLiteDatabase db) {
    }
}
