/*
 * Owns one SQLite database shared by a set of DatabaseModel subclasses. Models are registered
 * first, then open builds an SQLiteOpenHelper whose onCreate and onUpgrade run each model's table
 * SQL and upgrade performers. Once the writable handle exists, open enables write-ahead logging
 * and hands one SQLiteDatabaseWrapper to every model, which then reads and writes through it. The
 * wrapper and CursorWrapper are inner classes that forward to the outer mDatabase field, so all
 * models work on one shared handle. Subclasses supply the file name and the schema version.
 */
package travel.ozon.mobile.model.common;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import eu.livotov.labs.android.sorm.EntityManager;
import eu.livotov.labs.android.sorm.EntityManagerFactory;

import java.util.LinkedHashSet;
import java.util.Set;

import travel.ozon.mobile.App;
import travel.ozon.mobile.utils.CommonUtils;

public abstract class DatabaseBase {

    private static final String TAG = "DatabaseBase";

    /**
     * Holds models in registration order. Registering the same model twice keeps one entry. Table
     * creation and wrapper hand-out both walk the set in this order.
     */
    private final Set<DatabaseModel> mDatabaseModels = new LinkedHashSet<DatabaseModel>();
    private DatabaseHelper mDatabaseHelper;
    /**
     * Shared by open, the helper callbacks and both wrapper classes. onUpgrade and every
     * SQLiteDatabaseWrapper constructor reassign it, and the wrappers read it on each call, so
     * they always use the latest assignment.
     */
    protected SQLiteDatabase mDatabase;
    /**
     * Built once by setDatabaseWrapper, unless onUpgrade has already built one. Every model keeps
     * a reference to this same instance.
     */
    private SQLiteDatabaseWrapper mDatabaseWrapper;
    protected final Context mContext;

    public DatabaseBase(final Context context) {
        mContext = context;
    }

    /**
     * Resolves the subclass's database name inside the app's database directory. Only the direct
     * open after an app update uses this path.
     */
    protected String getDatabasePath() {
        return mContext.getDatabasePath(getDatabaseName()).getPath();
    }

    /**
     * Must be called before open. A model registered later is not given the wrapper by this class
     * and takes no part in onCreate or onUpgrade.
     */
    public void registerDatabaseModel(final DatabaseModel model) {
        mDatabaseModels.add(model);
    }

