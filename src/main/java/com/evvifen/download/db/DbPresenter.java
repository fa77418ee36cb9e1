/*
 * Implements the download database contract on an xUtils DbUtils handle taken from the DbManager
 * singleton. Video lists are chosen by comparing the state column with Constant.VideoState names
 * and are sorted ascending by insertDate. URL rows are DownInfo records filtered by videoId and
 * the done flag, where 0 counts as unfinished. Nearly every method catches the database exception
 * and returns null for lists or 0 for counts, so callers must check for null. saveOrUpdateAll is
 * the exception: it lets errors reach the caller.
 */
package com.evvifen.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evvifen.download.Constant;
import com.evvifen.download.bean.DownInfo;
import com.evvifen.download.bean.VideoInfo;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.db.table.Table;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class DbPresenter implements DbContract.Presenter {

    private static final String TAG = "DbPresenter";

    private final DbUtils dbUtils;
    public Context applicationContext;

    /**
     * The context is kept as passed; the DbUtils instance comes from DbManager for that context,
     * and every method here shares it.
     */
    public DbPresenter(Context context) {
        this.applicationContext = context;
        dbUtils = DbManager.getInstance().getDbUtils(context);
    }

    /**
     * Deletes every DownInfo row whose url equals the argument; any failure is dropped without
     * logging.
     */
    @Override
    public void deleteUrl(String url) {
        try {
            dbUtils.delete(DownInfo.class, WhereBuilder.b("url", "=", url));
        } catch (Exception e) {
        }
    }

    /**
     * This matches on the videoId column, so it removes all URL rows of one video, not a single
     * row.
     */
    @Override
    public void deleteUrlById(String videoId) {
        try {
            dbUtils.delete(DownInfo.class, WhereBuilder.b("videoId", "=", videoId));
        } catch (Exception e) {
        }
    }

    /**
     * Only VideoInfo rows with this fid are removed; that video's DownInfo rows stay until
     * deleteUrlById is called.
     */
    @Override
    public void deleteVideoById(String vid) {
        try {
            dbUtils.delete(VideoInfo.class, WhereBuilder.b("fid", "=", vid));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * userId and searchName are not used in the query: every DONE row is returned, oldest
     * insertDate first.
     */
    @Override
    public List<VideoInfo> getAllSuccessVideos( String userId, String searchName) {
        try {
            return dbUtils.findAll(Selector.from(VideoInfo.class).where("state", "=", Constant.VideoState.DONE.name())
                    .orderBy("insertDate"));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<VideoInfo> getAllUnSuccessVideos() throws DbException {
        try {
            return dbUtils.findAll(Selector.from(VideoInfo.class).where("state", "!=", Constant.VideoState.DONE.name())
                    .orderBy("insertDate"));
        }  catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<VideoInfo> getAllVideos() {
        try {
            return dbUtils.findAll(Selector.from(VideoInfo.class).orderBy("insertDate"));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<VideoInfo> getDownloadingAndWaitingVideos() {
        try {
            return dbUtils.findAll(Selector.from(VideoInfo.class).where("state", "=", Constant.VideoState.DLING.name())
                    .or("state", "=", Constant.VideoState.WAITING.name()).orderBy("insertDate"));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getDownloadingCount() {
        try {
            return (int) dbUtils.count(Selector.from(VideoInfo.class).where("state", "=", Constant.VideoState.DLING.name()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public List<VideoInfo> getDownloadingVideos() {
        try {
            return dbUtils.findAll(Selector.from(VideoInfo.class).where("state", "=", Constant.VideoState.DLING.name())
                    .orderBy("insertDate"));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<VideoInfo> getFailedList() {
        try {
            return dbUtils.findAll(Selector.from(VideoInfo.class).where("state", "=", Constant.VideoState.FAIL.name())
                    .orderBy("insertDate"));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<VideoInfo> getPausedAndFailedVideos() {
        try {
            return dbUtils.findAll(Selector.from(VideoInfo.class).where("state", "=", Constant.VideoState.PAUSING.name())
                    .or("state", "=", Constant.VideoState.FAIL.name()).orderBy("insertDate"));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<VideoInfo> getPausedVideos() {
        try {
            return dbUtils.findAll(Selector.from(VideoInfo.class).where("state", "=", Constant.VideoState.PAUSING.name())
                    .orderBy("insertDate"));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getSuccessCount() {
        try {
            return (int) dbUtils.count(Selector.from(VideoInfo.class).where("state", "=", Constant.VideoState.DONE.name()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * This uses the same != DONE filter as getAllUnSuccessVideos, so rows with a NULL state are
     * not counted.
     */
    @Override
    public int getUnSuccessCount() {
        try {
            return (int) dbUtils.count(Selector.from(VideoInfo.class).where("state", "!=", Constant.VideoState.DONE.name()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getUrlCount( String vid) {
        try {
            return (int) dbUtils.count(Selector.from(DownInfo.class).where("videoId", "=", vid));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public ArrayList<String> getUrlLinks( String vid) {
        try {
            List<DbModel> models = dbUtils.findDbModelAll(Selector.from(DownInfo.class).where("videoId"
                    , "=", vid).select("url"));
            if (models != null && !models.isEmpty()) {
                ArrayList<String> urls = new ArrayList<>();
                for (DbModel model: models) {
                    urls.add(model.getString("url"));
                }
                return urls;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getUrlUnDoneCount( String vid) {
        try {
            return (int) dbUtils.count(Selector.from(DownInfo.class).where("videoId", "=", vid)
                    .and("done", "=", 0));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public List<String> getUrlsUnDone( String videoId) {
        try {
            List<DbModel> models = dbUtils.findDbModelAll(Selector.from(DownInfo.class).where("videoId"
                    , "=", videoId).and("done", "=", 0).select("url"));
            if (models != null && !models.isEmpty()) {
                List<String> urls = new ArrayList<>();
                for (DbModel model: models) {
                    urls.add(model.getString("url"));
                }
                return urls;
            }
        } catch (DbException e) {
        }
        return null;
    }

    @Override
    public VideoInfo getVideoById( String id) {
        try {
            return dbUtils.findById(VideoInfo.class, id);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getVideoState( String id) {
        try {
            DbModel model = dbUtils.findDbModelFirst(Selector.from(VideoInfo.class).where("fid", "=", id).select("state"));
            // no row for this id
            if (model == null) {
                return null;
            }
            return model.getString("state");
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<VideoInfo> getVideosByState(String state) {
        try {
            return dbUtils.findAll(Selector.from(VideoInfo.class).where("state", "=", state).orderBy("insertDate"));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<VideoInfo> getWaitingVideos() {
        try {
            return dbUtils.findAll(Selector.from(VideoInfo.class).where("state", "=", Constant.VideoState.WAITING.name())
                    .orderBy("insertDate"));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * xUtils inserts the entity when its id is not yet stored and updates it otherwise.
     */
    @Override
    public <T> void saveOrUpdate(T entity) {
        try {
            dbUtils.saveOrUpdate(entity);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveOrUpdateAll(List<?> list) throws Exception {
        dbUtils.saveOrUpdateAll(list);
    }

    @Override
    public void updateAll(List<?> infos, String... columns) {
        try {
            dbUtils.updateAll(infos, columns);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resetSqliteSeqIfNeed() {
    }

    @Override
    public List<VideoInfo> getFailedByStorageRemoved() {
        return null;
    }

    @Override
    public List<VideoInfo> getVideosInSDcard() {
        return getDownloadingAndWaitingVideos();
    }

    @Override
    public void updateUrlState( String url , int done) {
        SQLiteDatabase db = null;
        try {
            Table table = Table.get(dbUtils, DownInfo.class);
            db = dbUtils.getDatabase();
            db.beginTransaction();
            String sql = "UPDATE " + table.tableName + " SET done = ? WHERE url=?";
            db.execSQL(sql, new String[]{String.valueOf(done), url});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.endTransaction();
        }
    }
    @Override
    public void updateVideo(VideoInfo video
            , String ... columns) {
        try {
            dbUtils.update(video, columns);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateVideoState( String id, String state) {
        try {
            VideoInfo info = new VideoInfo();
            info.setState(state);
            dbUtils.update(info, WhereBuilder.b("fid", "=", id), "state");
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteUrl( String vid, int done) {
        try {
            WhereBuilder b = WhereBuilder.b("videoId", "=", vid).and("done", "=", done);
            dbUtils.delete(DownInfo.class, b);
        } catch (Exception e) {
        }
    }

}
