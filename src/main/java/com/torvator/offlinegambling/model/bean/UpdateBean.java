/*
 * Holds the id, version number, download address and change text of a newer app release.
 */
package com.torvator.offlinegambling.model.bean;

/**
 * 新版本信息
 */
public class UpdateBean extends BaseBean {
    private String id;
    private String version;
    private String updateUrl;
    /** 更新内容 */
    private String content;

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public String getContent() {
        return content;
    }
}
