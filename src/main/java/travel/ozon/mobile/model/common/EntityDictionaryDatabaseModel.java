/*
 * Reads and writes a key-value dictionary table through raw SQL. Lookups by type code fill format
 * templates with arguments escaped by DatabaseUtils.sqlEscapeString, then read the EntityValue and
 * EntityResult columns from a DatabaseBase cursor wrapper that is closed in a finally block.
 * syncDictionary stores a setting as an upsert: it first tries an update keyed on the setting id
 * and inserts only when no row was changed. Both table-SQL hooks return null.
 */
package travel.ozon.mobile.model.common;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.util.Pair;

import java.util.HashMap;

import travel.ozon.mobile.model.sync.dto.Setting;
import travel.ozon.mobile.utils.CommonUtils;

public class EntityDictionaryDatabaseModel extends DatabaseBase.DatabaseModel {
    private static final String TAG = "EntityDictionaryDatabaseModel";
    private static final String TABLE_DICTIONARY = "EntityDictionary";

    // константы
    private static final String KEY_TYPE_CODE = "EntityTypeCode";
    private static final String KEY_SETTING_ID = "SettingID";
    private static final String KEY_VALUE = "EntityValue";
    private static final String KEY_RESULT = "EntityResult";

    // параметры подставляются уже экранированными и заключёнными в кавычки
    private static final String QUERY_BY_TYPE = "select " + KEY_VALUE + ", " + KEY_RESULT + " from " + TABLE_DICTIONARY + " where " + KEY_TYPE_CODE + "=%s";
    /**
     * Same query capped at one row, so the first pair comes back with the value in column 0 and
     * the result in column 1.
     */
    private static final String QUERY_BY_TYPE_SINGLE_ROW = QUERY_BY_TYPE + " limit 1";
    /**
     * Selects only the result column for an exact type code and value pair; when duplicates exist,
     * the limit takes just one of them.
     */
    private static final String QUERY_BY_TYPE_AND_KEY = "select " + KEY_RESULT + " from " + TABLE_DICTIONARY + " where " + KEY_TYPE_CODE + "=%s and " + KEY_VALUE + "=%s" + " limit 1";

    public static final String KEY_TRAIN_TYPE = "RailwayTrainCategory";
    public static final String KEY_CARRIAGE_TYPE = "RailwayCarriageType";
    public static final String KEY_TICKET_TYPE = "RailwayTicketType";

    // поля
    private String mSyncLastImportDate;
    private Integer mMaxAgeInfant;
    private Integer mMaxAgeChild;
    private Integer mMaxAgeAdult;
    private Integer mExpireForeignPassport;


    @Override
    protected String[] getDropTablesSql() {
        return null;
    }

    @Override
    protected String[] getCreateTablesIfNotExistSql() {
        return null;
    }

    /**
     * Метод для получения строкового значения из справочника.
     *
     * @param keyType  Код типа.
     * @param keyValue Значение.
     * @return Результат.
     */
    public String getStringResult(String keyType, String keyValue) {
        String result = null;
        DatabaseBase.CursorWrapper cursorWrapper = null;
        try {
            // String.valueOf turns a null argument into the text "null" before escaping, so a null
            // does not throw; it matches only rows that hold that literal text. Example: keyType
            // RailwayTicketType and keyValue O'K give EntityTypeCode='RailwayTicketType' and
            // EntityValue='O''K' limit 1.
            String query = String.format(QUERY_BY_TYPE_AND_KEY,
                    DatabaseUtils.sqlEscapeString(String.valueOf(keyType)),
                    DatabaseUtils.sqlEscapeString(String.valueOf(keyValue)));
            CommonUtils.logD("sql_result", query);
            cursorWrapper = rawQuery(query);
            // The moveToFirst result is kept so the column is read only when a row exists; with no
            // match the method returns null.
            boolean hasRow = cursorWrapper.moveToFirst();
            CommonUtils.logD("sql_result","cursor = " + cursorWrapper);
            // Dumps every row of the underlying cursor, taken through getmCursor, to the debug
            // log.
            CommonUtils.logD("sql_result dumpCursorToString", DatabaseUtils.dumpCursorToString(cursorWrapper.getmCursor()));
            if (hasRow) result = cursorWrapper.getString(KEY_RESULT);
            CommonUtils.logD("sql_result cursorWrapper.getString",result);
        } finally {
            // cursorWrapper is still null if building or running the query throws, so close is
            // guarded.
            if (cursorWrapper != null) {
                cursorWrapper.close();
            }
        }
        return result;
    }

    /**
     * Метод для получения справочника по типу.
     *
     * @param typeCode Код типа.
     * @return Справочник.
     */
    public HashMap<String, String> getMapResultByType(String typeCode) {
        // An empty map is returned when no row matches; after an SQLiteException, the rows already
        // read stay in the map.
        HashMap<String, String> map = new HashMap<>();
        String sql = String.format(QUERY_BY_TYPE, DatabaseUtils.sqlEscapeString(String.valueOf(typeCode)));
        DatabaseBase.CursorWrapper cursor = database.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                // Columns are read by position in select order: 0 is the value and 1 the result.
                // If a value appears twice, the later row overwrites the earlier one.
                map.put(cursor.getString(0), cursor.getString(1));
            }
        } catch (SQLiteException e) {
            CommonUtils.logE(TAG, "cant get value and result by type: " + e);
        } finally {
            cursor.close();
        }
        return map;
    }

    /**
     * Метод для получения первой пары значений справочника по имени типа.
     *
     * @param typeCode Код типа.
     * @return Справочник.
     */
    public Pair<String, String> getFirstPairByType(String typeCode) {
        String sql = String.format(QUERY_BY_TYPE_SINGLE_ROW, DatabaseUtils.sqlEscapeString(String.valueOf(typeCode)));
        DatabaseBase.CursorWrapper cursor = database.rawQuery(sql, null);
        try {
            // Returns null when there is no row; the finally block closes the cursor before the
            // result reaches the caller.
            return cursor.moveToNext() ? new Pair<>(cursor.getString(0), cursor.getString(1)) : null;
        } catch (SQLiteException e) {
            CommonUtils.logE(TAG, "cant get value and result by type: " + e);
        } finally {
            cursor.close();
        }
        // Reached only after an SQLiteException has been logged.
        return null;
    }

    /**
     * Сохранение синхронизируемой настройки.
     *
     * @param setting пара значений.
     */
    public void syncDictionary(Setting setting) {
        ContentValues values = new ContentValues();
        values.put(KEY_SETTING_ID, setting.settingId);
        values.put(KEY_VALUE, setting.settingValue);

        // если строка уже есть, то обновляем значение ключа
        int rows = database.update(TABLE_DICTIONARY, values,
                KEY_SETTING_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(setting.settingId)), null);

        if (rows == 0) {
            database.insert(TABLE_DICTIONARY, null, values);
        }
    }
}
