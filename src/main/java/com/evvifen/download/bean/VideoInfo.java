/*
 * Stores one video's record in table video_info_t, keyed by the string fid, with titles, cover
 * paths, sizes, a state string, playback and source URLs, Ali playback fields, an insert time, a
 * failure reason and an app id. The same object moves between Android components as a Parcelable,
 * where writeToParcel and the Parcel constructor must handle all 23 fields in one fixed order.
 * Objects sort by insertDate, oldest first, while equality rests on fid alone.
 */
package com.evvifen.download.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "video_info_t")
@Keep
public class VideoInfo implements Comparable<VideoInfo>,Parcelable {
    /**
     * The primary key, exposed through getVid and setVid rather than under its own name.
     */
    @Id
    private String fid;
    @Column(column = "title")private String title;
    @Column(column = "lid")private String lid;
    @Column(column = "cid")private String cid;
    @Column(column = "ctitle")private String ctitle;
    @Column(column = "cover")private String cover;
    @Column(column = "localCover")private String localCoverPath;
    @Column(column = "videoSize")private float videoSize = 0;
    @Column(column = "size")private int size = 0;
    /**
     * Defaults to the string "NULL", not a null reference, so a fresh object holds a non-null
     * state until setState is called with null.
     */
    @Column(column = "state")private String state = "NULL";
    @Column(column = "playerType")private String playerType;
    @Column(column = "dispatch")private String dispatch;
    @Column(column = "secret")private String secret;
    @Column(column = "videoUrl")private String videoUrl;
    @Column(column = "tsFileRootUrl")private String tsFileRootUrl;
    @Column(column = "localFilePath")private String localFilePath;
    @Column(column = "totalFileSize")private int totalFileSize = 0;
    @Column(column = "aliVideoId")private String aliVideoId;
    @Column(column = "aliPlayAuth")private String aliPlayAuth;
    @Column(column = "aliRegion")private String aliRegion;
    /**
     * The only field that compareTo reads.
     */
    @Column(column = "insertDate")private long insertDate;
    @Column(column = "failReason")private String failReason;
    @Column(column = "appId") private int appId;

    /**
     * Returns true only when both objects are VideoInfo with a non-null fid and those strings
     * match; a null argument, another class or a null fid on either side gives false. For example,
     * two records with fid "a1" but different titles are equal.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null){
            return false;
        }
        if (obj instanceof  VideoInfo && null != this.fid){
            VideoInfo loadInfo = (VideoInfo)obj;
            if (null != loadInfo.getVid()){
                return this.fid.equals(loadInfo.getVid());
            }
        }
        return false;
    }

    /**
     * Follows equals: equal videos share their fid and so their hash code.
     */
    @Override
    public int hashCode() {
        return fid != null ? fid.hashCode() : 0;
    }

    public String getAliPlayAuth() {
        return aliPlayAuth;
    }

    public String getAliRegion() {
        return aliRegion;
    }

    public String getAliVideoId() {
        return aliVideoId;
    }

    public int getAppId() {
        return appId;
    }

    public String getCid() {
        return cid;
    }

    public String getCover() {
        return cover;
    }

    public String getCtitle() {
        return ctitle;
    }

    public String getDispatch() {
        return dispatch;
    }

    public String getFailReason() {
        return failReason;
    }

    public long getInsertDate() {
        return insertDate;
    }

    public String getLid() {
        return lid;
    }

    public String getLocalCoverPath() {
        return localCoverPath;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public String getPlayerType() {
        return playerType;
    }

    public String getSecret() {
        return secret;
    }

    public int getSize() {
        return size;
    }

    public String getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }

    public int getTotalFileSize() {
        return totalFileSize;
    }

    public String getTsFileRootUrl() {
        return tsFileRootUrl;
    }

    /**
     * Returns fid; equals reads the other object's key through this getter.
     */
    public String getVid() {
        return fid;
    }

