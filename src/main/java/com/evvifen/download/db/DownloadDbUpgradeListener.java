/*
 * Runs the database schema migration for the download store. Only an upgrade from version 1 acts:
 * it adds an appId TEXT column to the VideoInfo table. The column is added only if the table
 * exists and the column is missing, so a repeated run changes nothing. Any other old version
 * leaves the schema untouched.
 */
package com.evvifen.download.db;

import android.database.Cursor;

import com.evvifen.download.bean.VideoInfo;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.table.Table;

public class DownloadDbUpgradeListener implements DbUtils.DbUpgradeListener {

    public DownloadDbUpgradeListener() {
    }

    @Override
    public void onUpgrade(DbUtils dbUtils, int oldVersion, int newVersion) {

        if (oldVersion == 1) {
            updateDbFrom1ToNowVersion(dbUtils);
        }

    }

    private void updateDbFrom1ToNowVersion(DbUtils dbUtils) {
        updateTableAddColumn(dbUtils, VideoInfo.class, "appId");
    }

    private void updateTableAddColumn(DbUtils dbUtils, Class<?> clazz, String columnName) {
        try {
            Table table = Table.get(dbUtils, clazz);
            if (dbUtils.tableIsExist(clazz)) {
                boolean columnExist = checkColumnExist(dbUtils, table.tableName, columnName);
                if (!columnExist) {
                    // Under SQLite's ADD COLUMN, existing rows get NULL for the new column.
                    dbUtils.getDatabase().execSQL("ALTER TABLE " + table.tableName + " ADD COLUMN " + columnName + " TEXT");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean checkColumnExist( DbUtils dbUtils, String tableName, String columnName) {

        boolean result = false;
        Cursor cursor = null;

        try {
            // LIMIT 0 returns no rows, but the cursor still carries the column names.
            // getColumnIndex gives -1 for a column that is absent. Any error leaves the result
            // false.
            cursor = dbUtils.execQuery("SELECT * FROM " + tableName + " LIMIT 0");
            result = cursor != null && cursor.getColumnIndex(columnName) != -1;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

}
