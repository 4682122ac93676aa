/*
 * Describes one game table as parsed from the server: who owns it, the players on it, game and
 * score settings, and the optional group chat id. The two helper methods scan the live player
 * list, one to count players in a given joining state and one to find a player by username. Both
 * lists start empty so that a reply missing them can still be iterated.
 */
package com.torvator.offlinegambling.model.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 牌桌
 */
public class TableBean extends BaseBean {
    private String tableId;
    private String tableName;
    /** 房主的用户名 */
    private String owner;
    /**
     * Created empty so the loops in the helper methods below never see a null list, unless a
     * parser explicitly sets null.
     */
    private List<TablePlayer> players = new ArrayList<TablePlayer>();
    private int playerMin;
    private int playerMax;
    private String gameName;
    /** 游戏的包名 */
    private String packageName;
    /** 游戏的场次标识 */
    private String offlinekey;
    /** 群聊的群组id, 没有群聊时为null */
    private String groupId;
    /** 可选的分数 */
    private List<String> fractionlist = new ArrayList<String>();
    private String fraction;
    /** 0 只有好友能加入, 1 陌生人也能加入 */
    private int type;
    private String currCity;
    /** yyyy-MM-dd HH:mm:ss */
    private String createTime;

    /**
     * 状态(joining)为 joining 的玩家数
     */
    public int getPlayersNumByJoining(int joining) {
        // Counts players whose joining code equals the argument. For example, with players in
        // states 0, 0, 1 and 3, passing 0 returns 2 and passing 5 returns 0.
        int count = 0;
        for (TablePlayer p : getPlayers()) {
            if (p.getJoining() == joining) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first player whose username matches, or null when none does; the comparison is
     * null-safe, so a null username matches a player whose username is also null.
     */
    public TablePlayer getPlayerByUserName(String username) {
        for (TablePlayer p : getPlayers()) {
            if (TextUtils.equals(p.getUsername(), username)) {
                return p;
            }
        }
        return null;
    }

    public String getTableId() {
        return tableId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * Returns the list held by this object itself, so changes made by the caller also change this
     * table and the counts above.
     */
    public List<TablePlayer> getPlayers() {
        return players;
    }

    public int getPlayerMin() {
        return playerMin;
    }

    public int getPlayerMax() {
        return playerMax;
    }

    public String getGameName() {
        return gameName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getOfflinekey() {
        return offlinekey;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * Also returns the table's own list; a screen offering scores can read it directly.
     */
    public List<String> getFractionlist() {
        return fractionlist;
    }

    public String getFraction() {
        return fraction;
    }

    public int getType() {
        return type;
    }

    public String getCurrCity() {
        return currCity;
    }

    public String getCreateTime() {
        return createTime;
    }

    /**
     * 牌桌上的玩家
     */
    public static class TablePlayer extends BaseBean {
        private String username;
        private String nick;
        private String photoUrl;
        /** 0 已加入, 1 已邀请, 2 邀请失效, 3 已离开, 5 游戏中, 6 已拒绝 */
        private int joining;
        /** 3 游戏中 */
        private int userstate;
        /** 座位 */
        private int position;

        public String getUsername() {
            return username;
        }

        public String getNick() {
            return nick;
        }

        public String getPhotoUrl() {
            return photoUrl;
        }

        public int getJoining() {
            return joining;
        }

        public int getUserstate() {
            return userstate;
        }

        public int getPosition() {
            return position;
        }
    }
}
