/*
 * Holds app-wide state behind a static instance and starts the chat client, the socket connection,
 * an IP request and location updates when the process starts. Screens register in a list so exit
 * can finish them all. A friends reload clears isLoadDataFinish, fetches the friends on the main
 * thread, updates Me and the stored and in-memory chat contacts, then sets the flag and notifies
 * the main screen. Location fixes store the coordinates at once, and the city is looked up on a
 * separate thread.
 */
package com.torvator.offlinegambling;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.torvator.offlinegambling.activity.MyMainActivity;
import com.torvator.offlinegambling.hxClient.HXClientInit;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.TableBean;
import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.net.SocketManager;
import com.torvator.offlinegambling.util.GetContactsAndSave;
import com.torvator.offlinegambling.util.L;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the open screens, the chat data loading state, the invite link values,
 * the table the user is in and the user's location.
 */
public class App extends Application implements LocationListener {

    /**
     * Set in onCreate and null before it, so getInstance and getApplicationDirectory only work
     * after the application has been created.
     */
    private static App sInstance;

    /** true once the chat contacts are loaded into RAM; the friends screens wait for it. */
    public volatile boolean isLoadDataFinish = false;
    public boolean isAddFriendshare = false;

    /**
     * Filled by addActivity and emptied by removeActivity; exit reads it to close every registered
     * screen.
     */
    private final List<Activity> mActivities = new ArrayList<Activity>();
    /**
     * The invite values are read and then set back to null by MyMainActivity.openInvitedTable, so
     * one invite opens the waiting room once.
     */
    private String mInviteUserName;
    private String mInviteTableId;
    private TableBean mCurrentTable;
    /**
     * Volatile because the geocoder thread in onLocationChanged writes it while other threads read
     * it.
     */
    private volatile String mCity;
    /**
     * The coordinates are 0.0 until the first fix reaches onLocationChanged.
     */
    private double mLongitude;
    private double mLatitude;

    public static App getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is stored before the start-up calls below, so anything they reach through
        // getInstance finds it set.
        sInstance = this;
        new HXClientInit(this).init();
        SocketManager.getInstance().connect();
        NetClient.getInstance().requestIp();
        startLocation();
    }

    public void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    public void removeActivity(Activity activity) {
        mActivities.remove(activity);
    }

    /** Finishes every open screen; the caller starts the next one. */
    public void exit() {
        // The loop runs over a copy, so a screen that calls removeActivity while finishing cannot
        // cause a ConcurrentModificationException.
        for (Activity activity : new ArrayList<Activity>(mActivities)) {
            activity.finish();
        }
    }

    /** Loads the local groups, conversations and contacts of the chat account. */
    public void loadHxData() {
        EMGroupManager.getInstance().loadAllGroups();
        EMChatManager.getInstance().loadAllConversations();
        HXClientInit hxClientInit = new HXClientInit(this);
        hxClientInit.setUserContactList(hxClientInit.getUserContactList());
        // The flag is raised only after the contacts are set in memory, so any screen waiting on
        // it finds the list loaded.
        isLoadDataFinish = true;
    }

    /**
     * Fetches the friends from the server and saves them, with the phone's other contacts, as the
     * chat contacts. Its callers update Me, whose friends these are, right after the call on the
     * main thread, so the fetch starts there afterwards.
     */
    public void saveMsgAndGroupChat() {
        // The flag is cleared before the fetch, so the friends screens wait until loadFinished
        // sets it again.
        isLoadDataFinish = false;
        // Posting to the main looper queues the fetch behind the caller's current main-thread
        // work, so its update of Me comes first.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listFriends();
            }
        });
    }

    private void listFriends() {
        NetClient.getInstance().listFriends(new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // A null parse result, a failed response or a missing record all skip the contact
                // update, but loadFinished still runs.
                Response<List<User>> response = new Gson().fromJson(responseInfo.result,
                        new TypeToken<Response<List<User>>>() {}.getType());
                if (response != null && response.isSuccess() && response.getRecord() != null) {
                    Me.getInstance().addAllFriendsAndClearOld(response.getRecord());
                    // The server friends are merged with the phone contacts, and that one merged
                    // list is both stored and set as the in-memory contacts.
                    List<User> contacts = new GetContactsAndSave(App.this).withPhoneContacts(response.getRecord());
                    HXClientInit hxClientInit = new HXClientInit(App.this);
                    hxClientInit.saveUserContactsList(contacts);
                    hxClientInit.setUserContactList(contacts);
                }
                loadFinished();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                L.e("加载好友失败:" + msg);
                // On failure the old contacts stay, and the load still ends so waiting screens
                // stop waiting.
                loadFinished();
            }
        });
    }

    private void loadFinished() {
        isLoadDataFinish = true;
        // When no main screen is alive, no one is notified; the flag alone reports the end of the
        // load.
        if (MyMainActivity.sInstance != null) {
            MyMainActivity.sInstance.notifyFriendsChange();
        }
    }

    public String getInviteUserName() {
        return mInviteUserName;
    }

    public void setInviteUserName(String inviteUserName) {
        mInviteUserName = inviteUserName;
    }

    public String getInviteTableId() {
        return mInviteTableId;
    }

    public void setInviteTableId(String inviteTableId) {
        mInviteTableId = inviteTableId;
    }

    public TableBean getCurrentTable() {
        return mCurrentTable;
    }

    public void setCurrentTable(TableBean table) {
        mCurrentTable = table;
    }

    /** The folder downloads (app updates, games) are written to. */
    public static String getApplicationDirectory() {
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files folder is used instead.
        File dir = sInstance.getExternalFilesDir(null);
        if (dir == null) {
            dir = sInstance.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /** The user's city, null while unknown. */
    public String getCity() {
        return mCity;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    private void startLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // getProviders(true) returns only enabled providers. Each one feeds its last fix right
            // away and is then asked for updates at most every 60000 ms or 100 m.
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null) {
                    // Feeding the cached fix gives coordinates and a city lookup before the first
                    // live update arrives.
                    onLocationChanged(last);
                }
                manager.requestLocationUpdates(provider, 60000, 100, this);
            }
        } catch (SecurityException e) {
            L.e("定位权限被拒绝:" + e);
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        mLongitude = location.getLongitude();
        mLatitude = location.getLatitude();
        // The geocoder lookup can block, so it runs off the calling thread. Each fix starts a new
        // thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    List<Address> addresses = new Geocoder(App.this).getFromLocation(
                            location.getLatitude(), location.getLongitude(), 1);
                    // When no address is found, mCity keeps its previous value, which may still be
                    // null.
                    if (addresses != null && !addresses.isEmpty()) {
                        mCity = addresses.get(0).getLocality();
                    }
                } catch (Exception e) {
                    L.e("获取城市失败:" + e);
                }
            }
        }.start();
    }

    /**
     * Only onLocationChanged is used; the provider state callbacks do nothing.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
