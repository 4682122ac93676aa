/*
 * Shows the user's contacts in a pull-to-refresh list with two tabs: users whose used flag is 1,
 * and all contacts. Tapping a row either opens that contact's detail screen or, when the screen is
 * started with the join-table action, sends a table invite. getData waits on a worker thread for
 * the app's contact load, then filters and sorts the in-memory users. It posts both lists to
 * handler, which swaps them in and calls refresh to redraw the current tab. showStalled and
 * showAll put the first page in the adapter, and the scroll listener appends later pages through
 * loadMoreStalled and loadMoreAll, with stalled_temp and all_temp counting what has been shown.
 * Invites go over SocketManager, except for all-tab users with used flag 0, who get an SMS through
 * NetClient whose reply lands in onSuccess or onFailure.
 */
package com.torvator.offlinegambling.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.adapter.FriendsAdapter;
import com.torvator.offlinegambling.hxClient.Constant;
import com.torvator.offlinegambling.hxClient.HXClientInit;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.RequestWrapper;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.net.SocketManager;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.util.ViewHelper;
import com.torvator.offlinegambling.widget.AsyncRoundedImageView;
import com.torvator.offlinegambling.widget.HeaderView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        AdapterView.OnItemClickListener, SocketManager.MessageListener, RequestWrapper.RequestListener,
        AbsListView.OnScrollListener {

    /**
     * Public static handle to the live screen, set in onCreate and set back to null in onDestroy.
     */
    public static FriendsActivity instance;
    private PullToRefreshListView contactsListview;
    private FriendsAdapter myAdapter;
    private RadioGroup radioGroup;
    /**
     * True while the all tab is shown; passed to the adapter with each list, and read by
     * onScrollStateChanged to pick which list to page.
     */
    public boolean isAlldata = false;
    private HeaderView headerview;
    /**
     * Pages of userFiltedData shown so far when that list is longer than PAGESIZE; the adapter
     * holds this list and loadMoreAll appends to it.
     */
    private List<User> show_allData;
    /**
     * Full sorted list of users with used flag 1, replaced by handler on each load.
     */
    private List<User> userStalledData;
    /**
     * Full sorted list of contacts other than the group, new-friends and own entries; row
     * positions of the all tab index straight into it.
     */
    private List<User> userFiltedData;
    private List<User> show_stallData;
    /**
     * Set from the TableId extra only when started with ACTION_INVITE_FRIEND_JOIN_TABLE; otherwise
     * it stays null.
     */
    private String mTableId;
    private Intent tabDtailIntent;
    private String tabDtailAction;
    /**
     * Intent action that turns the screen into an invite picker: tapping a contact sends an invite
     * and finishes instead of opening the detail screen.
     */
    public static final String ACTION_INVITE_FRIEND_JOIN_TABLE = "com.torvator.offlinegambing.table.join";
    /**
     * Number of userStalledData entries already handed to the adapter; the next page starts at
     * this index.
     */
    private int stalled_temp;
    /**
     * Same cursor as stalled_temp, for userFiltedData.
     */
    private int all_temp;
    /**
     * Items per page, the first page of showStalled and showAll included.
     */
    private static final int PAGESIZE = 30;
    private AsyncRoundedImageView ari_avatar;
    private String mGameName;
    /**
     * Sent as the Type extra with RESULT_OK: TYPE_INVITE_USER after a socket invite,
     * TYPE_INVITE_PHONE after a successful SMS invite.
     */
    public static final int TYPE_INVITE_USER = 0;//邀请用户
    public static final int TYPE_INVITE_PHONE = 1;//邀请手机号

    /**
     * Set on the SMS request wrapper so onSuccess and onFailure can recognise its reply.
     */
    public static final int TAG_SEND_INVITE_MESSAGE = 1;
    public static final String TAG = "FriendsActivity";

    /**
     * Chooses which tab refresh redraws and which list jumptoUserInfoOrChat indexes; it starts
     * true, so the first load shows the stalled tab.
     */
    private boolean is_show_stalled = true;

    /**
     * findview must run before setListener and initData, because both use the views it looks up;
     * initData then starts the first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);
        instance = this;
        findview();
        setListener();
        initData();

    }

    /**
     * Built during construction on the main thread, so handleMessage runs there and may touch the
     * list; getData's worker thread sends what 1 with both lists in the bundle.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            // Replaces both full lists with the fresh ones, stops the refresh spinner and redraws
            // the current tab from its first page.
            if (msg.what == 1) {
                userStalledData.clear();
                userFiltedData.clear();
                contactsListview.onRefreshComplete();
                userStalledData = msg.getData().getParcelableArrayList("stalledData");
                userFiltedData = msg.getData().getParcelableArrayList("allUserData");

                refresh();
            } else if (msg.what == 2) {
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume but removed only in onDestroy, so line-state messages keep
        // arriving while the screen is paused.
        SocketManager.getInstance().addMessageListener(this);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        SocketManager.getInstance().removeMessageListener(this);
        instance = null;
    }

    /**
     * Creates the four lists before anything reads them, reads the invite extras, gives the list
     * an empty adapter and starts getData.
     */
    private void initData() {
        show_allData = new ArrayList<>();
        show_stallData = new ArrayList<>();
        userStalledData = new ArrayList<>();
        userFiltedData = new ArrayList<>();

        tabDtailIntent = getIntent();
        tabDtailAction = tabDtailIntent.getAction();

        // In invite mode the header buttons and avatar are hidden; the table id and game name are
        // kept for the invite sent from jumptoUserInfoOrChat.
        if (tabDtailAction != null && ACTION_INVITE_FRIEND_JOIN_TABLE.equals(tabDtailAction)) {
            mTableId = getIntent().getStringExtra("TableId");
            mGameName = getIntent().getStringExtra("GameName");
            headerview.setLeftVisible(false);
            headerview.setRightVisible(false);
            ari_avatar.setVisibility(View.INVISIBLE);
        }
        ViewHelper.getBitmapUtils(R.drawable.default_avatar).display(ari_avatar, Me.getInstance().getPhotoUrl());
        myAdapter = new FriendsAdapter(this);
        // Starts the adapter with an empty list, so the view has an adapter before the background
        // load finishes.
        myAdapter.setUserData(new ArrayList<User>(), isAlldata);
        contactsListview.setAdapter(myAdapter);
        getData();
    }

    private void findview() {
        contactsListview = (PullToRefreshListView) find(R.id.friends_list);
        contactsListview.setVisibility(View.VISIBLE);
        radioGroup = (RadioGroup) find(R.id.radio_group);
        headerview = (HeaderView) find(R.id.headerview);
        ari_avatar = (AsyncRoundedImageView) find(R.id.ari_avatar);

    }

    private void setListener() {
        radioGroup.setOnCheckedChangeListener(this);
        contactsListview.setOnItemClickListener(this);
        // Shows the spinner from the start; it stops only when handler calls onRefreshComplete.
        contactsListview.setRefreshing(true);
        contactsListview.setOnScrollListener(this);
        headerview.setOnHeaderClickListener(this);

        ari_avatar.setOnClickListener(this);

        // Pulling down reloads from memory through getData; handler stops the spinner.
        contactsListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                L.e("范德萨克劳福德收金卡了了");
                getData();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The avatar opens the user's own center; the header's right view opens AddFriendsActivity
        // with request code 1.
        switch(v.getId()) {
            case R.id.ari_avatar:
                startActivity(new Intent(this, MyCenterActivity.class));
                break;
            case R.id.tv_header_right:
                startActivityForResult(new Intent(this, AddFriendsActivity.class), 1);
                break;
            default:
                break;
        }
    }

    /**
     * Switching tabs rebuilds the first page of the chosen list, dropping pages loaded earlier.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.is_stalled:
                showStalled();
                break;
            case R.id.all:
                showAll();
                break;
            default:
                break;
        }

    }

    /**
     * Shows at most PAGESIZE entries. With 75 stalled users it copies entries 0 to 29 into
     * show_stallData and sets stalled_temp to 30. With 20 it hands userStalledData itself to the
     * adapter and sets stalled_temp to 20, so loadMoreStalled finds nothing more.
     */
    private void showStalled() {
        isAlldata = false;
        is_show_stalled = true;
        if (userStalledData.size() > PAGESIZE) {
            show_stallData.clear();
            for (int i = 0; i < PAGESIZE; i++) {
                show_stallData.add(userStalledData.get(i));
            }
            stalled_temp = PAGESIZE;
            myAdapter.setUserData(show_stallData, isAlldata);
        } else {
            myAdapter.setUserData(userStalledData, isAlldata);
            stalled_temp = userStalledData.size();
        }
        myAdapter.notifyDataSetChanged();
    }

    /**
     * Same paging as showStalled, over userFiltedData, except that nothing changes when that list
     * is null or empty.
     */
    private void showAll() {
        isAlldata = true;
        is_show_stalled = false;
        if (userFiltedData != null && userFiltedData.size() > 0) {
            if (userFiltedData.size() > PAGESIZE) {
                show_allData.clear();
                for (int i = 0; i < PAGESIZE; i++) {
                    show_allData.add(userFiltedData.get(i));
                }
                all_temp = PAGESIZE;
                myAdapter.setUserData(show_allData, isAlldata);
            } else {
                myAdapter.setUserData(userFiltedData, isAlldata);
                all_temp = userFiltedData.size();
            }

            myAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The pull-to-refresh list has one header row at position 0.
        jumptoUserInfoOrChat(position - 1);
    }

    /**
     * position indexes the full list of the current tab; each shown page is a prefix of that list,
     * so the row and the list entry match.
     */
    private void jumptoUserInfoOrChat(int position) {
        Intent intent = new Intent(FriendsActivity.this, FriendToUserDetailActivity.class);
        boolean isInvite = ACTION_INVITE_FRIEND_JOIN_TABLE.equals(tabDtailAction);

        if (!is_show_stalled) {
            User user = userFiltedData.get(position);

            // All-tab contacts with used flag 0 are invited by SMS and the rest over the socket;
            // outside invite mode both open the detail screen, with isStalled telling it which
            // case applies.
            if (user.getUsed() == 0) {

                if (isInvite) {
                    // The SMS carries the user's nick and a join link built from mTableId; the
                    // screen stays open until onSuccess or onFailure handles the reply.
                    String text = "[线下牌桌]玩家 " + Me.getInstance().getNick() + " 邀请您加入游戏!点击链接下载应用并打开加入:" + Utils.createInviteJoinTableUrl(mTableId);
                    NetClient.getInstance().sendSmsMessage(user.getUsername(), text, new RequestWrapper(this).setTag(TAG_SEND_INVITE_MESSAGE));
                } else {
                    String to_username = user.getUsername();
                    intent.putExtra("username", to_username);
                    intent.putExtra("isStalled", false);
                    startActivity(intent);
                }

            } else {

                if (isInvite) {
                    // Socket invites finish at once with TYPE_INVITE_USER, without waiting for any
                    // reply.
                    SocketManager.getInstance().inviteFriendJoinTable(user.getUsername(), mTableId, mGameName);
                    Intent it = new Intent();
                    it.putExtra("Type", TYPE_INVITE_USER);
                    setResult(RESULT_OK, it);
                    finish();
                } else {

                    String to_username = user.getUsername();
                    intent.putExtra("username", to_username);
                    intent.putExtra("isStalled", true);
                    startActivity(intent);
                }
            }
        } else {
            // Every stalled-tab entry has used flag 1, so this branch takes only the socket invite
            // or the isStalled=true detail path.
            if (isInvite) {
                SocketManager.getInstance().inviteFriendJoinTable(userStalledData.get(position).getUsername(), mTableId, mGameName);
                Intent it = new Intent();
                it.putExtra("Type", TYPE_INVITE_USER);
                setResult(RESULT_OK, it);
                finish();
            } else {
                String to_username = userStalledData.get(position).getUsername();
                intent.putExtra("username", to_username);
                intent.putExtra("isStalled", true);
                startActivity(intent);
            }
        }
    }

    /**
     * Posts to the UI thread, so it can be called from any thread; is_show_stalled decides which
     * list is redrawn.
     */
    public void refresh() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (is_show_stalled) {
                    showStalled();
                } else {
                    showAll();
                }
            }
        });
    }

    private long mExitTime = 0;

    @Override
    public void onBackPressed() {
        // With no intent action, back must be pressed twice within 2000 ms: a first press, or one
        // after a longer gap, only records the time and shows a toast. When an action is set, back
        // closes the screen at once.
        if (tabDtailAction == null) {
            if (System.currentTimeMillis() - mExitTime > 2 * 1000) {
                mExitTime = System.currentTimeMillis();
                Utils.toast("再按一次返回键退出");
            }
            else
                super.onBackPressed();
        }
        else
            super.onBackPressed();
    }

    @Override
    public void onMessage(String msgName, String message) {
        SocketManager.getInstance();
        // Handles only player line-state events. State 1 stores flag 0 and state 0 stores flag 4
        // for that username through HXClientInit; any other state is ignored, and malformed JSON
        // is only printed.
        if (msgName.equals(SocketManager.EVENT_PLAYER_LINESTATE)) {

            L.i("friendOnline===>" + message.toString());
            try {
                JSONObject object = new JSONObject(message);
                String userName = object.getString("username");
                int flag = 0;
                int state = object.getInt("state");
                if (1 == state) {
                    flag = 0;//用户上线
                } else if (0 == state) {
                    flag = 4;//用户下线
                } else {
                    return;
                }
                HXClientInit hxClientInit = new HXClientInit(App.getInstance());
                hxClientInit.setUserInRAMAndSave(userName, flag);

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    @Override
    public void onSuccess(RequestWrapper wrapper, ResponseInfo<String> responseInfo) {
        // Every reply is logged, but only the SMS invite tag is acted on; other tags fall through.
        L.e(TAG + ".RequestResponse:" + responseInfo.result);
        int resultTag = wrapper.getTag();
        switch (resultTag) {
            // Reached only after the SMS invite; closes with TYPE_INVITE_PHONE when the SMS
            // service reports success.
            case TAG_SEND_INVITE_MESSAGE:
                {
                    // A null parse result counts as a failure, the same as a reply without
                    // success.
                    Response response = new Gson().fromJson(responseInfo.result, Response.class);
                    if (response == null || !response.isSuccess()) {
                        // the SMS service answered with a failure: handled as a failed request
                        onFailure(wrapper, null, responseInfo.result);
                        break;
                    }
                    Utils.toast("邀请成功!");
                    Intent intent = new Intent();
                    intent.putExtra("Type", TYPE_INVITE_PHONE);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(RequestWrapper wrapper, HttpException error, String msg) {
        // Reached from the network layer, or from onSuccess with a null error. For the SMS invite
        // it shows a toast and finishes without setting a result, so the caller gets the default
        // canceled result.
        L.e(TAG + ".RequestResponse.onFailure:" + msg);
        int resultTag = wrapper.getTag();
        switch (resultTag) {
            case TAG_SEND_INVITE_MESSAGE:
                {
                    Utils.toast("邀请失败!");
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // When scrolling stops with the last row visible, the next page of the current tab is
        // appended.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                if (isAlldata) {
                    loadMoreAll();
                } else {
                    loadMoreStalled();
                }
            }
        }
    }

    /**
     * Appends the next page of userStalledData to show_stallData, starting at stalled_temp. With
     * 75 users and stalled_temp 30, 75 > 60, so entries 30 to 59 are added and stalled_temp
     * becomes 60. Next time 75 <= 90, so 60 to 74 are added and stalled_temp becomes 75; later
     * calls add nothing.
     */
    private void loadMoreStalled() {
        List<User> datas = new ArrayList<>();
        if ((userStalledData.size() <= (stalled_temp + PAGESIZE))) {
            for (int i = stalled_temp; i < userStalledData.size(); i++) {
                datas.add(userStalledData.get(i));
            }
            show_stallData.addAll(datas);
            stalled_temp = userStalledData.size();

        } else {
            for (int i = stalled_temp; i < stalled_temp + PAGESIZE; i++) {

                datas.add(userStalledData.get(i));
            }

            stalled_temp += PAGESIZE;

            show_stallData.addAll(datas);
        }

        myAdapter.notifyDataSetChanged();
    }

    /**
     * Same paging as loadMoreStalled, over userFiltedData with all_temp as the cursor.
     */
    private void loadMoreAll() {
        List<User> datas = new ArrayList<>();
        if (userFiltedData.size() <= (all_temp + PAGESIZE)) {
            for (int i = all_temp; i < userFiltedData.size(); i++) {
                datas.add(userFiltedData.get(i));
            }

            show_allData.addAll(datas);
            all_temp = userFiltedData.size();

        } else {
            for (int i = all_temp; i < all_temp + PAGESIZE; i++) {
                datas.add(userFiltedData.get(i));
            }
            all_temp += PAGESIZE;
            show_allData.addAll(datas);
        }

        myAdapter.notifyDataSetChanged();
    }

    /**
     * Required by the interface only; paging is driven by onScrollStateChanged.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Each call starts a new thread, which polls isLoadDataFinish every 100 ms until the app's
     * contact load is done, then builds both lists and sends them to handler. If getUsersFromRAM
     * returns null, no message is sent and the spinner stays on.
     */
    public void getData() {

        new Thread(new Runnable() {
            public void run() {

                // waits until the app has loaded the contacts
                while (!App.getInstance().isLoadDataFinish) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                }
                HXClientInit hxClientInit = new HXClientInit(App.getInstance());

                List<User> allDatas = hxClientInit.getUsersFromRAM();//获取内存中的好友
                if (allDatas != null) {

                    ArrayList<User> allUserData = new ArrayList<>();

                    // Drops entries whose username is Constant.GROUP_USERNAME,
                    // Constant.NEW_FRIENDS_USERNAME or the user's own.
                    for (User user : allDatas) {
                        if (!Constant.GROUP_USERNAME.equals(user.getUsername())
                                && !Constant.NEW_FRIENDS_USERNAME.equals(user.getUsername())
                                && !Me.getInstance().getUsername().equals(user.getUsername()))
                            allUserData.add(user);
                    }

                    // Orders by sort key, then nick, then contact name; each compared value must
                    // be non-null, or compareTo throws on this worker thread.
                    Collections.sort(allUserData, new Comparator<User>() {
                        @Override
                        public int compare(User lhs, User rhs) {
                            int result = lhs.getSortkey().compareTo(rhs.getSortkey());
                            if (result == 0) {
                                result = lhs.getNick().compareTo(rhs.getNick());
                                if (result == 0) {
                                    result = lhs.getContcName().compareTo(rhs.getContcName());
                                }
                            }
                            return result;
                        }
                    });

                    // Takes users with used flag 1 from the sorted list, so the stalled tab keeps
                    // the same order.
                    ArrayList<User> stalledData = new ArrayList<>();
                    if (allUserData != null && allUserData.size() > 0) {
                        for (int j = 0; j < allUserData.size(); j++) {
                            if (allUserData.get(j).getUsed() == 1) {
                                stalledData.add(allUserData.get(j));
                            }
                        }
                    }
                    // Both lists travel in the bundle as parcelables, which putParcelableArrayList
                    // requires of User.
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("allUserData", allUserData);
                    bundle.putParcelableArrayList("stalledData", stalledData);

                    android.os.Message msg = new android.os.Message();
                    msg.what = 1;
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }

            }
        }).start();

    }

}
