/*
 * User record that the xUtils database maps to table "User" through the @Column names, that
 * Android can pass in a Parcel, and that BaseBean makes Serializable. The Parcel constructor and
 * writeToParcel move the same 18 fields in the same order. equals matches on id plus username,
 * while hashCode uses id alone.
 */
package com.torvator.offlinegambling.model.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 用户
 */
@Table(name = "User")
public class User extends BaseBean implements Parcelable {

    public String getIsMycontacts() {
        return isMycontacts;
    }

    public void setIsMycontacts(String isMycontacts) {
        this.isMycontacts = isMycontacts;
    }

    /**
     * Kept as a String rather than a boolean, and it is the last value in the parcel.
     */
    @Column(column = "_isMycontacts")
    private String isMycontacts;//是否是我的联系人

    public User() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding a field needs matching
     * changes in both places, or later values shift into the wrong fields.
     */
    protected User(Parcel in) {
        username = in.readString();
        sex = in.readString();
        nick = in.readString();
        telphone = in.readString();
        email = in.readString();
        state = in.readInt();

        photoUrl = in.readString();
        attribution = in.readString();
        registerTime = in.readString();
        joining = in.readInt();
        id = in.readString();
        sortkey = in.readString();
        avatar = in.readString();
        used = in.readInt();
        unreadMsgCount = in.readInt();
        contcName = in.readString();
        header = in.readString();
        isMycontacts = in.readString();
    }

    /*
        Parcelable:
    */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, so the read order is defined there.
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            // Returns an array of nulls for the platform to fill.
            return new User[size];
        }
    };


    // 性别
    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    // 用户名
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    // 昵称，为空时返回用户名
    public String getNick() {
        // Falls back when nick is null or empty. The raw field is still what gets stored and
        // parcelled, so an empty nick stays empty there.
        return TextUtils.isEmpty(nick) ? getUsername() : nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    // 电话
    public String getTelphone() {
        return telphone;
    }

    public void setTelphone(String telphone) {
        this.telphone = telphone;
    }

    // 邮箱
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    // 状态
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    // 头像URL
    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    // 归属地
    public String getAttribution() {
        return attribution;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    // 注册时间
    public String getRegisterTime() {
        return registerTime;
    }

    public void setRegisterTime(String registerTime) {
        this.registerTime = registerTime;
    }

    public void setJoining(int joining) {
        this.joining = joining;
    }

    public int getJoining() {
        return joining;
    }

    /**
     * state, joining and used start at -1, so 0 only appears after a setter, a parcel or a stored
     * row sets it.
     */
    @Column(column = "_state")
    private
    int state = -1;
    /**
     * joining is the value that Me.addAllFriendsAndClearOld carries across friend list refreshes.
     */
    @Column(column = "_joining")
    private
    int joining = -1;
    // 标志该用户的记录是否被使用
    @Column(column = "_used")
    private int used = -1;

    @Column(column = "_username")
    private String username;

    @Column(column = "_sex")
    private String sex;

    @Column(column = "_nick")
    private String nick;

    @Column(column = "_telphone")
    private String telphone;

    @Column(column = "_email")
    private String email;

    @Column(column = "_photoUrl")
    private String photoUrl;

    @Column(column = "_attribution")
    private String attribution;

    @Column(column = "_registerTime")
    private String registerTime;

    private String id;
    /**
     * sortkey, avatar, unreadMsgCount, contcName and header have columns but no use in this class
     * beyond accessors and parcelling.
     */
    @Column(column = "_sortkey")
    private String sortkey;
    @Column(column = "_avatar")
    private String avatar;
    @Column(column = "_unreadMsgCount")
    private int unreadMsgCount;
    @Column(column = "_contcName")
    private String contcName;
    @Column(column = "_header")
    private String header;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSortkey() {
        return sortkey;
    }

    public void setSortkey(String sortkey) {
        this.sortkey = sortkey;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getUsed() {
        return used;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public void setUnreadMsgCount(int unreadMsgCount) {
        this.unreadMsgCount = unreadMsgCount;
    }

    public String getContcName() {
        return contcName;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setContcName(String contcName) {
        this.contcName = contcName;
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * id and username must both match via TextUtils.equals, which treats two nulls as equal; e.g.
     * id "7" with usernames "a" and "b" is unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null) {
            if (this == o) {
                return true;
            } else if (o instanceof User) {
                User user = (User) o;
                if (TextUtils.equals(user.id, id) && TextUtils.equals(user.username, username)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses id alone, which stays consistent with equals since equal users share an id. Every user
     * with a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Writes 14 strings and 4 ints and ignores flags. nick goes out raw rather than through
     * getNick.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(sex);
        dest.writeString(nick);
        dest.writeString(telphone);
        dest.writeString(email);
        dest.writeInt(state);


        dest.writeString(photoUrl);
        dest.writeString(attribution);
        dest.writeString(registerTime);
        dest.writeInt(joining);
        dest.writeString(id);
        dest.writeString(sortkey);
        dest.writeString(avatar);
        dest.writeInt(used);
        dest.writeInt(unreadMsgCount);
        dest.writeString(contcName);
        dest.writeString(header);
        dest.writeString(isMycontacts);
    }
}
