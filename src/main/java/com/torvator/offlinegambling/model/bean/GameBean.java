/*
 * Read-only view of a game as parsed from the server: what is needed to install and identify it,
 * its player limits, and the user's result in it. Only the launch activity is set locally, through
 * its setter.
 */
package com.torvator.offlinegambling.model.bean;

/**
 * 游戏, 以及用户在该游戏中的战绩
 */
public class GameBean extends BaseBean {
    private int gameId;
    /** 游戏名称 */
    private String game;
    private String icon;
    /** 安装包地址 */
    private String address;
    private String packageName;
    /**
     * Together with playerMin, gives the allowed range of players for one table of this game.
     */
    private int playerMax;
    private int playerMin;
    /** 启动的Activity, 本地设置 */
    private String launchActivity;
    /** 输赢, 单位为分(1/100) */
    private double win;
    /** 记录数 */
    private int recordcount;

    public int getGameId() {
        return gameId;
    }

    public String getGame() {
        return game;
    }

    public String getIcon() {
        return icon;
    }

    public String getAddress() {
        return address;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPlayerMax() {
        return playerMax;
    }

    public int getPlayerMin() {
        return playerMin;
    }

    /**
     * The only setter in this class, so the launch activity is the one value filled in after
     * parsing.
     */
    public void setLaunchActivity(String launchActivity) {
        this.launchActivity = launchActivity;
    }

    public double getWin() {
        return win;
    }

    public int getRecordcount() {
        return recordcount;
    }
}
