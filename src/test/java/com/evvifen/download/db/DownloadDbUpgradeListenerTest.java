/*
 * Checks that opening a version 1 video_download.db through DbPresenter upgrades it to version 2,
 * keeps its existing video_info_t rows, and lets appId be written and read back.
 */
package com.evvifen.download.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.evvifen.download.bean.VideoInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DownloadDbUpgradeListenerTest {

    @Test
    public void aVersionOneDatabaseGainsTheAppIdColumnAndKeepsItsRows() throws Exception {
        // Setting DbManager's static instance field to null forces the manager to open the
        // database again, so it sees the version 1 file written below.
        Field instance = DbManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        // The old schema is built by hand: video_info_t without an appId column, holding one row,
        // at version 1.
        SQLiteDatabase old = app.openOrCreateDatabase("video_download.db", 0, null);
        old.execSQL("CREATE TABLE video_info_t (fid TEXT PRIMARY KEY, title TEXT, state TEXT, insertDate INTEGER)");
        old.execSQL("INSERT INTO video_info_t (fid, title, state, insertDate) VALUES ('old', 'kept', 'DONE', 1)");
        old.setVersion(1);
        old.close();

        DbPresenter presenter = new DbPresenter(app);
        VideoInfo info = presenter.getVideoById("old");
        assertEquals("kept", info.getTitle());
        info.setAppId(1400);
        // Updating only the appId column and reading back 1400 proves that the upgrade added the
        // column.
        presenter.updateVideo(info, "appId");
        assertEquals(1400, presenter.getVideoById("old").getAppId());
        assertEquals(2, DbManager.getInstance().getDbUtils(app).getDatabase().getVersion());
        // The database held by DbUtils is closed, so later tests can open the file again.
        DbManager.getInstance().getDbUtils(app).getDatabase().close();
    }
}
