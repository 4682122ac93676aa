/*
 * Holds the QQ nickname, gender text and small avatar address of a user.
 */
package com.torvator.offlinegambling.model.bean;

/**
 * QQ get_user_info 返回的用户信息
 */
public class QQgetUserInfoBean extends BaseBean {
    private String nickname;
    /** "男" 或 "女" */
    private String gender;
    /** 40x40 的QQ头像 */
    private String figureurl_qq_1;

    public String getNickname() {
        return nickname;
    }

    public String getGender() {
        return gender;
    }

    public String getFigureurl_qq_1() {
        return figureurl_qq_1;
    }

    /**
     * Lists all three fields in one line, which is mainly useful when logging the QQ reply.
     */
    @Override
    public String toString() {
        return "QQgetUserInfoBean{nickname=" + nickname + ", gender=" + gender
                + ", figureurl_qq_1=" + figureurl_qq_1 + "}";
    }
}
