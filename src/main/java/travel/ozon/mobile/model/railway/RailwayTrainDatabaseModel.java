/*
 * Reads railway carriage templates from the RailwayCarriage table, mapping each row's template id,
 * type, SVG data, extra JSON data and locale into a RailwayCarriage.
 */
package travel.ozon.mobile.model.railway;

import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.model.common.DatabaseBase;

public class RailwayTrainDatabaseModel extends DatabaseBase.DatabaseModel {

    private static final String TABLE_RAILWAY_CARRIAGE = "RailwayCarriage";
    private static final String KEY_TEMPLATE_ID = "TemplateID";
    private static final String KEY_TEMPLATE_TYPE = "TemplateType";
    private static final String KEY_TEMPLATE_DATA = "TemplateData";
    private static final String KEY_TEMPLATE_DATA_EX = "TemplateDataEx";
    private static final String KEY_LOCALE = "Locale";

    /**
     * Returns null for both the create and the drop SQL, so no table statements are supplied by
     * this model.
     */
    @Override
    protected String[] getCreateTablesIfNotExistSql() {
        return null;
    }


    @Override
    protected String[] getDropTablesSql() {
        return null;
    }

    /**
     * Returns every row in cursor order. An empty table gives an empty list, never null, which
     * PicturesHolder.generate then skips.
     */
    public List<RailwayTrain.RailwayCarriage> getCarriages() {

        List<RailwayTrain.RailwayCarriage> list = new ArrayList<>();
        DatabaseBase.CursorWrapper cursor = query(TABLE_RAILWAY_CARRIAGE);
        while (cursor.moveToNext()) {
            list.add(getCarriageFromCursor(cursor));
        }
        cursor.close();

        return list;
    }

    private RailwayTrain.RailwayCarriage getCarriageFromCursor(DatabaseBase.CursorWrapper cursor) {

        String templateID = cursor.getString(KEY_TEMPLATE_ID);
        String templateType = cursor.getString(KEY_TEMPLATE_TYPE);
        // The TemplateData column holds the SVG and TemplateDataEx holds the JSON text-rect data,
        // matching how PicturesHolder uses them.
        String svg = cursor.getString(KEY_TEMPLATE_DATA);
        String textRect = cursor.getString(KEY_TEMPLATE_DATA_EX);
        String locale = cursor.getString(KEY_LOCALE);

        return new RailwayTrain.RailwayCarriage(templateID, templateType, svg, textRect, locale);
    }


}
