/*
 * Plain holder for the values returned by WeChat authorization. The field names keep their
 * underscores, and the getters and setters follow those names.
 */
package com.torvator.offlinegambling.entity;

/**
 * 微信授权得到的 access_token 等信息, 存在 wechat 表中(字段名即列名)
 */
public class WechatDataEntity {
    /**
     * openid identifies the user to one app, while unionid is shared across the apps of one WeChat
     * developer account.
     */
    private String openid;
    private String unionid;
    private String access_token;
    /**
     * The refresh token is used to get a new access token once the old one expires.
     */
    private String refresh_token;
    /** 有效期, 秒 */
    private String expires_in;
    private String scope;

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public String getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(String expires_in) {
        this.expires_in = expires_in;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
