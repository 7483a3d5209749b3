package travel.ozon.mobile.model.common;

import android.content.ContentValues;
import android.provider.BaseColumns;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.App;

/**
 * Stores a list of T as one Gson JSON row per element, with _id set to the element's list index.
 */
public abstract class SimpleListObjectDatabaseModel<T> extends DatabaseBase.DatabaseModel {

    private static final String CREATE_TABLE = "create table if not exists %s (_id integer primary key, VALUE text);";
    private static final String DROP_TABLE = "drop table if exists %s;";
    private static final String KEY_VALUE = "VALUE";
    private final Type mType;

    public SimpleListObjectDatabaseModel(Type type) {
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
     * Sets new value instead of the old one. This deletes all old values and puts specified new ones.
     * <p>
     * Each value is serialized to string using Gson methods and then put into column VALUE with its list index as ID.
     *
     * @param values new values of the item
     */
    public void set(List<T> values) {
        // null clears the table directly, without a transaction.
        if (values == null)
            clearTable(getTableName());
        else {
            // The clear and all inserts share one transaction, so the stored list is replaced as a
            // whole.
            beginTransaction();
            clearTable(getTableName());
            // One ContentValues is reused; both keys are overwritten on each pass, so no value
            // carries over.
            ContentValues rawValues = new ContentValues();
            for (int i = 0; i < values.size(); i++) {
                T currentValue = values.get(i);
                String outputValue = App.getGson().toJson(currentValue);
                // _id equals the index, so get() ordered by _id gives back the original order.
                rawValues.put(BaseColumns._ID, i);
                rawValues.put(KEY_VALUE, outputValue);
                insert(getTableName(), rawValues);
            }
            endTransactionSuccessful();
        }
    }

    /**
     * Gets all objects from a table and deserializes them via Gson.
     * <p>
     * All values are sorted according to ID and are returned in array list.
     *
     * @return an array list with the items
     */
    public List<T> get() {
        List<T> objects = new ArrayList<>();
        DatabaseBase.CursorWrapper cursor = query(getTableName(), null, BaseColumns._ID);
        while (cursor.moveToNext()) {
            final String value = cursor.getString(KEY_VALUE);
            // A row with a NULL VALUE yields a null element rather than being skipped.
            final T object = value == null ? null : App.getGson().<T>fromJson(value, mType);
            objects.add(object);
        }
        cursor.close();
        return objects;
    }

    /**
     * Returns the name of the table to be used.
     *
     * @return name of the table
     */
    protected abstract String getTableName();

    /**
     * Removes only one object from the list specified by its position.
     *
     * @param position a position
     */
    public void remove(int position) {
        // The list is rewritten after removal, so ids stay equal to list positions.
        List<T> values = get();
        if (position >= 0 && position < values.size()) {
            values.remove(position);
            set(values);
        }
    }

    public void clear() {
        clearTable(getTableName());
    }
}
