/*
 * Reads and writes the Citizenship table. getCitizenships lists countries sorted by the name in
 * the current locale's language, getISO3ByISO looks up the ISO3 code for an ISO code, and
 * syncCitizenship inserts or updates one synced record by its id. Both the create and drop SQL
 * hooks return null.
 */
package travel.ozon.mobile.model.common;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.model.sync.dto.Citizenship;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.LocaleManager;

public class CitizenshipsDatabaseModel extends DatabaseBase.DatabaseModel {

    private static final String TABLE_CITIZENSHIPS = "Citizenship";

    private static final String KEY_CITIZENSHIP_ID = "CitizenshipID";
    private static final String KEY_CITIZENSHIP_NAME_EN = "CitizenshipNameEng";
    private static final String KEY_CITIZENSHIP_NAME_RU = "CitizenshipName";
    private static final String KEY_CITIZENSHIP_ISO = "ISOCode";
    private static final String KEY_CITIZENSHIP_ISO_3 = "ISO3Code";

    /**
     * String.format places the ISO code between single quotes, so getISO3ByISO escapes quotes in
     * the code before filling in this template.
     */
    private final String QUERY_ISO3_BY_ISO = "SELECT ISO3Code FROM Citizenship WHERE ISOCode= '%s' LIMIT 1";


    @Override
    protected String[] getCreateTablesIfNotExistSql() {
        return null;
    }

    @Override
    protected String[] getDropTablesSql() {
        return null;
    }

    private boolean isRuLocale() {
        return LocaleManager.getInstance().isCurrentLocale("ru");
    }


    public List<Location.Country> getCitizenships() {
        List<Location.Country> citizenships = new ArrayList<>();
        DatabaseBase.CursorWrapper cursorWrapper;
        // Only a ru locale filters and sorts by the Russian name column; every other locale uses
        // the English one. Rows with no ISO code, or no name in that column, are left out.
        if (isRuLocale()) cursorWrapper = database.query(TABLE_CITIZENSHIPS, null, KEY_CITIZENSHIP_ISO + " is not null and " + KEY_CITIZENSHIP_NAME_RU + " is not null", null, null, null, KEY_CITIZENSHIP_NAME_RU + " asc");
        else
            cursorWrapper = database.query(TABLE_CITIZENSHIPS, null, KEY_CITIZENSHIP_ISO + " is not null and " + KEY_CITIZENSHIP_NAME_EN + " is not null", null, null, null, KEY_CITIZENSHIP_NAME_EN + " asc");
        while (cursorWrapper.moveToNext()) {
            citizenships.add(getCitizenshipFromCursor(cursorWrapper));
        }
        cursorWrapper.close();
        return citizenships;
    }

    public String getISO3ByISO(String ISOCode) {
        DatabaseBase.CursorWrapper cursorWrapper = null;
        String iso3 = null;
        try {
            // экранируем кавычки, чтобы значение не выходило за пределы строкового литерала
            String escapedISOCode = ISOCode == null ? null : ISOCode.replace("'", "''");
            // String.format writes a null code as the text null, so the query then matches only an
            // ISOCode equal to that text.
            String sql = String.format(QUERY_ISO3_BY_ISO, escapedISOCode);
            CommonUtils.logD("sql_result", sql);
            cursorWrapper = rawQuery(sql);
            // On a fresh cursor this moves to the first row. A false result means no match, and
            // iso3 stays null.
            boolean hasRow = cursorWrapper.moveToNext();
            CommonUtils.logD("sql_result", "cursor = " + cursorWrapper);
            CommonUtils.logD("sql_result dumpCursorToString", DatabaseUtils.dumpCursorToString(cursorWrapper.getmCursor()));

            if (hasRow) iso3 = cursorWrapper.getString(KEY_CITIZENSHIP_ISO_3);

            CommonUtils.logD("sql_result cursorWrapper.getString", iso3);
        } finally {
            if (cursorWrapper != null) cursorWrapper.close();
        }
        return iso3;
    }


    /**
     * Columns are read by name. This works because getCitizenships passes null as the column list
     * and so gets every column.
     */
    private Location.Country getCitizenshipFromCursor(DatabaseBase.CursorWrapper cursorWrapper) {
        String enName = cursorWrapper.getString(KEY_CITIZENSHIP_NAME_EN);
        String ruName = cursorWrapper.getString(KEY_CITIZENSHIP_NAME_RU);
        String isoCode = cursorWrapper.getString(KEY_CITIZENSHIP_ISO);
        return new Location.Country(enName, ruName, isoCode);
    }

    public void syncCitizenship(Citizenship citizenship) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_CITIZENSHIP_ID, citizenship.citizenshipId);
        cv.put(KEY_CITIZENSHIP_NAME_EN, citizenship.citizenshipNameEng);
        cv.put(KEY_CITIZENSHIP_NAME_RU, citizenship.citizenshipName);
        cv.put(KEY_CITIZENSHIP_ISO, citizenship.isoCode);
        cv.put(KEY_CITIZENSHIP_ISO_3, citizenship.iso3Code);

        // update returns how many rows changed, so 0 means no row had this id and the record is
        // inserted instead. Syncing the same record twice therefore updates it rather than adding
        // a copy.
        int updateId = database.update(TABLE_CITIZENSHIPS, cv, KEY_CITIZENSHIP_ID + "='" + citizenship.citizenshipId + "'", null);
        if (updateId == 0) {
            database.insert(TABLE_CITIZENSHIPS, null, cv);
        }
    }
}
