/*
 * Writes railway carriage templates received from sync into the RailwayCarriage table, keyed by
 * TemplateID.
 */
package travel.ozon.mobile.model.common;

import android.content.ContentValues;

import travel.ozon.mobile.model.sync.dto.RailwayCarriage;

public class RailwayCarriageDatabaseModel extends DatabaseBase.DatabaseModel {

    private static final String TAG = "RailwayCarriageDBModel";

    private static final String TABLE_RAILWAY_CARRIAGE = "RailwayCarriage";
    private static final String KEY_TEMPLATE_ID = "TemplateID";
    private static final String KEY_TAMPLATE_TYPE = "TemplateType";
    private static final String KEY_TAMPLATE_DATA = "TemplateData";
    private static final String KEY_TAMPLATE_DATA_EX = "TemplateDataEx";
    private static final String KEY_LOCALE = "Locale";

    @Override
    protected String[] getDropTablesSql() {
        return null;
    }

    @Override
    protected String[] getCreateTablesIfNotExistSql() {
        return null;
    }

    /**
     * Works as an upsert: a row with a matching TemplateID is overwritten in place, and an unseen
     * TemplateID adds a row. Calling it twice with the same carriage therefore updates the row
     * instead of inserting a duplicate. The ID is passed as a string bind argument.
     */
    public void syncCarriages(RailwayCarriage carriage) {
        ContentValues values = new ContentValues();
        values.put(KEY_TEMPLATE_ID, carriage.TemplateID);
        values.put(KEY_TAMPLATE_TYPE, carriage.TemplateType);
        values.put(KEY_TAMPLATE_DATA, carriage.TemplateData);
        values.put(KEY_TAMPLATE_DATA_EX, carriage.TemplateDataEx);
        values.put(KEY_LOCALE, carriage.Locale);

        // Пробуем сделать update
        int rowsCount = database.update(TABLE_RAILWAY_CARRIAGE, values, KEY_TEMPLATE_ID + "=?", new String[] {String.valueOf(carriage.TemplateID)});

        if (rowsCount == 0) {
            // Если ничего не обновили, вставляем
            database.insert(TABLE_RAILWAY_CARRIAGE, null, values);
        }
    }
}
