/*
 * Maps one row of table down_info_t through xUtils database annotations: id, url, videoId and a
 * done flag are stored, while a live HTTP handler for a file download is kept in memory only.
 * Identity rests on id alone, so equals and hashCode treat two objects with the same id as one
 * entry whatever their url or done flag.
 */
package com.evvifen.download.bean;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.http.HttpHandler;

import java.io.File;

@Table(name = "down_info_t")
@Keep
public class DownInfo {
    public DownInfo(){}

    @Id
    private long id;

    @Column(column = "url")
    private String url;
    @Column(column = "videoId")
    private String videoId;
    /**
     * Stored in column "done" and starts at 0 for a newly built object.
     */
    @Column(column = "done")
    private int isDone = 0;


    /**
     * Transient, so it is not written to the table; an object read back from the database has a
     * null handler until setHandler is called again.
     */
    @Transient
    private HttpHandler<File> handler;


    public HttpHandler<File> getHandler() {
        return handler;
    }

    public void setHandler(HttpHandler<File> handler) {
        this.handler = handler;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getIsDone() {
        return isDone;
    }

    public void setIsDone(int isDone) {
        this.isDone = isDone;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    /**
     * Two objects with id 7 but different urls are equal.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if(this == obj)return true;
    if(!(obj instanceof DownInfo))return false;
        DownInfo info = (DownInfo)obj;
      return id == info.id;
    }

    /**
     * Folds the 64-bit id into 32 bits by XOR of its high and low halves, for example id
     * 0x100000002 gives 1 ^ 2 = 3; this agrees with equals because both read only id.
     */
    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

}
