// Stand-in for xUtils 2's Selector: a SELECT over one mapped class, with where/and/or, an order and
// optionally the columns to read.
package com.lidroid.xutils.db.sqlite;

public class Selector {
    private final Class<?> entityType;
    private WhereBuilder where;
    private String orderBy;
    private String[] columns;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(String column, String op, Object value) {
        where = WhereBuilder.b(column, op, value);
        return this;
    }

    public Selector and(String column, String op, Object value) {
        where.and(column, op, value);
        return this;
    }

    public Selector or(String column, String op, Object value) {
        where.or(column, op, value);
        return this;
    }

    public Selector orderBy(String column) {
        orderBy = column;
        return this;
    }

    /**
     * The columns are kept on this Selector, whereas xUtils 2's select returns a separate
     * DbModelSelector.
     */
    public Selector select(String... columns) {
        this.columns = columns;
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** The SQL for the given table; what is the result columns, or null for the selected ones. */
    public String toSql(String tableName, String what, boolean firstOnly) {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (what != null) {
            sql.append(what);
        } else if (columns == null || columns.length == 0) {
            sql.append('*');
        } else {
            for (int i = 0; i < columns.length; i++) {
                sql.append(i > 0 ? ", \"" : "\"").append(columns[i]).append('"');
            }
        }
        sql.append(" FROM \"").append(tableName).append('"');
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY \"").append(orderBy).append('"');
        }
        if (firstOnly) {
            sql.append(" LIMIT 1");
        }
        return sql.toString();
    }

    public String[] getArgs() {
        return where != null ? where.getArgs() : null;
    }
}