    public float getVideoSize() {
        return videoSize;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setAliPlayAuth(String aliPlayAuth) {
        this.aliPlayAuth = aliPlayAuth;
    }

    public void setAliRegion(String aliRegion) {
        this.aliRegion = aliRegion;
    }

    public void setAliVideoId(String aliVideoId) {
        this.aliVideoId = aliVideoId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setCtitle(String ctitle) {
        this.ctitle = ctitle;
    }

    public void setDispatch(String dispatch) {
        this.dispatch = dispatch;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public void setInsertDate(long insertDate) {
        this.insertDate = insertDate;
    }

    public void setLid(String lid) {
        this.lid = lid;
    }

    public void setLocalCoverPath(String localCoverPath) {
        this.localCoverPath = localCoverPath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public void setPlayerType(String playerType) {
        this.playerType = playerType;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTotalFileSize(int totalFileSize) {
        this.totalFileSize = totalFileSize;
    }

    public void setTsFileRootUrl(String tsFileRootUrl) {
        this.tsFileRootUrl = tsFileRootUrl;
    }

    /**
     * Changes the key behind equals and hashCode, so an object held in a HashSet or used as a map
     * key should be removed before this call and reinserted after it.
     */
    public void setVid(String fid) {
        this.fid = fid;
    }

    public void setVideoSize(float videoSize) {
        this.videoSize = videoSize;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /**
     * Leaves out lid, cid, cover, dispatch, secret, videoUrl, tsFileRootUrl, insertDate and
     * failReason.
     */
    @Override
    public String toString() {
        return "VideoInfo{" +
                "fid='" + fid + '\'' +
                ", title='" + title + '\'' +
                ", ctitle='" + ctitle + '\'' +
                ", localCoverPath='" + localCoverPath + '\'' +
                ", videoSize=" + videoSize +
                ", size=" + size +
                ", state='" + state + '\'' +
                ", playerType='" + playerType + '\'' +
                ", localFilePath='" + localFilePath + '\'' +
                ", totalFileSize=" + totalFileSize +
                ", aliVideoId='" + aliVideoId + '\'' +
                ", aliPlayAuth='" + aliPlayAuth + '\'' +
                ", aliRegion='" + aliRegion + '\'' +
                ", appId='" + appId + '\'' +
                '}';
    }

    /**
     * Leaves state as "NULL" and the numeric fields at 0 until setters fill them.
     */
    public VideoInfo() {
    }

    /**
     * Returns 0 because the parcel holds only strings and numbers, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in a fixed order with typed calls; the Parcel constructor must read them
     * in exactly this order and with the same types, or every later field is read from the wrong
     * bytes. Adding a field means inserting a write here and a read at the same position there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.fid);
        dest.writeString(this.title);
        dest.writeString(this.lid);
        dest.writeString(this.cid);
        dest.writeString(this.ctitle);
        dest.writeString(this.cover);
        dest.writeString(this.localCoverPath);
        // A float followed by an int, so readFloat and readInt must appear at these same positions
        // when reading.
        dest.writeFloat(this.videoSize);
        dest.writeInt(this.size);
        dest.writeString(this.state);
        dest.writeString(this.playerType);
        dest.writeString(this.dispatch);
        dest.writeString(this.secret);
        dest.writeString(this.videoUrl);
        dest.writeString(this.tsFileRootUrl);
        dest.writeString(this.localFilePath);
        dest.writeInt(this.totalFileSize);
        dest.writeString(this.aliVideoId);
        dest.writeString(this.aliPlayAuth);
        dest.writeString(this.aliRegion);
        dest.writeLong(this.insertDate);
        dest.writeString(this.failReason);
        dest.writeInt(this.appId);
    }

    /**
     * Long.compare orders by insertDate ascending without the overflow that subtracting two longs
     * could hit; for example, 5 against 9 gives a negative result. Equal dates give 0 whatever the
     * fids, and a null argument throws NullPointerException.
     */
    @Override
    public int compareTo(VideoInfo o) {
        return Long.compare(this.insertDate, o.insertDate);
    }

    /**
     * Protected, so outside the package only CREATOR and subclasses build objects from a parcel;
     * each read mirrors the matching write in writeToParcel.
     */
    protected VideoInfo(Parcel in) {
        this.fid = in.readString();
        this.title = in.readString();
        this.lid = in.readString();
        this.cid = in.readString();
        this.ctitle = in.readString();
        this.cover = in.readString();
        this.localCoverPath = in.readString();
        this.videoSize = in.readFloat();
        this.size = in.readInt();
        this.state = in.readString();
        this.playerType = in.readString();
        this.dispatch = in.readString();
        this.secret = in.readString();
        this.videoUrl = in.readString();
        this.tsFileRootUrl = in.readString();
        this.localFilePath = in.readString();
        this.totalFileSize = in.readInt();
        this.aliVideoId = in.readString();
        this.aliPlayAuth = in.readString();
        this.aliRegion = in.readString();
        // Read with readLong to match writeLong; a width mismatch here would shift failReason and
        // appId onto the wrong bytes.
        this.insertDate = in.readLong();
        this.failReason = in.readString();
        this.appId = in.readInt();
    }

    /**
     * Android finds this static field by the name CREATOR to rebuild VideoInfo objects and arrays
     * from a parcel.
     */
    public static final Parcelable.Creator<VideoInfo> CREATOR = new Parcelable.Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel source) {
            return new VideoInfo(source);
        }

        // Only allocates an array of the requested length, with every element null.
        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };
}
