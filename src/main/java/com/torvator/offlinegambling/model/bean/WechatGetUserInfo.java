/*
 * Holds the openid, nickname, sex code and avatar address from a WeChat user info reply.
 */
package com.torvator.offlinegambling.model.bean;

/**
 * 微信 sns/userinfo 返回的用户信息
 */
public class WechatGetUserInfo extends BaseBean {
    private String openid;
    private String nickname;
    /** 1 男, 2 女, 0 未知 */
    private int sex;
    private String headimgurl;

    public String getOpenid() {
        return openid;
    }

    public String getNickname() {
        return nickname;
    }

    public int getSex() {
        return sex;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }
}
