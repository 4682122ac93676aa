/*
 * Read-only profile of a user as parsed from the server: identity, sex, registration and last
 * login, where the user is from, whether the user is a friend, and the user's frequently played
 * games.
 */
package com.torvator.offlinegambling.model.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户详情
 */
public class UserDetailBean extends BaseBean {
    private String username;
    private String nick;
    private String photoUrl;
    /** 0 男, 1 女 */
    private int sex;
    private String registerTime;
    /** 归属地 */
    private String attribution;
    /** 最近登录时间, 毫秒 */
    private long loginTime;
    /** 是否是好友 */
    private boolean isFriend;
    /** 常玩的游戏 */
    private List<PlayGamesBean> gameRecord = new ArrayList<PlayGamesBean>();

    public String getUsername() {
        return username;
    }

    public String getNick() {
        return nick;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public int getSex() {
        return sex;
    }

    public String getRegisterTime() {
        return registerTime;
    }

    public String getAttribution() {
        return attribution;
    }

    public long getLoginTime() {
        return loginTime;
    }

    /**
     * The getter is named isFriend, the same as the field; parsers that match fields by name still
     * fill it.
     */
    public boolean isFriend() {
        return isFriend;
    }

    /**
     * Returns the bean's own list, which starts empty rather than null.
     */
    public List<PlayGamesBean> getGameRecord() {
        return gameRecord;
    }
}
