// Stand-in for the sorm ORM (eu.livotov.labs.android.sorm), which no registry serves: a query over one
// entity table, built as where(column).isEqualTo(value).and(column)... and run by load, loadSingle,
// loadCount or delete; values are bound as parameters.
package eu.livotov.labs.android.sorm.core.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import eu.livotov.labs.android.sorm.core.EntityMapping;

public class Query<T> {

    private final SQLiteDatabase db;
    private final Class<T> type;
    private final StringBuilder where = new StringBuilder();
    private final List<String> args = new ArrayList<>();
    private String column;
    private String groupBy;
    private String orderBy;

    public Query(SQLiteDatabase db, Class<T> type) {
        this.db = db;
        this.type = type;
    }

    /**
     * Names the column the next condition (isEqualTo, isLessThan ...) applies to.
     */
    public Query<T> where(String column) {
        this.column = column;
        return this;
    }

    public Query<T> and(String column) {
        return where(column);
    }

    public Query<T> isEqualTo(Object value) {
        return condition("=", value);
    }

    public Query<T> isNotEqualTo(Object value) {
        return condition("<>", value);
    }

    public Query<T> isLessThan(Object value) {
        return condition("<", value);
    }

    public Query<T> isGreaterThan(Object value) {
        return condition(">", value);
    }

    private Query<T> condition(String operator, Object value) {
        if (where.length() > 0) {
            where.append(" and ");
        }
        where.append(column).append(' ').append(operator).append(" ?");
        args.add(EntityMapping.arg(value));
        return this;
    }

    /**
     * direction is "asc" or "desc".
     */
    public Query<T> orderBy(String column, String direction) {
        orderBy = column + ("desc".equalsIgnoreCase(direction) ? " desc" : " asc");
        return this;
    }

    public Query<T> groupBy(String column) {
        groupBy = column;
        return this;
    }

    private String whereClause() {
        return where.length() > 0 ? where.toString() : null;
    }

    private String[] whereArgs() {
        return args.toArray(new String[0]);
    }

    public List<T> load() {
        final List<T> result = new ArrayList<>();
        final Cursor cursor = db.query(EntityMapping.table(type), null, whereClause(), whereArgs(), groupBy, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                result.add(EntityMapping.read(cursor, type));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * The first matching entity, or null.
     */
    public T loadSingle() {
        final List<T> all = load();
        return all.isEmpty() ? null : all.get(0);
    }

    public long loadCount() {
        final Cursor cursor = db.query(EntityMapping.table(type), new String[]{"count(*)"}, whereClause(), whereArgs(), null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes every matching row.
     */
    public int delete() {
        return db.delete(EntityMapping.table(type), whereClause(), whereArgs());
    }
}
