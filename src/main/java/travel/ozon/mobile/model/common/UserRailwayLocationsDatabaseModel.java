/*
 * Tracks how often each railway station code has been used, in a table of code and count rows, and
 * returns the most used stations as RailwayStation objects. incrementUserLocation reads the row
 * for a code, raises its count and writes it back by insert or by update on the row id.
 * getUserStations builds an exclusion list, asks for up to five codes by descending count, and
 * resolves each code through the LocationsDatabaseModel given to the constructor. Table and index
 * SQL and the upgrade performers reach DatabaseBase.DatabaseModel through the overridden hooks.
 */
package travel.ozon.mobile.model.common;

import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import travel.ozon.mobile.model.sync.dto.RailwayStation;
import travel.ozon.mobile.utils.CommonUtils;

public class UserRailwayLocationsDatabaseModel extends DatabaseBase.DatabaseModel {

    public static final String TAG = "UserRailwayLocationsDatabaseModel";

    private static final String TABLE_USER_RAILWAY_LOCATIONS = "UserRailwayLocations";
    private static final String KEY_CODE = "Code";
    private static final String KEY_COUNT = "Count";
    private static final String INDEX_USER_LOCATIONS = "UserRailwayLocationsIndex";

    /**
     * The %s placeholder receives a comma-separated list of quoted codes built in getUserStations;
     * rows come back highest Count first and are capped at five.
     */
    private static final String USER_LOCATIONS_SEARCH_QUERY =
            "select Code from UserRailwayLocations where Code not in (%s) order by Count desc limit 5";

    private static final String CREATE_TABLE =
            "create table if not exists " + TABLE_USER_RAILWAY_LOCATIONS + " (" +
                    BaseColumns._ID + " integer primary key, " +
                    KEY_CODE + " text not null, " +
                    KEY_COUNT + " integer not null" +
                    ");";

    /**
     * The index on Code serves the equality lookup made in getUserLocation.
     */
    private static final String CREATE_INDEX =
            "create index if not exists " + INDEX_USER_LOCATIONS + " on " + TABLE_USER_RAILWAY_LOCATIONS + " (" +
                    KEY_CODE +
                    ");";

    private static final String DROP_TABLE = "drop table if exists " + TABLE_USER_RAILWAY_LOCATIONS + ";";

    private static final String DROP_INDEX = "drop index if exists " + INDEX_USER_LOCATIONS + ";";

    private final LocationsDatabaseModel mLocationsDatabaseModel;

    public UserRailwayLocationsDatabaseModel(LocationsDatabaseModel locationsDatabaseModel) {
        mLocationsDatabaseModel = locationsDatabaseModel;
    }

    @Override
    protected String[] getCreateTablesIfNotExistSql() {
        return new String[] { CREATE_TABLE, CREATE_INDEX };
    }

    @Override
    protected String[] getDropTablesSql() {
        // Drops run in the reverse of the creation order, index first, then table.
        return new String[] { DROP_INDEX, DROP_TABLE };
    }

    @Override
    protected DatabaseModelUpgradePerformer[] getUpgradePerformers() {
        return new DatabaseModelUpgradePerformer[] { new NothingDatabaseModelUpgradePerformer() };
    }

    // Doubles single quotes so the value can be placed inside a quoted SQL literal.
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns at most five stations, skipping every code in codesExclusion, so the list can hold
     * fewer than five. Codes that getStationByCode cannot resolve are dropped. On SQLiteException
     * the error is logged and whatever was gathered so far is returned, possibly an empty list.
     */
    public List<RailwayStation> getUserStations(Set<String> codesExclusion) {
        String exclusionStr = "";
        int pos = 0;
        for (String code : codesExclusion) {
            // The comma is left off after the last element by comparing pos with size minus one,
            // so the set {A, B} gives 'A','B'. Each code passes through escapeSql before being
            // quoted.
            exclusionStr += ('\'' + escapeSql(code) + '\'') + (pos == codesExclusion.size() - 1 ? "" : ',');
            pos++;
        }
        String query = String.format(USER_LOCATIONS_SEARCH_QUERY, exclusionStr);

        List<RailwayStation> r = new ArrayList<>();
        DatabaseBase.CursorWrapper c = null;
        try {
            c = rawQuery(query);
            while (c.moveToNext()) {
                String code = c.getString(KEY_CODE);
                RailwayStation st = mLocationsDatabaseModel.getStationByCode(code);
                if (st != null) {
                    r.add(st);
                }
            }
        } catch (SQLiteException e) {
            CommonUtils.logE(TAG, "SQLiteException at getUserStations()");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return r;
    }

    /**
     * A code with no row gets a fresh UserLocation whose count starts at 0, so it is stored with
     * count 1. An existing row with count 4 is written back with 5. The lookup and the write both
     * happen between beginTransaction and endTransactionSuccessful.
     */
    public void incrementUserLocation(String code) {
        beginTransaction();

        UserLocation userLocation = getUserLocation(code);
        if (userLocation == null) {
            userLocation = new UserLocation();
            userLocation.code = code;
        }
        userLocation.count++;

        insertOrUpdate(userLocation);

        endTransactionSuccessful();
    }

    /**
     * Returns null when no row has this code. Otherwise it returns the first matching row with its
     * id, code and count filled in.
     */
    private UserLocation getUserLocation(String code) {
        DatabaseBase.CursorWrapper c = null;
        UserLocation r = new UserLocation();
        try {
            c = rawQuery("select * from " + TABLE_USER_RAILWAY_LOCATIONS + " where " + KEY_CODE + "='" + escapeSql(code) + "' limit 1");
            if (!c.moveToFirst()) {
                r = null;
            } else {
                r.id = c.getString(BaseColumns._ID);
                r.code = c.getString(KEY_CODE);
                r.count = c.getInt(KEY_COUNT);
            }
        } catch (SQLiteException e) {
            CommonUtils.logE(TAG, "SQLiteException at getUserStation()");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return r;
    }

    /**
     * A null id means the row has not been stored yet. In that case the row is inserted, and the
     * new rowid is kept as a string so that later calls on the same object update instead. A null
     * _ID in the values lets SQLite assign the integer primary key on insert.
     */
    private void insertOrUpdate(UserLocation userLocation) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(BaseColumns._ID, userLocation.id);
        contentValues.put(KEY_CODE, userLocation.code);
        contentValues.put(KEY_COUNT, userLocation.count);

        if (userLocation.id == null) {
            long newId = this.insert(TABLE_USER_RAILWAY_LOCATIONS, contentValues);
            userLocation.id = Long.toString(newId);
        } else {
            String whereClause = BaseColumns._ID + "=" + userLocation.id;
            this.update(TABLE_USER_RAILWAY_LOCATIONS, contentValues, whereClause);
        }
    }



    /**
     * In-memory copy of one table row; id stays null until the row is inserted.
     */
    private static class UserLocation {
        private String id;
        private String code;
        private int count;
    }
}
