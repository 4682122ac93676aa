/*
 * Holds the signed-in user as a process-wide singleton that adds a password, table state, IP
 * address and friend list to User. getInstance loads it from the JSON stored under "UserJson".
 * save writes it back. logout drops only the in-memory copy, so the next getInstance reloads it.
 */
package com.torvator.offlinegambling.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.Objects;
import com.torvator.offlinegambling.util.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 自己
 *
 */
public class Me extends User {
    /**
     * Together with the username, this decides isLogin; setPassword persists the change
     * immediately.
     */
    private String mPassword;
    private boolean mHasJoinedTable = false;
    private String mIpAddress;
    private
    List<User> mFriends = new ArrayList<>();

    public String getIpAddress() {
        return mIpAddress;
    }

    public void setIpAddress(String mIpAddress) {
        this.mIpAddress = mIpAddress;
    }

    public List<User> getFriends() {
        return mFriends;
    }

    /**
     * Scans the list in order and returns the first friend whose username matches. Returns null
     * when none matches or the list is null.
     */
    public User getFriendByName(String userName) {
        if (mFriends != null) {
            for (User user : mFriends) {
                if (Objects.equals(user.getUsername(), userName)) {
                    return user;
                }
            }
        }
        return null;
    }

    public void setFriends(List<User> friends) {
        this.mFriends = friends;
    }

    private static Me sInstance;

    public static Me getInstance() {
        if (sInstance == null) {
            // Falls back to a blank Me when nothing is stored; the blank copy is not persisted
            // until save runs.
            sInstance = read();
            if (sInstance == null) {
                sInstance = new Me();
            }
        }
        return sInstance;
    }


    public boolean hasJoinedTable() {
        return mHasJoinedTable;
    }

    public void setHasJoinedTable(boolean b) {
        this.mHasJoinedTable = b;
    }

    /**
     * 是否已登录
     */
    public boolean isLogin() {
        return !TextUtils.isEmpty(mPassword) && !TextUtils.isEmpty(getUsername());
    }

    public void save() {

        // Gson writes every non-static field, including the password, the friend list and the
        // inherited User fields.
        String json = new Gson().toJson(this);
        boolean save = SharedPreferencesHelper.get("User").edit().putString("UserJson", json).commit();
        L.e("保存成功:" + save);

    }


    private static Me read() {
        SharedPreferences pref = App.getInstance().getSharedPreferences("User",
                Context.MODE_PRIVATE);
        String json = pref.getString("UserJson", null);
        return json != null ? new Gson().fromJson(json, Me.class) : null;
    }

    /**
     * Wipes the stored JSON but leaves sInstance as it is.
     */
    public void clear() {
        SharedPreferences pref = App.getInstance().getSharedPreferences("User",
                Context.MODE_PRIVATE);
        pref.edit().clear().commit();
    }


    // 更新某些字段
    public void update(User response) {
        // The password, table state, IP address and friends are left untouched, and nothing is
        // saved here.
        setUsername(response.getUsername());

        // getNick returns the username when the response nick is empty; e.g. nick "" with username
        // "bob" stores "bob".
        setNick(response.getNick());
        setSex(response.getSex());
        setTelphone(response.getTelphone());
        setEmail(response.getEmail());
        setState(response.getState());


        setPhotoUrl(response.getPhotoUrl());
        setAttribution(response.getAttribution());
        setRegisterTime(response.getRegisterTime());
    }


    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
        save();
    }

    public static void logout() {
        sInstance = null;

    }

    /**
     * Copies each old friend's joining value onto the new entry with the same username, e.g. old A
     * joining 1 and new A joining -1 gives new A 1. It then refills the existing list object in
     * place, without saving.
     */
    public void addAllFriendsAndClearOld(List<User> friends) {
        // 保留joining状态，删除所有好友，更新新好友列表
        for (User of : mFriends) {
            for (User nf : friends) {
                if (Objects.equals(of.getUsername(), nf.getUsername())) {
                    nf.setJoining(of.getJoining());
                }
            }
        }
        mFriends.clear();
        mFriends.addAll(friends);
    }
}
