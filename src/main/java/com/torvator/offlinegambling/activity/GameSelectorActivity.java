/*
 * Shows the games offered by the server in two sections, installed and not installed, and starts a
 * table from an installed game. onCreate requests the list, and onSuccess parses it and passes it
 * to handleGames. handleGames rebuilds mData, the row maps the adapter reads, and uses
 * getInstalledGames to match package names against the applications on the device. onResume
 * rebuilds from the last list, so a game installed in the meantime moves to the installed section.
 * Download progress comes from the bound DownloadService through onDownload, which finds the row
 * by a position tag.
 */
package com.torvator.offlinegambling.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.adapter.GameSelectorAdapter;
import com.torvator.offlinegambling.model.DownloadModel;
import com.torvator.offlinegambling.model.bean.GameBean;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.RequestWrapper;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.service.DownloadService;
import com.torvator.offlinegambling.util.DatabaseHelper;
import com.torvator.offlinegambling.util.DownloadServiceConnection;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.Objects;
import com.torvator.offlinegambling.util.Tag;
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.widget.HeaderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameSelectorActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, RequestWrapper.RequestListener, DownloadService.DownloadListener {

    private HeaderView headerView;
    private GameSelectorAdapter mAdapter;
    private ListView lv_list;
    /**
     * Header rows hold "Type" 1 and "Category". Game rows hold "Type" 0 plus Name, Icon, Num,
     * Installed, Download, the GameBean under "Data", and the DownloadModel the adapter shows.
     */
    private List<Map<String, Object>> mData;
    /**
     * Last list passed to handleGames, kept so onResume can rebuild the rows; it stays null until
     * a response arrives.
     */
    private List<GameBean> mSourceData;
    /**
     * The intent action picks the mode: invite from a friend's page, install one package, or the
     * default table setup.
     */
    private String mAction;
    private String mPackage;
    private String username_from_friends;
    public static final String ACTION_CREAT_TAB = "creat_tab";
    public static final String ACTION_INSTALL = "Install Application";
    /**
     * Set once the install-mode download has started, so rebuilds on later onResume calls do not
     * start it again.
     */
    private boolean mIsExecute = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_selector);
        lv_list = (ListView) find(R.id.lv_list);
        headerView = (HeaderView) find(R.id.hv_header);
        headerView.setOnHeaderClickListener(this);
        mData = new ArrayList<Map<String, Object>>();
        mAdapter = new GameSelectorAdapter(this, mData);
        lv_list.setAdapter(mAdapter);
        lv_list.setOnItemClickListener(this);
        showProcessDialog("加载中,请稍候...");
        NetClient.getInstance().listGame(new RequestWrapper(this));
        mAction = getIntent().getAction();
        if (FriendToUserDetailActivity.FROM_FRIENDS.equals(mAction)) {
            username_from_friends = getIntent().getStringExtra("username");
        }
        if (ACTION_INSTALL.equals(mAction)) {
            mPackage = getIntent().getStringExtra(WaitStartActivity.KEY_GAME_PACKAGE);
        }
        // The shared connection registers this activity for download callbacks; onDestroy removes
        // the listener and unbinds the same connection object.
        bindService(new Intent(this, DownloadService.class), DownloadServiceConnection.getInstance().addListener(this), BIND_AUTO_CREATE);

    }

    @Override
    public void onDownload(final DownloadModel model, Object tag) {
        Tag t = (Tag) tag;
        // The tag holds the row position in mData, counting header rows. The size check skips
        // updates for a position the current list no longer has, and the id check those for a
        // row that now holds another game.
        if (mData.size() > t.arg1) {
            Map<String, Object> map = mData.get(t.arg1);
            if (map != null && map.get("DownloadModel") != null
                    && Objects.equals(((DownloadModel) map.get("DownloadModel")).getId(), model.getId())) {
                DownloadModel m = (DownloadModel) map.get("DownloadModel");
                // Progress is copied into the model the row already holds rather than replacing
                // it, so the adapter's reference stays valid. notifyDataSetChanged must run on the
                // UI thread, hence runOnUiThread.
                m.synchronize(model);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });

            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        handleGames(mSourceData);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(DownloadServiceConnection.getInstance().removeListener(this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map<String, Object> map = mData.get(position);
        // Header rows do nothing when tapped, and in install mode game rows do nothing either.
        if (Objects.equals(map.get("Type"), 1)) {

        } else {
            if (ACTION_INSTALL.equals(mAction)) {

            } else {
                Boolean installed = (Boolean) map.get("Installed");
                if (installed != null && installed) {
                    GameBean game = (GameBean) map.get("Data");
                    // When started from a friend's page, the table is created at once with that
                    // one friend as the invitee and QQ and WeChat invites turned off. Otherwise
                    // contacts are chosen next. Both paths finish this screen.
                    if (FriendToUserDetailActivity.FROM_FRIENDS.equals(mAction)) {
                        Intent intent = new Intent(this, WaitStartActivity.class);
                        intent.setAction(WaitStartActivity.ACTION_CREATE_WITH_INVITE);
                        intent.putExtra(WaitStartActivity.KEY_PLAYER_MAX, game.getPlayerMax());
                        intent.putExtra(WaitStartActivity.KEY_PLAYER_MIN, game.getPlayerMin());
                        intent.putExtra(WaitStartActivity.KEY_GAME_PACKAGE, game.getPackageName());
                        intent.putExtra(WaitStartActivity.KEY_INVITE_QQ, false);
                        intent.putExtra(WaitStartActivity.KEY_INVITE_WECHAT, false);
                        ArrayList<String> users = new ArrayList<String>();
                        users.add(username_from_friends);
                        intent.putStringArrayListExtra(WaitStartActivity.KEY_INVITE_USERS, users);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(this, GameInviteContactsActivity.class);
                        intent.setAction(ACTION_CREAT_TAB);
                        intent.putExtra(WaitStartActivity.KEY_PLAYER_MAX, game.getPlayerMax());
                        intent.putExtra(WaitStartActivity.KEY_PLAYER_MIN, game.getPlayerMin());
                        intent.putExtra(WaitStartActivity.KEY_GAME_PACKAGE, game.getPackageName());
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // Tapping a game that is not installed only shows this message; downloading is
                    // handled by the row's DownloadModel.
                    Utils.toast("必须先安装游戏才能开设牌局");
                }
            }
        }

    }

    private void handleGames(List<GameBean> source) {
        mData.clear();
        mSourceData = source;
        // index is always the position the next row will take in mData, and it becomes the
        // download tag's arg1. Example: with 2 installed games, the header is row 0, the games are
        // rows 1-2, the second header is row 3, and the first uninstalled game is row 4 with index
        // 4.
        int index = 0;
        if (source != null) {
            List<GameBean> notInstalled = new ArrayList<GameBean>();
            List<GameBean> installed = getInstalledGames(source, notInstalled);
            if (installed.size() > 0) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("Category", "我的游戏");
                map.put("Type", 1);
                mData.add(map);
                index++;
                for (GameBean g : installed) {
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    item.put("Type", 0);
                    item.put("Name", g.getGame());
                    item.put("Icon", g.getIcon());
                    item.put("Num", "玩家人数:2-5人");
                    item.put("Installed", true);
                    item.put("Download", g.getAddress());
                    item.put("Data", g);
                    mData.add(item);
                    // The model is looked up by the game id as a string, so stored progress for
                    // the game is reused; a fresh model with that id is made only when none is
                    // stored.
                    DownloadModel model = DatabaseHelper.findById(DownloadModel.class, String.valueOf(g.getGameId()));
                    if (model == null) {
                        model = new DownloadModel();
                        model.setId(String.valueOf(g.getGameId()));
                    }
                    model.setIcon(g.getIcon());
                    model.setUrl(g.getAddress());
                    // Installed rows always get state 6, whatever was stored; uninstalled rows
                    // keep the state loaded from the database.
                    model.setState(6);
                    item.put("DownloadModel", model);
                    index++;
                    // In install mode, if the requested package is already installed, the screen
                    // finishes; the rest of the rebuild still runs.
                    if (ACTION_INSTALL.equals(mAction)
                            && Objects.equals(mPackage, g.getPackageName())) {
                        L.e("已经安装过了,返回");
                        finish();
                    }
                }
            }
            if (notInstalled.size() > 0) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("Category", "下载更多");
                map.put("Type", 1);
                mData.add(map);
                index++;
                for (GameBean g : notInstalled) {
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    item.put("Type", 0);
                    item.put("Name", g.getGame());
                    item.put("Icon", g.getIcon());
                    item.put("Num", "玩家人数:2-5人");
                    item.put("Installed", false);
                    item.put("Download", g.getAddress());
                    item.put("Data", g);
                    mData.add(item);
                    DownloadModel model = DatabaseHelper.findById(DownloadModel.class, String.valueOf(g.getGameId()));
                    if (model == null) {
                        model = new DownloadModel();
                        model.setId(String.valueOf(g.getGameId()));
                    }
                    model.setIcon(g.getIcon());
                    model.setUrl(g.getAddress());
                    item.put("DownloadModel", model);

                    // Only the row whose package matches the requested one is downloaded, tagged
                    // with its row position so onDownload can update it.
                    if (!mIsExecute && ACTION_INSTALL.equals(mAction)
                            && Objects.equals(mPackage, g.getPackageName())) {
                        DownloadService.download(this, model, Tag.create(0, index));
                        mIsExecute = true;
                    }
                    index++;

                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    private void handleMessage(Message msg) {

    }

    /**
     * Splits source by scanning the device's installed applications for each game's package name.
     * Matched games are returned in source order, and the rest are appended to notInstalledGames.
     */
    List<GameBean> getInstalledGames(List<GameBean> source, List<GameBean> notInstalledGames) {
        List<GameBean> installed = new ArrayList<GameBean>();
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (GameBean g : source) {
            boolean isInstalled = false;
            String log = "";
            for (ApplicationInfo packageInfo : packages) {
                String pkg = packageInfo.packageName;
                // A game already in installed, by equals, cannot match again, so a repeated entry
                // in source ends up in notInstalledGames.
                if (Objects.equals(pkg, g.getPackageName()) && !installed.contains(g)) {
                    isInstalled = true;
                    installed.add(g);
                    // When the package has a launcher intent, its component's class name is stored
                    // on the game as the activity to launch; otherwise the launch activity is left
                    // unchanged.
                    Intent intent = pm.getLaunchIntentForPackage(packageInfo.packageName);
                    if (intent != null) {
                        ComponentName componentName = intent.getComponent();
                        if (componentName != null) {
                            String activity = componentName.getClassName();
                            g.setLaunchActivity(activity);
                        }
                    }
                    break;
                } else {
                    // Collects the package names checked before a match, or all of them when there
                    // is none; the list is logged once per game.
                    log += pkg + "\n";
                }
            }
            L.e("所有应用:" + log);
            if (!isInstalled) {
                notInstalledGames.add(g);
            }
        }
        return installed;
    }

    @Override
    public void onClick(View v) {
        // Only the header's left view is handled, and it acts as back.
        switch (v.getId()) {
            case R.id.tv_header_left:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(RequestWrapper wrapper, ResponseInfo<String> responseInfo) {
        hideProcessDialog();
        L.e("json:" + responseInfo.result);
        Response<List<GameBean>> response;
        try {
            // Gson returns null for an empty body, which the null check below leaves with no
            // message.
            response = new Gson().fromJson(responseInfo.result,
                    new TypeToken<Response<List<GameBean>>>() {
                    }.getType());
        } catch (JsonSyntaxException e) {
            // A body that is not JSON is reported as a failed load.
            Utils.toast("加载失败");
            return;
        }
        if (response != null) {
            if (response.isSuccess()) {
                handleGames(response.getRecord());
            } else {
                // On a server-side failure, the result code itself is shown.
                Utils.toast(response.getResultCode());
            }
        }
    }

    @Override
    public void onFailure(RequestWrapper wrapper, HttpException error, String msg) {
        hideProcessDialog();
        Utils.toast("加载失败" + msg);
    }
}
