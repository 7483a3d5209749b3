// Stand-in for the sorm ORM (eu.livotov.labs.android.sorm), which no registry serves: stores, finds
// and deletes @Entity objects in an SQLite database of its own; each table is created on first use.
package eu.livotov.labs.android.sorm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import eu.livotov.labs.android.sorm.core.EntityMapping;
import eu.livotov.labs.android.sorm.core.config.EntityManagerConfiguration;
import eu.livotov.labs.android.sorm.core.query.Query;

public class EntityManager {

    private final Context context;
    private final EntityManagerConfiguration configuration;
    private final SQLiteOpenHelper helper;
    private final Set<Class<?>> createdTables = new HashSet<>();

    EntityManager(Context context, EntityManagerConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
        this.helper = new SQLiteOpenHelper(context, configuration.getDatabaseName(), null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    Context getContext() {
        return context;
    }

    EntityManagerConfiguration getConfiguration() {
        return configuration;
    }

    private synchronized SQLiteDatabase db(Class<?> type) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        if (!createdTables.contains(type)) {
            for (String sql : EntityMapping.createSql(type)) {
                db.execSQL(sql);
            }
            createdTables.add(type);
        }
        return db;
    }

    public void beginTransaction() {
        helper.getWritableDatabase().beginTransaction();
    }

    /**
     * Ends the transaction begun by beginTransaction, keeping its writes.
     */
    public void commit() {
        final SQLiteDatabase db = helper.getWritableDatabase();
        if (db.inTransaction()) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Inserts the entity as a new row and writes the assigned key back into its @Id field.
     */
    public void create(Object entity) {
        final long rowId = db(entity.getClass()).insertOrThrow(EntityMapping.table(entity.getClass()), null, EntityMapping.values(entity));
        try {
            final Field id = EntityMapping.idField(entity.getClass());
            id.setLong(entity, rowId);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces the stored row with the same key; an entity never stored is created.
     */
    public void save(Object entity) {
        try {
            if (EntityMapping.idField(entity.getClass()).getLong(entity) == 0) {
                create(entity);
                return;
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        db(entity.getClass()).insertWithOnConflict(EntityMapping.table(entity.getClass()), null, EntityMapping.values(entity), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The entity with this key, or null.
     */
    public <T> T find(Class<T> type, Object id) {
        return createQuery(type).where(EntityMapping.column(EntityMapping.idField(type))).isEqualTo(id).loadSingle();
    }

    public void deleteAll(Class<?> type) {
        db(type).delete(EntityMapping.table(type), null, null);
    }

    public <T> Query<T> createQuery(Class<T> type) {
        return new Query<>(db(type), type);
    }
}
