/*
 * Checks two developer flags that take effect on the next start. For the web client, a new Model
 * is built and initialised after each tick, and the client it creates must match the flag. For the
 * database, open(true) plays a start after an app update: first it sets up the copied database,
 * then a local import date is written, then starts with the flag on and then off show whether the
 * asset copy replaces local changes. tick sets a flag through its screen check box as the dev
 * screen would, and tearDown clears both flags.
 */
package travel.ozon.mobile.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.common.CopyOnAppUpdateDatabase;
import travel.ozon.mobile.network.MockWebClient;
import travel.ozon.mobile.network.RealWebClient;
import travel.ozon.mobile.view.common.DevActivity;
import travel.ozon.mobile.view.common.preferences.PropertyFlag;

/** The developer switches read when the app starts: the mock web client and the database copy on update. */
@RunWith(RobolectricTestRunner.class)
public class DevStartSwitchesTest {

    /**
     * The Robolectric application, used for the flags, the database and the Model.
     */
    private final App mApp = (App) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // the switches are static: back to their defaults for the next test in this JVM
        tick(DevActivity.MOCK_WEBCLIENT, false);
        // Cleared even when the test fails, so later tests start with the copy on update.
        tick(DevActivity.NOT_CHECK_FIRST_COPY_DATABASE, false);
    }

    @Test
    public void mockClientAndSkippedDatabaseCopyApplyOnTheNextStart() {
        // mock web client: the next start builds the mock instead of the real client
        tick(DevActivity.MOCK_WEBCLIENT, true);
        // A new Model each time, since the flag is read in init.
        Model mocked = new Model();
        mocked.init(mApp);
        assertTrue(mocked.getWebClient() instanceof MockWebClient);
        tick(DevActivity.MOCK_WEBCLIENT, false);
        Model real = new Model();
        real.init(mApp);
        assertTrue(real.getWebClient() instanceof RealWebClient);

        // an update copies the asset database over local changes, unless the switch is on
        open(true);
        // A local change that a copy from assets would overwrite.
        setImportDate("2030-01-01T00:00:00");
        tick(DevActivity.NOT_CHECK_FIRST_COPY_DATABASE, true);
        open(true);
        // With the switch on, the update left the local date in place.
        assertEquals("2030-01-01T00:00:00", importDate());
        tick(DevActivity.NOT_CHECK_FIRST_COPY_DATABASE, false);
        open(true);
        // With the switch off, the asset copy replaced the database, so the date is the asset's
        // again.
        assertEquals("2017-06-01T00:00:00", importDate());
    }

    /** The screen's check box for the flag, set and saved. */
    private void tick(PropertyFlag flag, boolean on) {
        // The check box is built only so that save can read its checked state.
        CheckBox box = (CheckBox) flag.getView(mApp, "");
        box.setChecked(on);
        flag.save(box);
    }

    private void open(boolean appUpdated) {
        CopyOnAppUpdateDatabase database = new CopyOnAppUpdateDatabase(mApp);
        // The argument plays the app having been updated since the last start.
        database.open(appUpdated);
        database.close();
    }

    private SQLiteDatabase settings() {
        // The same database file the app uses, opened writable for setImportDate.
        return SQLiteDatabase.openDatabase(mApp.getDatabasePath("ozon.travel.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    private void setImportDate(String date) {
        SQLiteDatabase db = settings();
        db.execSQL("UPDATE Settings SET SettingValue = ? WHERE SettingID = ?", new Object[]{date, "LastImportDate"});
        db.close();
    }

    private String importDate() {
        SQLiteDatabase db = settings();
        try (Cursor cursor = db.rawQuery("SELECT SettingValue FROM Settings WHERE SettingID = ?", new String[]{"LastImportDate"})) {
            // Reads the single Settings row for LastImportDate.
            cursor.moveToFirst();
            return cursor.getString(0);
        } finally {
            db.close();
        }
    }
}
