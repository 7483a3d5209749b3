package travel.ozon.mobile.model.common;

import android.content.ContentValues;

import java.lang.reflect.Type;

import travel.ozon.mobile.App;

/**
 * Holds a single T as one Gson JSON row; set keeps at most one row.
 */
public abstract class SimpleObjectDatabaseModel<T> extends DatabaseBase.DatabaseModel {

    private static final String CREATE_TABLE = "create table if not exists %s (_id integer primary key, VALUE text not null);";
    private static final String DROP_TABLE = "drop table if exists %s;";
    private static final String KEY_VALUE = "VALUE";
    private final Type mType;

    public SimpleObjectDatabaseModel(Type type) {
        mType = type;
    }

    @Override
    protected String[] getCreateTablesIfNotExistSql() {
        // create a table if not exists
        return new String[] {String.format(CREATE_TABLE, getTableName())};
    }

    @Override
    public String[] getDropTablesSql() {
        return new String[]{String.format(DROP_TABLE, getTableName())};
    }

    /**
     * Sets new value instead of the old one. This deletes all old values and puts a new one.
     * <p>
     * New value is serialized to string using Gson methods and then put into column VALUE.
     *
     * @param value new value of the item
     */
    public void set(T value) {
        // null clears the table, so get() then returns null.
        if (value == null)
            clearTable(getTableName());
        else {
            // Serializing happens before the transaction begins, so a Gson failure leaves the old
            // row in place and no transaction open.
            final String outputValue = App.getGson().toJson(value);
            beginTransaction();
            clearTable(getTableName());
            final ContentValues rawValues = new ContentValues();
            // _id is not set; as an integer primary key, SQLite assigns it.
            rawValues.put(KEY_VALUE, outputValue);
            insert(getTableName(), rawValues);
            endTransactionSuccessful();
        }
    }

    /**
     * Gets a single object from a table and deserializes it via Gson.
     * <p>
     * The object from the first row of the query is returned.
     *
     * @return object from a database or {@code null} if it does not exist
     */
    public T get() {
        final DatabaseBase.CursorWrapper cursor = query(getTableName());
        String value = null;
        if (cursor.moveToFirst())
            value = cursor.getString(KEY_VALUE);
        cursor.close();
        // Only the first row is read.
        return value == null ? null : App.getGson().<T>fromJson(value, mType);
    }

    /**
     * Returns the name of the table to be used.
     *
     * @return name of the table
     */
    protected abstract String getTableName();

    public void clear() {
        clearTable(getTableName());
    }
}
