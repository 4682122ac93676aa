/*
 * Carries one pushed socket message about a table (invitations, joins, owner changes, game start)
 * so that it can be handed to other components in a Parcel. Which fields are filled depends on the
 * message type. The Parcel constructor and writeToParcel must list the fields in the same order,
 * and three of the fields are stored in the Parcel in a different form from their Java type.
 */
package com.torvator.offlinegambling.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * socket 推送的消息(joinnote, exprieJoin, inviteResp, ownerchange)
 */
public class MessageBean extends BaseBean implements Parcelable {
    /**
     * joinnote: 0 邀请, 1 加入, 2 离开, 3 开始游戏, 4 解散, 5 拒绝, 6 被踢, 7 游戏返回, 8 进入游戏
     */
    private int type;
    private String username;
    private String tableId;
    /** 邀请人 */
    private String inviteBy;
    /** 被邀请人 */
    private String inviteuser;
    private String newOwner;
    private String startBy;
    /** inviteResp: 1 邀请成功, 其他为对方忙 */
    private int state;
    /** 游戏的场次标识 */
    private long offlinekey;
    /**
     * Has no boolean slot in this Parcel layout; it is stored as the int 1 or 0.
     */
    private boolean ishost;
    /** 开始游戏的玩家数 */
    private int started;
    /**
     * Read back only through its getter; it has no setter in this class.
     */
    private int position;
    private String packageName;
    private String activityName;
    private String gameName;

    public MessageBean() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them: type, the seven strings, state,
     * offlinekey as a long, ishost as an int, started, position, and the three game strings at the
     * end.
     */
    protected MessageBean(Parcel in) {
        type = in.readInt();
        username = in.readString();
        tableId = in.readString();
        inviteBy = in.readString();
        inviteuser = in.readString();
        newOwner = in.readString();
        startBy = in.readString();
        state = in.readInt();
        // Read as a long because the key is kept as a long here, while TableBean keeps its own
        // offlinekey as a String.
        offlinekey = in.readLong();
        // Any nonzero int becomes true, so a value of 1 written by writeToParcel reads back as
        // true.
        ishost = in.readInt() != 0;
        started = in.readInt();
        position = in.readInt();
        packageName = in.readString();
        activityName = in.readString();
        gameName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(username);
        dest.writeString(tableId);
        dest.writeString(inviteBy);
        dest.writeString(inviteuser);
        dest.writeString(newOwner);
        dest.writeString(startBy);
        dest.writeInt(state);
        dest.writeLong(offlinekey);
        // The boolean is stored as 1 for true and 0 for false; the constructor turns it back by
        // testing for nonzero.
        dest.writeInt(ishost ? 1 : 0);
        dest.writeInt(started);
        dest.writeInt(position);
        dest.writeString(packageName);
        dest.writeString(activityName);
        dest.writeString(gameName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MessageBean> CREATOR = new Creator<MessageBean>() {
        @Override
        public MessageBean createFromParcel(Parcel in) {
            return new MessageBean(in);
        }

        @Override
        public MessageBean[] newArray(int size) {
            return new MessageBean[size];
        }
    };

    public int getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public String getTableId() {
        return tableId;
    }

    public String getInviteBy() {
        return inviteBy;
    }

    public String getInviteuser() {
        return inviteuser;
    }

    public String getNewOwner() {
        return newOwner;
    }

    public String getStartBy() {
        return startBy;
    }

    public int getState() {
        return state;
    }

    public long getOfflinekey() {
        return offlinekey;
    }

    /**
     * Named without the usual "is" prefix, so callers must use ishost() rather than isIshost().
     */
    public boolean ishost() {
        return ishost;
    }

    public int getStarted() {
        return started;
    }

    public int getPosition() {
        return position;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * The three game fields (package, activity, name) are the only ones with setters, so they are
     * the values filled in after the message is parsed.
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }
}
