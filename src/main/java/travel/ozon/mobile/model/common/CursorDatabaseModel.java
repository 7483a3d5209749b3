/*
 * Supplies a cursor and turns the cursor's current row into one data item.
 */
package travel.ozon.mobile.model.common;

public interface CursorDatabaseModel<DataItemType> {
    DatabaseBase.CursorWrapper getCursor();
    DataItemType getDataFromCursor(DatabaseBase.CursorWrapper cursor);
}