    /**
     * Opens the database through the helper, which runs onCreate or onUpgrade as needed. It then
     * switches on write-ahead logging and passes the shared wrapper to the models. Failures are
     * logged, not thrown, so after a failed open mDatabase may be unset or closed and the models
     * may have no wrapper.
     */
    public void open(final boolean appUpdated) {

        // after an app update the database file is opened and closed directly once before the helper uses it
        if (appUpdated) {
            try {
                // Any failure here, such as a file that does not exist yet on a fresh install, is
                // only logged. The helper path below still runs.
                mDatabase = SQLiteDatabase.openDatabase(getDatabasePath(), null, SQLiteDatabase.OPEN_READWRITE);
                mDatabase.close();
            } catch (final Throwable t) {
                CommonUtils.logE(TAG, "app updated, can't open db " + t.getMessage());
            }
        }

        // SQLiteOpenHelper compares this version with the one stored in the file. A higher value
        // triggers onUpgrade, which receives the stored number as oldVersion.
        mDatabaseHelper = new DatabaseHelper(mContext, getDatabaseName(), getDatabaseVersion());

        try {
            mDatabase = mDatabaseHelper.getWritableDatabase();
            if (appUpdated) {
                // Runs only after an update, and only once the helper callbacks have finished
                // inside getWritableDatabase, so it compacts the upgraded file.
                mDatabase.execSQL("vacuum;");
            }

            // Below API 16 the check always reports false, so enableWriteAheadLogging is called on
            // every open on those platforms.
            if (!isWriteAheadLoggingEnabled()) {
                mDatabase.enableWriteAheadLogging();
            }
            // Runs last so the wrapper is built on the final writable handle. If onUpgrade already
            // built a wrapper, that one is kept.
            setDatabaseWrapper();

        } catch (SQLiteDatabaseLockedException e) {
            CommonUtils.logE(TAG, "can't open db " + e.getMessage());
        } catch (Exception e) {
            CommonUtils.logE(TAG, " can't open db " + e.getMessage());
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected boolean isWriteAheadLoggingEnabled() {
        // The version check comes first so that isWriteAheadLoggingEnabled, which SQLiteDatabase
        // only has from API 16, is never called on older platforms.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mDatabase.isWriteAheadLoggingEnabled();
    }

    protected void setDatabaseWrapper() {
        if (mDatabaseWrapper == null) {
            mDatabaseWrapper = new SQLiteDatabaseWrapper(mDatabase);
            for (final DatabaseModel model : mDatabaseModels) {
                model.setDatabaseWrapper(mDatabaseWrapper);
            }
        }
    }

    /**
     * Requires an earlier open call, because mDatabaseHelper is only assigned there. The helper is
     * closed before the handle it returned.
     */
    public void close() {
        mDatabaseHelper.close();
        mDatabase.close();
    }

    protected abstract String getDatabaseName();

    protected abstract int getDatabaseVersion();

    /**
     * Hands schema work to the registered models. SQLiteOpenHelper runs these callbacks inside its
     * own transaction during getWritableDatabase.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(final Context context, final String name, final int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // Any failure in a model becomes a RuntimeException. That exception aborts
            // getWritableDatabase, and open's catch block logs it.
            try {
                for (final DatabaseModel model : mDatabaseModels) {
                    model.executeCreateTablesIfNotExistSql(db);
                }
            } catch (final Throwable t) {
                throw new RuntimeException("unable to create database");
            }
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            try {
                // The wrapper and models are wired to this handle here because setDatabaseWrapper
                // has not run yet, and the models' upgrade code may use the wrapper.
                mDatabase = db;
                mDatabaseWrapper = new SQLiteDatabaseWrapper(db);
                for (final DatabaseModel model : mDatabaseModels) {
                    model.setDatabaseWrapper(mDatabaseWrapper);
                    // If a model's first performer is a
                    // DropAndCreateDatabaseModelUpgradePerformer, the create-if-not-exists step is
                    // skipped and table creation is left to its performers. Other models get their
                    // missing tables created first, then run their performers.
                    if (!(model.getUpgradePerformers()[0] instanceof DropAndCreateDatabaseModelUpgradePerformer)) {
                        model.executeCreateTablesIfNotExistSql(db);
                    }
                    // Only the old version is passed on. Each performer decides from it whether to
                    // act.
                    model.onUpgrade(db, oldVersion);
                }
            } catch (final Throwable t) {
                throw new RuntimeException("unable to update database");
            }
        }
    }

    /**
     * Forwards each call to the outer mDatabase, reading that field at call time. The query
     * methods wrap the returned Cursor in a CursorWrapper.
     */
    public class SQLiteDatabaseWrapper {
        public SQLiteDatabaseWrapper(final SQLiteDatabase database) {
            // Constructing a wrapper repoints the outer mDatabase at the given handle.
            DatabaseBase.this.mDatabase = database;
        }

        private void beginTransaction() {
            // A non-exclusive begin lets readers continue under write-ahead logging. These private
            // methods are reached through DatabaseModel's transaction methods.
            DatabaseBase.this.mDatabase.beginTransactionNonExclusive();
        }

        private void setTransactionSuccessful() {
            DatabaseBase.this.mDatabase.setTransactionSuccessful();
        }

        private void endTransaction() {
            DatabaseBase.this.mDatabase.endTransaction();
        }

        public long insert(final String table, final String nullColumnHack, final ContentValues values) {
            return DatabaseBase.this.mDatabase.insert(table, nullColumnHack, values);
        }

        public long replace(final String table, final String nullColumnHack, final ContentValues values) {
            return DatabaseBase.this.mDatabase
                    .replace(table, nullColumnHack, values);
        }

        public int update(final String table, final ContentValues values, final String whereClause, final String[] whereArgs) {
            return DatabaseBase.this.mDatabase
                    .update(table, values, whereClause, whereArgs);
        }

        public int delete(final String table, final String whereClause, final String[] whereArgs) {
            return DatabaseBase.this.mDatabase.delete(table, whereClause, whereArgs);
        }

        public CursorWrapper query(final String table, final String[] columns, final String selection, final String[] selectionArgs,
                                   final String groupBy, final String having, final String orderBy) {
            final Cursor cursor = DatabaseBase.this.mDatabase
                    .query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
            return new CursorWrapper(cursor);
        }

        public CursorWrapper query(final String table, final String[] columns, final String selection, final String[] selectionArgs,
                                   final String groupBy, final String having, final String orderBy, final String limit) {
            final Cursor cursor = DatabaseBase.this.mDatabase
                    .query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            return new CursorWrapper(cursor);
        }

        public CursorWrapper query(final boolean distinct, final String table, final String[] columns, final String selection, final String[] selectionArgs,
                                   final String groupBy, final String having, final String orderBy, final String limit) {
            final Cursor cursor = DatabaseBase.this.mDatabase
                    .query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            return new CursorWrapper(cursor);
        }

        public CursorWrapper rawQuery(final String sql, final String[] selectionArgs) {
            final Cursor cursor = DatabaseBase.this.mDatabase.rawQuery(sql, selectionArgs);
            return new CursorWrapper(cursor);
        }

        /**
         * Counts every row of the table with a COUNT query and no filter.
         */
        public long getCount(final String tableName) {
            return DatabaseUtils.queryNumEntries(DatabaseBase.this.mDatabase, tableName);
        }

    }

    /**
     * Adapts a Cursor. Name-based getters return boxed null, while index-based getters forward
     * directly to the cursor. The caller must close it.
     */
    public class CursorWrapper {
        private final Cursor mCursor;

        CursorWrapper(final Cursor cursor) {
            mCursor = cursor;
        }

        public Cursor getmCursor() {
            return mCursor;
        }

        /**
         * Returns null both when the column is absent (index -1) and when its value is SQL NULL.
         * For example, a projection that leaves the column out gives null rather than an
         * exception.
         */
        public String getString(final String columnName) {
            final int index = getColumnIndex(columnName);
            if ((index == -1) || isNull(index)) {
                return null;
            }
            return getString(index);
        }

        public Short getShort(final String columnName) {
            final int index = getColumnIndex(columnName);
            if ((index == -1) || isNull(index)) {
                return null;
            }
            return getShort(index);
        }

        public Integer getInt(final String columnName) {
            final int index = getColumnIndex(columnName);
            if ((index == -1) || isNull(index)) {
                return null;
            }
            return getInt(index);
        }

        public Long getLong(final String columnName) {
            final int index = getColumnIndex(columnName);
            if ((index == -1) || isNull(index)) {
                return null;
            }
            return getLong(index);
        }

        public Float getFloat(final String columnName) {
            final int index = getColumnIndex(columnName);
            if ((index == -1) || isNull(index)) {
                return null;
            }
            return getFloat(index);
        }

        public Double getDouble(final String columnName) {
            final int index = getColumnIndex(columnName);
            if ((index == -1) || isNull(index)) {
                return null;
            }
            return getDouble(index);
        }

        public byte[] getBlob(final int index) {
            return mCursor.getBlob(index);
        }

        public int getCount() {
            return mCursor.getCount();
        }

        public String getString(final int index) {
            return mCursor.getString(index);
        }

        public double getDouble(final int index) {
            return mCursor.getDouble(index);
        }

        public float getFloat(final int index) {
            return mCursor.getFloat(index);
        }

        public int getInt(final int index) {
            return mCursor.getInt(index);
        }

        public short getShort(final int index) {
            return mCursor.getShort(index);
        }

        /**
         * Index-based counterpart of getLong(String): an index of -1 or a NULL value gives null
         * instead of 0.
         */
        public Long getLongOrNull(final int index) {
            if ((index == -1) || isNull(index)) {
                return null;
            }
            return getLong(index);
        }

        public long getLong(final int index) {
            return mCursor.getLong(index);
        }

        public boolean isNull(final int index) {
            return mCursor.isNull(index);
        }

        public boolean moveToFirst() {
            return mCursor.moveToFirst();
        }

        public boolean moveToNext() {
            return mCursor.moveToNext();
        }

        public boolean moveToPosition(final int position) {
            return mCursor.moveToPosition(position);
        }

        public int getColumnIndex(final String columnName) {
            return mCursor.getColumnIndex(columnName);
        }

        public int getPosition() {
            return mCursor.getPosition();
        }

        public boolean requery() {
            return mCursor.requery();
        }

        public void deactivate() {
            mCursor.deactivate();
        }

        public boolean isClosed() {
            return mCursor.isClosed();
        }

        public void close() {
            mCursor.close();
        }

    }

    /**
     * Base for a group of tables. Subclasses supply drop and create SQL and may override
     * getUpgradePerformers. Data methods go through the wrapper that DatabaseBase sets, so they
     * need that wrapper in place before first use.
     */
    public static abstract class DatabaseModel {

        /**
         * SQL fragments padded with spaces so plain concatenation keeps the tokens apart. For
         * example, SELECT + ALL + FROM + "T" gives "SELECT  *  FROM T".
         */
        public static final String ALL = " * ";
        public static final String SPACE = " ";
        public static final String FROM = " FROM ";
        public static final String SELECT = "SELECT ";
        public static final String WHERE = " WHERE ";
        public static final String LIMIT = " LIMIT ";
        /**
         * Templates for String.format. DROP_TABLE takes one table name; RENAME_TABLE takes the old
         * name and then the new one.
         */
        public static final String DROP_TABLE = "drop table if exists %s;";
        public static final String RENAME_TABLE = "alter table %s rename to %s;";

        protected static final String KEY_ID = "_id";
        protected SQLiteDatabaseWrapper database;

        /**
         * The drop statements come first so that the create statements then build fresh tables.
         */
        private String[] getDropAndCreateTablesSql() {
            return CommonUtils.concatenate(getDropTablesSql(), getCreateTablesIfNotExistSql());
        }

        /**
         * Gets the ORM manager from the application instance. It is separate from the
         * SQLiteDatabaseWrapper that the other methods use.
         */
        protected EntityManager em() {
            return EntityManagerFactory.getEntityManager(App.getInstance());
        }

        /**
         * Runs the statements in array order on the handle passed in, which is how the helper
         * callbacks work before the wrapper exists. A failing statement stops the loop and
         * propagates.
         */
        public void executeSql(final SQLiteDatabase db, final String[] sqlStatements) {
            for (final String sql : sqlStatements) {
                db.execSQL(sql);
            }
        }

        public void executeCreateTablesIfNotExistSql(final SQLiteDatabase db) {
            executeSql(db, getCreateTablesIfNotExistSql());
        }

        public void executeDropAndCreateTablesSql(final SQLiteDatabase db) {
            executeSql(db, getDropAndCreateTablesSql());
        }

        /**
         * By default returns one performer that drops and recreates this model's tables.
         * DatabaseBase's onUpgrade treats a performer of this type in slot 0 specially.
         */
        protected DatabaseModelUpgradePerformer[] getUpgradePerformers() {
            return new DatabaseModelUpgradePerformer[]{new DropAndCreateDatabaseModelUpgradePerformer(this)};
        }

        protected abstract String[] getDropTablesSql();

        protected abstract String[] getCreateTablesIfNotExistSql();

        /**
         * Runs each performer in array order, and each one checks oldVersion itself.
         */
        private void onUpgrade(final SQLiteDatabase db, final int oldVersion) {
            for (final DatabaseModelUpgradePerformer performer : getUpgradePerformers()) {
                performer.onUpgrade(db, oldVersion);
            }
        }

        public void setDatabaseWrapper(final SQLiteDatabaseWrapper database) {
            this.database = database;
        }

        public void beginTransaction() {
            database.beginTransaction();
        }

        public void setTransactionSuccessful() {
            database.setTransactionSuccessful();
        }

        public void endTransaction() {
            database.endTransaction();
        }

        /**
         * Marks the transaction successful and ends it in one call, for use after a matching
         * beginTransaction.
         */
        public void endTransactionSuccessful() {
            database.setTransactionSuccessful();
            database.endTransaction();
        }

        protected void clearTable(final String tableName) {
            // The where clause "1" matches every row and makes delete return the number of rows
            // removed.
            database.delete(tableName, "1", null);
        }

        protected void clearRow(final String tableName, final String where, final String[] args) {
            database.delete(tableName, where, args);
        }

        /**
         * Tries an update first and inserts only if no row matched. The result is therefore either
         * a count of updated rows or the new row id (-1 if the insert fails). For example, 2
         * matching rows return 2, and no match returns the inserted rowid.
         */
        public long insertOrUpdate(final String table, final ContentValues values, final String whereUpdate) {
            long id = database.update(table, values, whereUpdate, null);
            if (id == 0) {
                id = database.insert(table, null, values);
            }
            return id;
        }

        public CursorWrapper query(final String table) {
            return database.query(table, null, null, null, null, null, null);
        }

        public CursorWrapper query(final String table, final String where) {
            return database
                    .query(table, null, where, null, null, null, null);
        }

        public CursorWrapper query(final String table, final String where, final String orderBy) {
            return database
                    .query(table, null, where, null, null, null, orderBy, null);
        }

        public CursorWrapper query(final String table, final String selection, final String orderBy, final String limit) {
            return database.query(table, null, selection, null, null, null, orderBy, limit);
        }

        public CursorWrapper query(final String table, final String selection, final String groupBy, final String orderBy, final String limit) {
            return database.query(table, null, selection, null, groupBy, null, orderBy, limit);
        }

        public CursorWrapper rawQuery(final String sql) {
            return database.rawQuery(sql, null);
        }

        public long insert(final String table, final ContentValues values) {
            return database.insert(table, null, values);
        }

        public int update(final String table, final ContentValues values, final String selection) {
            return database.update(table, values, selection, null);
        }

        public int delete(final String table, final String where) {
            return database.delete(table, where, null);
        }

    }
}
