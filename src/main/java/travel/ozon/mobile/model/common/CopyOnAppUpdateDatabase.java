/*
 * Serves a prebuilt SQLite database shipped in the app assets. After an app update, unless a dev
 * switch turns the check off, open opens and closes the old file, deletes it and copies the asset
 * in its place. It then opens the file read-write with a corruption handler, turns on write-ahead
 * logging and installs the database wrapper. Open failures are logged, not thrown.
 */
package travel.ozon.mobile.model.common;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.DevActivity;

public class CopyOnAppUpdateDatabase extends DatabaseBase {

    public final String TAG = "CopyOnAppUpdateDatabase";

    public CopyOnAppUpdateDatabase(Context context) {
        super(context);
    }


    @Override
    protected final String getDatabaseName() {
        return "ozon.travel.sqlite";
    }

    @Override
    protected final int getDatabaseVersion() {
        // This database has no schema version; any call fails with a RuntimeException.
        throw new RuntimeException("getDatabaseVersion for " + TAG + " invalid");
    }

    // копируем бд из ассетов
    private void copyDatabase() {

        InputStream fis = null;
        OutputStream fos = null;

        try {
            fis = mContext.getAssets().open(getDatabaseName());

            File file = new File(getDatabasePath());
            File parentFile = file.getParentFile();
            // Creates the database directory if it is missing, since FileOutputStream does not
            // create parent folders.
            parentFile.mkdirs();

            fos = new FileOutputStream(getDatabasePath());

            byte[] buffer = new byte[1024];

            // read returns -1 at end of stream, which ends the loop; until then each chunk of up
            // to 1024 bytes is written as it is read.
            while (true) {
                int length = fis.read(buffer);

                if (length > 0) {
                    fos.write(buffer, 0, length);
                } else {
                    break;
                }
            }

            fos.flush();
        } catch (IOException e) {
            // Any failure while copying surfaces from open as an unchecked exception.
            throw new RuntimeException("unable to copy database");
        } finally {
            CommonUtils.closeQuietly(fis);
            CommonUtils.closeQuietly(fos);
        }
    }

    @Override
    public void open(boolean isAppUpdated) {
        if (isAppUpdated && !DevActivity.NOT_CHECK_FIRST_COPY_DATABASE.isOn()) {
            try {
                // Errors from this open-and-close step are only logged, so deletion and copying go
                // ahead anyway.
                mDatabase = SQLiteDatabase.openDatabase(getDatabasePath(), null, SQLiteDatabase.OPEN_READWRITE);
                mDatabase.close();
            } catch (Throwable e) {
                CommonUtils.logE(TAG, e.getMessage());
            }
            mContext.deleteDatabase(getDatabaseName());
            copyDatabase();
        }

        try {
            DatabaseErrorHandler errorHandler = new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase dbObj) {
                    CommonUtils.logE(TAG, "can't open database :" + getDatabasePath());
                    // The corruption handler just reopens the same path; nothing is copied again.
                    mDatabase = SQLiteDatabase.openDatabase(getDatabasePath(), null, SQLiteDatabase.OPEN_READWRITE);
                }
            };

            mDatabase = SQLiteDatabase.openDatabase(getDatabasePath(), null, SQLiteDatabase.OPEN_READWRITE, errorHandler);


            if (!isWriteAheadLoggingEnabled()) {
                mDatabase.enableWriteAheadLogging();
            }

            setDatabaseWrapper();
        } catch (SQLiteDatabaseLockedException e) {
            CommonUtils.logE(TAG, "can't open database SQLiteDatabaseLockedException :" + e.getMessage());
        } catch (Exception e) {
            CommonUtils.logE(TAG, "can't open database :" + e.getMessage());
        }
    }

    @Override
    public void close() {
        // Expects open to have assigned mDatabase.
        mDatabase.close();
    }
}
