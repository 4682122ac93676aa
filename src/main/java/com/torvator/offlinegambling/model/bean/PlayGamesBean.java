/*
 * Holds one of a user's often played games, just its name and icon, as listed in UserDetailBean.
 */
package com.torvator.offlinegambling.model.bean;

/**
 * 用户常玩的游戏
 */
public class PlayGamesBean extends BaseBean {
    /** 游戏名称 */
    private String game;
    private String icon;

    public String getGame() {
        return game;
    }

    public String getIcon() {
        return icon;
    }
}
