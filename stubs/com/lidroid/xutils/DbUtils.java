// Stand-in for xUtils 2's DbUtils: stores @Table classes in SQLite through Android's SQLiteDatabase,
// making each table on first use and binding every value as a parameter.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.db.table.Table;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DbUtils {

    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    private final SQLiteDatabase database;
    private final Set<String> madeTables = ConcurrentHashMap.newKeySet();

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    /** Opens (or makes) the named database; an older version is handed to the listener first. */
    public static DbUtils create(Context context, String dbName, int dbVersion, DbUpgradeListener listener) {
        DbUtils db = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
        int oldVersion = db.database.getVersion();
        if (oldVersion != dbVersion) {
            // With no listener, an older database here only gets the new version number, whereas
            // xUtils 2 drops all of its tables when no upgrade listener is given.
            if (oldVersion != 0 && listener != null) {
                listener.onUpgrade(db, oldVersion, dbVersion);
            }
            db.database.setVersion(dbVersion);
        }
        return db;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    private Table table(Class<?> type) throws DbException {
        Table table = Table.get(this, type);
        if (madeTables.add(table.tableName)) {
            try {
                database.execSQL(table.createSql());
            } catch (Exception e) {
                madeTables.remove(table.tableName);
                throw new DbException(e);
            }
        }
        return table;
    }

    public boolean tableIsExist(Class<?> type) throws DbException {
        Cursor cursor = execQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                Table.get(this, type).tableName);
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    public Cursor execQuery(String sql) throws DbException {
        return execQuery(sql, (String[]) null);
    }

    private Cursor execQuery(String sql, String... args) throws DbException {
        try {
            return database.rawQuery(sql, args);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public <T> List<T> findAll(Selector selector) throws DbException {
        // A missing table is made here, so findAll gives an empty list for it, whereas xUtils 2's
        // findAll gives null when the entity's table does not exist.
        Table table = table(selector.getEntityType());
        Cursor cursor = execQuery(selector.toSql(table.tableName, "*", false), selector.getArgs());
        try {
            List<T> result = new ArrayList<>();
            while (cursor.moveToNext()) {
                result.add(table.<T>fromCursor(cursor));
            }
            return result;
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            cursor.close();
        }
    }

    public <T> T findById(Class<T> type, Object id) throws DbException {
        Table table = table(type);
        List<T> found = findAll(Selector.from(type).where(table.getIdColumn(), "=", id));
        return found.isEmpty() ? null : found.get(0);
    }

    public List<DbModel> findDbModelAll(Selector selector) throws DbException {
        return findDbModels(selector, false);
    }

    public DbModel findDbModelFirst(Selector selector) throws DbException {
        List<DbModel> models = findDbModels(selector, true);
        return models.isEmpty() ? null : models.get(0);
    }

    private List<DbModel> findDbModels(Selector selector, boolean firstOnly) throws DbException {
        Table table = table(selector.getEntityType());
        Cursor cursor = execQuery(selector.toSql(table.tableName, null, firstOnly), selector.getArgs());
        try {
            List<DbModel> models = new ArrayList<>();
            while (cursor.moveToNext()) {
                DbModel model = new DbModel();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    model.add(cursor.getColumnName(i), cursor.getString(i));
                }
                models.add(model);
            }
            return models;
        } finally {
            cursor.close();
        }
    }

    public long count(Selector selector) throws DbException {
        Table table = table(selector.getEntityType());
        Cursor cursor = execQuery(selector.toSql(table.tableName, "COUNT(*)", false), selector.getArgs());
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** Inserts an entity with a numeric id still to be given; otherwise inserts or replaces by id. */
    public void saveOrUpdate(Object entity) throws DbException {
        Table table = table(entity.getClass());
        try {
            ContentValues values = table.values(entity);
            if (table.isNewAutoId(entity)) {
                table.setAutoId(entity, database.insertOrThrow(table.tableName, null, values));
            } else {
                database.replaceOrThrow(table.tableName, null, values);
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void saveOrUpdateAll(List<?> entities) throws DbException {
        database.beginTransaction();
        try {
            for (Object entity : entities) {
                saveOrUpdate(entity);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** Writes the named columns (all when none are named) to the row with the entity's id. */
    public void update(Object entity, String... columns) throws DbException {
        Table table = table(entity.getClass());
        try {
            update(entity, WhereBuilder.b(table.getIdColumn(), "=", table.getId(entity)), columns);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    public void update(Object entity, WhereBuilder where, String... columns) throws DbException {
        Table table = table(entity.getClass());
        try {
            database.update(table.tableName, table.values(entity, columns), where.toString(), where.getArgs());
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void updateAll(List<?> entities, String... columns) throws DbException {
        database.beginTransaction();
        try {
            for (Object entity : entities) {
                update(entity, columns);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void delete(Class<?> type, WhereBuilder where) throws DbException {
        Table table = table(type);
        try {
            database.delete(table.tableName, where.toString(), where.getArgs());
        } catch (Exception e) {
            throw new DbException(e);
        }
    }
}
