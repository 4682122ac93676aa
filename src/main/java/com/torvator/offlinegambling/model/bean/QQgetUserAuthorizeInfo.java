/*
 * Holds the openid and access token from a QQ login, plus how long the token lasts.
 */
package com.torvator.offlinegambling.model.bean;

/**
 * QQ 登录授权的返回结果
 */
public class QQgetUserAuthorizeInfo extends BaseBean {
    private String openid;
    private String access_token;
    /** 有效期, 秒 */
    private String expires_in;

    public String getOpenid() {
        return openid;
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getExpires_in() {
        return expires_in;
    }
}
