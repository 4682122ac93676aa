/*
 * Describes one download task, and its identity is its id alone: equals and hashCode look only at
 * id, so two copies with the same id count as the same task in collections. The task moves between
 * components as a Parcelable, where the read and write order must match field for field, and it
 * can also be serialized. synchronize copies the result fields from another copy of the same task.
 * stateToString turns a DownloadService state code into the label shown to the user.
 */
package com.torvator.offlinegambling.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.torvator.offlinegambling.service.DownloadService;

import java.io.Serializable;

/**
 * 一个下载任务(游戏或新版本的安装包), 按 id 保存在数据库中
 */
public class DownloadModel implements Parcelable, Serializable {
    /**
     * Fixed so serialized copies stay readable while the field list is unchanged; changing the
     * fields without changing this value can break reading older data.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String url;
    /** 名称, 也是安装包的文件名 */
    private String name;
    private String icon;
    private String version;
    /** 下载目录 */
    private String downloads;
    /** 下载完成的文件路径 */
    private String path;
    /** 进度, 0-100 */
    private float progress;
    /** DownloadService.STATE_*, 6 为已安装 */
    private int state;
    private String packageName;
    /** 失败原因 */
    private String message;

    public DownloadModel() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: the strings first, then
     * progress as a float, state as an int, and finally packageName and message. Reordering either
     * side alone shifts every later value.
     */
    protected DownloadModel(Parcel in) {
        id = in.readString();
        url = in.readString();
        name = in.readString();
        icon = in.readString();
        version = in.readString();
        downloads = in.readString();
        path = in.readString();
        progress = in.readFloat();
        state = in.readInt();
        packageName = in.readString();
        message = in.readString();
    }

    /**
     * Each field written here must be read back at the same position in the Parcel constructor; a
     * field added to one method and not the other corrupts the rest of the parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(url);
        dest.writeString(name);
        dest.writeString(icon);
        dest.writeString(version);
        dest.writeString(downloads);
        dest.writeString(path);
        dest.writeFloat(progress);
        dest.writeInt(state);
        dest.writeString(packageName);
        dest.writeString(message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DownloadModel> CREATOR = new Creator<DownloadModel>() {
        @Override
        public DownloadModel createFromParcel(Parcel in) {
            return new DownloadModel(in);
        }

        @Override
        public DownloadModel[] newArray(int size) {
            return new DownloadModel[size];
        }
    };

    /**
     * 取得下载服务那份副本的下载结果
     */
    public void synchronize(DownloadModel model) {
        // Copies only what a download produces (name, path, progress, state, package name, failure
        // message); id, url, icon, version and downloads keep this object's own values, so the
        // caller's identity for the task is not replaced.
        name = model.name;
        path = model.path;
        progress = model.progress;
        state = model.state;
        packageName = model.packageName;
        message = model.message;
    }

    /**
     * Maps a state code to a display label, for example STATE_FAILED gives the failed label and 6
     * gives the installed label; any code not listed falls through to the not-downloaded label.
     */
    public static String stateToString(int state) {
        switch (state) {
            case DownloadService.STATE_START:
                return "开始下载";
            case DownloadService.STATE_LOADING:
                return "正在下载";
            case DownloadService.STATE_STOP:
                return "已暂停";
            case DownloadService.STATE_SUCCESS:
                return "下载完成";
            case DownloadService.STATE_FAILED:
                return "下载失败";
            case 6:
                return "已安装";
            default:
                return "未下载";
        }
    }

    /**
     * Two models are equal when their ids match, and two models whose ids are both null also
     * compare equal, because TextUtils.equals treats two nulls as equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof DownloadModel && TextUtils.equals(id, ((DownloadModel) o).id);
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals; a null id hashes to 0, so null-id models that
        // compare equal also share a hash.
        return id != null ? id.hashCode() : 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDownloads(String downloads) {
        this.downloads = downloads;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
