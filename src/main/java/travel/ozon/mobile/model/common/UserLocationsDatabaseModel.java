/*
 * Counts how often each location code is used and returns the most used ones.
 * incrementUserLocation reads the row for a code, then inserts or updates it with the count raised
 * by one, inside a transaction. getUserLocations selects up to five codes by descending count,
 * skipping an excluded set. It turns each code into a Location through the LocationsDatabaseModel
 * passed in. Codes are quoted into raw SQL with escapeSql.
 */
package travel.ozon.mobile.model.common;

import android.content.ContentValues;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class UserLocationsDatabaseModel extends DatabaseBase.DatabaseModel {

    private final LocationsDatabaseModel mLocationsDatabaseModel;

    private static final String KEY_CODE = "Code";
    private static final String KEY_COUNT = "Count";

    private static final String TABLE_USER_LOCATIONS = "UserLocations";

    /**
     * The %s is filled with a comma-separated list of quoted codes. The limit of 5 applies before
     * codes without a Location are dropped, so fewer than five may be returned.
     */
    private static final String USER_LOCATIONS_SEARCH_QUERY =
            "select " + KEY_CODE + " from " + TABLE_USER_LOCATIONS +
                    " where " + KEY_CODE + " not in (%s)" +
                    " order by " + KEY_COUNT +
                    " desc limit 5";

    private static final String DROP_TABLE = "drop table if exists " + TABLE_USER_LOCATIONS + ";";
    private static final String CREATE_TABLE = "create table if not exists " + TABLE_USER_LOCATIONS + " (" +
            BaseColumns._ID + " integer primary key, " +
            KEY_CODE + " text not null, " +
            KEY_COUNT + " integer not null);";

    private static final String INDEX_USER_LOCATIONS = "UserLocationsIndex";
    private static final String CREATE_INDEX = "create index if not exists " + INDEX_USER_LOCATIONS + " on " + TABLE_USER_LOCATIONS + " (" + KEY_CODE + ");";
    private static final String DROP_INDEX = "drop index if exists " + INDEX_USER_LOCATIONS + ";";

    public UserLocationsDatabaseModel(LocationsDatabaseModel locationsDatabaseModel) {

        mLocationsDatabaseModel = locationsDatabaseModel;
    }


    @Override
    protected DatabaseModelUpgradePerformer[] getUpgradePerformers()
    {
        return new DatabaseModelUpgradePerformer[]{
                new NothingDatabaseModelUpgradePerformer()
        };
    }

    @Override
    protected String[] getCreateTablesIfNotExistSql() {
        // The table has to exist before the index on Code can be created on it.
        return new String[]{
                CREATE_TABLE,
                CREATE_INDEX
        };
    }

    @Override
    protected String[] getDropTablesSql() {
        // The index is dropped before the table it belongs to.
        return new String[]{
                DROP_INDEX,
                DROP_TABLE
        };
    }

    /**
     * Adds a comma after every item but the last, so the set MOW and O'Hare gives 'MOW','O''Hare'.
     * With an empty set the parentheses stay empty.
     */
    public List<Location> getUserLocations(Set<String> locationsToExclude) {
        String inClause = "";
        int i = 0;
        for (String location : locationsToExclude) {
            inClause += '\'' + escapeSql(location) + '\'' + (i == locationsToExclude.size() - 1 ? "" : ',');
            i++;
        }

        String finalQuery = String.format(USER_LOCATIONS_SEARCH_QUERY, inClause);
        List<Location> result = new ArrayList<Location>();
        DatabaseBase.CursorWrapper cursor = rawQuery(finalQuery);
        while (cursor.moveToNext()) {
            String code = cursor.getString(KEY_CODE);
            // Cities are tried before airports; codes that match neither are left out of the
            // result.
            Location location = mLocationsDatabaseModel.getLocationFromCitiesThenFromAirports(code);
            if (location != null)
                result.add(location);
        }
        cursor.close();
        return result;
    }

    /**
     * The current count is read and the new one written inside one transaction. A code not yet
     * stored starts at count 0, so its first call stores 1.
     */
    public void incrementUserLocation(String code) {
        beginTransaction();
        UserLocation userLocation = getUserLocation(code);
        if (userLocation == null) {
            userLocation = new UserLocation();
            userLocation.code = code;
        }
        userLocation.count += 1;
       insertOrUpdate(userLocation);

        endTransactionSuccessful();

    }

    private UserLocation getUserLocation(String code) {
        DatabaseBase.CursorWrapper cursor = null;
        UserLocation result = null;
        try {
            // Returns null when no row has this code; limit 1 takes the first match.
            cursor = rawQuery("select * from " + TABLE_USER_LOCATIONS + " where " + KEY_CODE + "=" + "'" + escapeSql(code) + "'" + " limit 1");
            if (cursor.moveToFirst()) {
                result = new UserLocation();
                result.id = cursor.getString(BaseColumns._ID);
                result.code = cursor.getString(KEY_CODE);
                result.count = cursor.getInt(KEY_COUNT);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    // Doubles single quotes so the value can be placed inside an SQL string literal.
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * A null id means a new row. Its _ID is put as null so SQLite assigns the integer primary key,
     * and the returned row id is kept on the object. Otherwise the row with that id is updated.
     */
    private void insertOrUpdate(UserLocation userLocation) {
        ContentValues values = new ContentValues();
        values.put(BaseColumns._ID ,userLocation.id);
        values.put(KEY_CODE, userLocation.code);
        values.put(KEY_COUNT, userLocation.count);
        if (userLocation.id == null) {
            long insertedId = insert(TABLE_USER_LOCATIONS, values);
            userLocation.id = Long.toString(insertedId);
        } else {
            update(TABLE_USER_LOCATIONS, values, BaseColumns._ID + "=" + userLocation.id);
        }
    }

    /**
     * In-memory copy of one row; id holds _ID as text and is null until the row is inserted.
     */
    private static class UserLocation {
        private String id, code;
        private int count;
    }
}
