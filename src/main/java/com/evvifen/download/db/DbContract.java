/*
 * Declares the data-access contract for a local download database. Presenter lists the queries and
 * updates over video records and over their per-video URL rows. TableContract holds the column
 * names for those tables. The implementation in this package picks video lists by their stored
 * state string and orders them by insertDate, while URL rows are grouped by videoId and flagged by
 * done.
 */
package com.evvifen.download.db;

import androidx.annotation.WorkerThread;

import com.evvifen.download.bean.VideoInfo;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public interface DbContract {
    interface Presenter {
        List<VideoInfo> getDownloadingAndWaitingVideos();
        List<VideoInfo> getPausedAndFailedVideos();
        List<VideoInfo> getAllSuccessVideos( String userId, String searchName);
        List<VideoInfo> getPausedVideos();

        List<VideoInfo> getFailedList();

        List<VideoInfo> getWaitingVideos();

        /**
         * Unlike the other list queries, this one declares DbException, so callers must handle it
         * even though DbPresenter catches it and returns null.
         */
        List<VideoInfo> getAllUnSuccessVideos() throws DbException;

        List<VideoInfo> getVideosByState(String state);

        List<VideoInfo> getAllVideos();

        List<VideoInfo> getDownloadingVideos();

        int getUrlCount( String vid);

        int getSuccessCount();

        VideoInfo getVideoById( String id);

        void updateVideo(VideoInfo video, String ... columns);

        void deleteUrl( String url);

        void updateAll(List<?> infos, String ... columns );

        List<VideoInfo> getFailedByStorageRemoved();

        int getDownloadingCount();

        void updateUrlState( String url , int done);

        int getUnSuccessCount();

        /**
         * This overload of deleteUrl(String) removes a video's URL rows whose done flag equals
         * done, instead of matching one url.
         */
        void deleteUrl( String vid, int done);

        ArrayList<String> getUrlLinks( String vid);

        int getUrlUnDoneCount( String vid);

        void deleteUrlById( String id);

        void deleteVideoById( String id);

        void updateVideoState( String id, String state);

        List<String> getUrlsUnDone( String videoId);
        <T> void saveOrUpdate(T entity);

        /**
         * This declares Exception, and the implementation lets database errors reach the caller.
         */
        void saveOrUpdateAll(List<?> list) throws Exception;

        String getVideoState( String id);

        /**
         * Annotated to run off the main thread, so callers must invoke it from a background
         * worker.
         */
        @WorkerThread
        void resetSqliteSeqIfNeed();

        List<VideoInfo> getVideosInSDcard();
    }

    interface TableContract{

        String SIZE = "size";
        String ALI_PLAY = "ali_play";
        String INSERT_DATE = "insertDate";
        /**
         * The video id column is stored under the name fid, and DbPresenter's queries use that
         * literal directly.
         */
        String VID = "fid";
        String STATE = "state";
        String LOCAL_FILE_PATH = "localFilePath";
        String LOCAL_COVER_PATH = "localCover";
        String FAIL_REASON = "failReason";
        String CHAPTER_TOTAL_COUNT = "chapterTotalCount";
        String LAST_TIME = "lastTime";
        String FILE_LENGTH = "fileLength";
        String TX_VIDEO_ID = "aliVideoId";

        // 视频的下载地址
        String DOWNLOAD_URL = "download_url";

        /**
         * Column names of the DownInfo table: one row per download URL, linked to its video by
         * videoId and marked by done.
         */
        interface DownInfoT {
            String URL = "url";
            String DONE = "done";
            String VIDEO_ID = "videoId";
        }
    }
}
