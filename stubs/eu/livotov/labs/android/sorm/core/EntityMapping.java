// Stand-in for the sorm ORM (eu.livotov.labs.android.sorm), which no registry serves: maps an
// @Entity class to its table by reflection over its @Column fields (long, int, boolean, String,
// byte[]).
package eu.livotov.labs.android.sorm.core;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import eu.livotov.labs.android.sorm.annotations.Column;
import eu.livotov.labs.android.sorm.annotations.Entity;
import eu.livotov.labs.android.sorm.annotations.Id;
import eu.livotov.labs.android.sorm.annotations.Index;

public class EntityMapping {

    public static String table(Class<?> type) {
        final Entity entity = type.getAnnotation(Entity.class);
        if (entity == null) {
            throw new IllegalArgumentException(type.getName() + " is not an @Entity");
        }
        return entity.table();
    }

    public static List<Field> columns(Class<?> type) {
        final List<Field> result = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Column.class) && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    result.add(f);
                }
            }
        }
        return result;
    }

    public static Field idField(Class<?> type) {
        for (Field f : columns(type)) {
            if (f.isAnnotationPresent(Id.class)) {
                return f;
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no @Id column");
    }

    public static String column(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    /**
     * "create table if not exists" for the entity, then one "create index if not exists" per
     * @Index. The @Id column is the SQLite row id.
     */
    public static List<String> createSql(Class<?> type) {
        final List<String> sql = new ArrayList<>();
        final StringBuilder create = new StringBuilder("create table if not exists ").append(table(type)).append(" (");
        boolean first = true;
        for (Field f : columns(type)) {
            if (!first) create.append(", ");
            first = false;
            create.append(column(f)).append(' ');
            create.append(f.isAnnotationPresent(Id.class) ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType(f.getType()));
        }
        sql.add(create.append(')').toString());
        for (Field f : columns(type)) {
            final Index index = f.getAnnotation(Index.class);
            if (index != null) {
                sql.add("create index if not exists " + index.name() + " on " + table(type) + " (" + column(f) + ")");
            }
        }
        return sql;
    }

    private static String sqlType(Class<?> t) {
        if (t == long.class || t == int.class || t == boolean.class || t == Long.class || t == Integer.class || t == Boolean.class) {
            return "INTEGER";
        } else if (t == byte[].class) {
            return "BLOB";
        } else {
            return "TEXT";
        }
    }

    /**
     * All columns except an @Id still at 0, which SQLite then assigns.
     */
    public static ContentValues values(Object entity) {
        final ContentValues values = new ContentValues();
        try {
            for (Field f : columns(entity.getClass())) {
                final Object v = f.get(entity);
                final String name = column(f);
                if (f.isAnnotationPresent(Id.class) && ((Number) v).longValue() == 0) {
                    continue;
                }
                if (v == null) {
                    values.putNull(name);
                } else if (v instanceof Boolean) {
                    values.put(name, ((Boolean) v) ? 1 : 0);
                } else if (v instanceof Number) {
                    values.put(name, ((Number) v).longValue());
                } else if (v instanceof byte[]) {
                    values.put(name, (byte[]) v);
                } else {
                    values.put(name, v.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    public static <T> T read(Cursor cursor, Class<T> type) {
        try {
            final T entity = type.getDeclaredConstructor().newInstance();
            for (Field f : columns(type)) {
                final int i = cursor.getColumnIndex(column(f));
                if (i < 0 || cursor.isNull(i)) {
                    continue;
                }
                final Class<?> t = f.getType();
                if (t == long.class || t == Long.class) {
                    f.set(entity, cursor.getLong(i));
                } else if (t == int.class || t == Integer.class) {
                    f.set(entity, cursor.getInt(i));
                } else if (t == boolean.class || t == Boolean.class) {
                    f.set(entity, cursor.getInt(i) != 0);
                } else if (t == byte[].class) {
                    f.set(entity, cursor.getBlob(i));
                } else {
                    f.set(entity, cursor.getString(i));
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A query argument as bound text; SQLite compares it numerically against INTEGER columns.
     */
    public static String arg(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        return String.valueOf(value);
    }
}
