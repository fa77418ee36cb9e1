// Stand-in for xUtils 2's Table: the mapping of an annotated class onto its SQLite table.
package com.lidroid.xutils.db.table;

import android.content.ContentValues;
import android.database.Cursor;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Transient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Table {
    private static final Map<Class<?>, Table> TABLES = new ConcurrentHashMap<>();

    public final String tableName;
    private final Class<?> type;
    private Field idField;
    private String idColumn;
    /** Every stored column, the id included, by column name. */
    private final Map<String, Field> columns = new LinkedHashMap<>();

    private Table(Class<?> type) {
        this.type = type;
        com.lidroid.xutils.db.annotation.Table annotation =
                type.getAnnotation(com.lidroid.xutils.db.annotation.Table.class);
        tableName = annotation != null ? annotation.name() : type.getName().replace('.', '_');
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(Transient.class)
                        || sqlType(field.getType()) == null) {
                    continue;
                }
                field.setAccessible(true);
                Column column = field.getAnnotation(Column.class);
                String name = column != null ? column.column() : field.getName();
                // Only a field marked @Id becomes the key in this stub, whereas xUtils 2 also
                // takes a field named id or _id when none is annotated.
                if (field.isAnnotationPresent(Id.class)) {
                    idField = field;
                    idColumn = name;
                }
                columns.put(name, field);
            }
        }
    }

    /**
     * The db argument is ignored, so one mapping per class serves every database, whereas xUtils 2
     * caches the mapping per database and class.
     */
    public static Table get(DbUtils db, Class<?> type) {
        Table table = TABLES.get(type);
        if (table == null) {
            table = new Table(type);
            TABLES.put(type, table);
        }
        return table;
    }

    /**
     * Only String, int, long, boolean, float, double and their boxed forms map to a column, and
     * fields of other types are skipped, whereas xUtils 2 also stores types such as Date, byte[],
     * short and char through its column converters.
     */
    private static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == boolean.class || t == Boolean.class) return "INTEGER";
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) return "REAL";
        return null;
    }

    public String getIdColumn() {
        return idColumn;
    }

    /** A numeric id that is still 0 is given by SQLite on insert. */
    public boolean isNewAutoId(Object entity) throws IllegalAccessException {
        return idField.getType() != String.class && ((Number) idField.get(entity)).longValue() == 0;
    }

    public void setAutoId(Object entity, long id) throws IllegalAccessException {
        if (idField.getType() == int.class || idField.getType() == Integer.class) {
            idField.set(entity, (int) id);
        } else {
            idField.set(entity, id);
        }
    }

    public Object getId(Object entity) throws IllegalAccessException {
        return idField.get(entity);
    }

    public String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName).append("\" (");
        boolean first = true;
        for (Map.Entry<String, Field> e : columns.entrySet()) {
            if (!first) sql.append(", ");
            first = false;
            String sqlType = sqlType(e.getValue().getType());
            sql.append('"').append(e.getKey()).append("\" ").append(sqlType);
            if (e.getValue() == idField) {
                sql.append(sqlType.equals("TEXT") ? " PRIMARY KEY" : " PRIMARY KEY AUTOINCREMENT");
            }
        }
        return sql.append(")").toString();
    }

    /**
     * The named columns' values, or all of them when none are named; a numeric id that is still to
     * be given is left out.
     */
    public ContentValues values(Object entity, String... names) throws IllegalAccessException {
        List<String> wanted = names != null && names.length > 0 ? Arrays.asList(names) : null;
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Field> e : columns.entrySet()) {
            Field field = e.getValue();
            if (wanted != null ? !wanted.contains(e.getKey()) : field == idField && isNewAutoId(entity)) {
                continue;
            }
            Object value = field.get(entity);
            if (value == null) {
                values.putNull(e.getKey());
            } else if (value instanceof Boolean) {
                values.put(e.getKey(), (Boolean) value ? 1 : 0);
            } else if (value instanceof Number) {
                if (value instanceof Float || value instanceof Double) {
                    values.put(e.getKey(), ((Number) value).doubleValue());
                } else {
                    values.put(e.getKey(), ((Number) value).longValue());
                }
            } else {
                values.put(e.getKey(), value.toString());
            }
        }
        return values;
    }

    /** Builds an entity from the current row, filling the fields whose columns the row has. */
    public <T> T fromCursor(Cursor cursor) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object entity = constructor.newInstance();
        for (Map.Entry<String, Field> e : columns.entrySet()) {
            int index = cursor.getColumnIndex(e.getKey());
            if (index == -1 || cursor.isNull(index)) {
                continue;
            }
            Field field = e.getValue();
            Class<?> t = field.getType();
            if (t == String.class) field.set(entity, cursor.getString(index));
            else if (t == int.class || t == Integer.class) field.set(entity, cursor.getInt(index));
            else if (t == long.class || t == Long.class) field.set(entity, cursor.getLong(index));
            else if (t == boolean.class || t == Boolean.class) field.set(entity, cursor.getInt(index) != 0);
            else if (t == float.class || t == Float.class) field.set(entity, cursor.getFloat(index));
            else field.set(entity, cursor.getDouble(index));
        }
        @SuppressWarnings("unchecked") T result = (T) entity;
        return result;
    }
}
