/*
 * Lets the player pick friends to invite to an offline card game, then passes the choice to
 * WaitStartActivity. A background thread loads users from HXClientInit and keeps only those whose
 * getUsed() is 1. In the add-friends flow it also drops users already invited. It sorts the rest
 * and posts them to the handler, which fills dataList and refreshes the adapter; friend-list
 * changes and online-state socket events rerun that load. Typing filters the shown rows, the
 * sidebar jumps to a letter, and the QQ and WeChat buttons share an invite link whose success sets
 * the two invited flags.
 */
package com.torvator.offlinegambling.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.adapter.GameInviteFriendsAdapter;
import com.torvator.offlinegambling.hxClient.HXClientInit;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.net.SocketManager;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.widget.HeaderView;
import com.torvator.offlinegambling.widget.Sidebar;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GameInviteContactsActivity extends BaseActivity implements View.OnClickListener,MyMainActivity.IFriendsListener,SocketManager.MessageListener {
    private HeaderView headerView;
    private EditText et_input;
    private ListView listView;
    private GameInviteFriendsAdapter myAdapter;
    /**
     * Full sorted friend list. The handler replaces its contents on each load, and in the
     * add-friends flow onResume also drops already-invited users. The search filter reads it but
     * never changes it.
     */
    private List<User> dataList;
    /**
     * Raw users from the last load, written from the worker thread in getData.
     */
    private List<User> hxUsers;
    private TextView showChar_dialog;
    private Sidebar sidebar;
    private List<User> filterData;
    private IWXAPI myWxApi;
    private Tencent myTencent;
    /**
     * Set only by BaseUiListener.onComplete; as an instance field it starts false for each new
     * activity.
     */
    private boolean isHasInvitedQQ = false;//是否邀请过QQ
    private LinearLayout qq_share_ll;
    private LinearLayout wechat_share_ll;
    /**
     * Read from the launching intent in initData and forwarded to WaitStartActivity; mPlayerMax
     * also goes to the adapter with every setData call.
     */
    private int mPlayerMin;
    private int mPlayerMax;
    private String mPackage;
    /**
     * Copied from gameIntent in onResume; onClick and onBackPressed branch on it, so both rely on
     * onResume having run first.
     */
    private String action;
    private Intent gameIntent;
    /**
     * This flag is static and set from onActivityResult or WXEntryActivity, so it survives the
     * activity instance. The QQ flag above is per instance.
     */
    public static boolean isHasInvitedWechat = false;
    public static final String FROM_GAMESELECTOR_ACTION="from_gameselector_action";
    public static final String BUDLE_DATA="bundle_from_gameSelector";
    public static final int WECHAT_SHARED_RESULT_ISOK=1101;
    public static final int RESULT_CODE_FROM_WAIT=1102;
    /**
     * Static, so it outlives this activity and is shared by every instance; both exits pass it to
     * WaitStartActivity, and it is cleared only on resume in the add-friends flow.
     */
    public static ArrayList<String> contactsList=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataList = new ArrayList<>();
        filterData = new ArrayList<>();
        setContentView(R.layout.activity_game_invite_friends_layout);
        myTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        myWxApi = WXAPIFactory.createWXAPI(getApplication(), "YOUR_WECHAT_APP_ID", true);
        myWxApi.registerApp("YOUR_WECHAT_APP_ID");
        // initView must run before setListener, which attaches to the views it finds; initData
        // sets gameIntent, which onResume reads right after onCreate returns.
        initView();
        setListener();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        action=gameIntent.getAction();
        if(action!=null&&action.equals(WaitStartActivity.ACTION_ADD_FRIENDS)){
            contactsList.clear();//每次进入界面时清空通讯录邀请列表
            mPlayerMax = gameIntent.getIntExtra(WaitStartActivity.KEY_PLAYER_MAX, 0);
            List<String> usernames = gameIntent.getStringArrayListExtra(WaitStartActivity.KEY_INVITE_USERS);
            // Matches are collected first and removed afterwards, because removing from dataList
            // inside its own for-each loop would throw ConcurrentModificationException.
            List<User> removedUsers=new ArrayList<>();
            for (User user : dataList) {
                if (usernames.contains(user.getUsername())) {
                    removedUsers.add(user);
                }
            }
            for (User user : removedUsers) {
                dataList.remove(user);
            }
            // mPlayerMax was just re-read from the intent, so the adapter gets the current player
            // cap along with the trimmed list.
            myAdapter.setData(dataList, mPlayerMax);
            myAdapter.notifyDataSetChanged();

        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked; any request code carrying WECHAT_SHARED_RESULT_ISOK
        // marks WeChat as invited.
        if(resultCode==WECHAT_SHARED_RESULT_ISOK){
            Toast.makeText(GameInviteContactsActivity.this, "微信分享成功", Toast.LENGTH_SHORT).show();
            isHasInvitedWechat=true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so MyMainActivity stops calling friendsChange on this destroyed activity;
        // skipped when that instance is already gone.
        if (MyMainActivity.sInstance != null)
            MyMainActivity.sInstance.removeFriendsListener(this);
    }

    private void initView() {
        showChar_dialog = (TextView) findViewById(R.id.floating_header);
        sidebar = (Sidebar) findViewById(R.id.sidebar);
        et_input = (EditText) findViewById(R.id.et_input);
        headerView = (HeaderView) findViewById(R.id.headerview);
        listView = (ListView) findViewById(R.id.contacts_listview);
        qq_share_ll = (LinearLayout) findViewById(R.id.qq_share_ll);
        wechat_share_ll = (LinearLayout) findViewById(R.id.wechat_share_ll);
    }

    private void setListener() {
        // Registration is skipped when MyMainActivity.sInstance is null, and then friend-list
        // changes trigger no reload here.
        if (MyMainActivity.sInstance != null)
            MyMainActivity.sInstance.addFriendsListener(this);
        headerView.setOnHeaderClickListener(this);
        wechat_share_ll.setOnClickListener(this);
        qq_share_ll.setOnClickListener(this);
        et_input.addTextChangedListener(new MyTextWatcher());
        sidebar.setTextView(showChar_dialog);
        sidebar.setOnTouchingLetterChangedListener(new Sidebar.OnTouchingLetterChangedListener() {
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = myAdapter.getSectionForPosition(s.charAt(0));
                // getSectionForPosition gets the touched letter's first character and returns the
                // row to jump to; -1 means no row matches, and the list stays where it is.
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });
    }

    private void initData() {
        gameIntent = getIntent();
        mPlayerMin = getIntent().getIntExtra(WaitStartActivity.KEY_PLAYER_MIN, 0);
        mPlayerMax = getIntent().getIntExtra(WaitStartActivity.KEY_PLAYER_MAX, 0);
        mPackage = getIntent().getStringExtra(WaitStartActivity.KEY_GAME_PACKAGE);

        hxUsers = new ArrayList<>();
        myAdapter = new GameInviteFriendsAdapter(GameInviteContactsActivity.this);
        // The adapter starts empty so the list shows at once; getData fills it when the background
        // load posts back.
        myAdapter.setData(new ArrayList<User>(), mPlayerMax);
        listView.setAdapter(myAdapter);
        getData();
    }

    public void getData() {
        // Loading runs off the UI thread into a list of its own, which the handler (what == 1)
        // puts in place of dataList's contents. In the add-friends flow, users already invited
        // to the room are left out.
        final List<String> invitedUsers = WaitStartActivity.ACTION_ADD_FRIENDS.equals(gameIntent.getAction())
                ? gameIntent.getStringArrayListExtra(WaitStartActivity.KEY_INVITE_USERS) : null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HXClientInit hxClientInit = new HXClientInit(App.getInstance());
                hxUsers = hxClientInit.getUsersFromRAM();
                // On a null or empty result no message is sent, so the list keeps whatever it
                // showed before.
                if(hxUsers!=null&&hxUsers.size()!=0){
                List<User> users = new ArrayList<>();
                for (User hxUser : hxUsers) {
                    if(hxUser!=null){
                        //只显示用户添加进来的好友
                        if(hxUser.getUsed() == 1 && (invitedUsers == null || !invitedUsers.contains(hxUser.getUsername())))
                            users.add(hxUser);
                    }
                }
                /**
                 * 对数据进行排序
                 */
                Collections.sort(users, new Comparator<User>() {
                    @Override
                    public int compare(User lhs, User rhs) {
                        // Orders by sort key, then by nickname: two users with sort key "A" and
                        // nicks "Bob" and "Amy" end up Amy first. Users equal on both compare as
                        // 0, and Collections.sort is stable, so they keep their load order.
                        int result = lhs.getSortkey().compareTo(rhs.getSortkey());
                        if (result == 0) {
                            result = lhs.getNick().compareTo(rhs.getNick());
                            if (result == 0) {
                                result = lhs.getSortkey().compareTo(rhs.getSortkey());
                            }
                        }
                        return result;
                    }
                });
                // The new list travels in the message rather than being written to dataList here,
                // so dataList changes only on the handler's thread.
                Message message = new Message();
                message.what = 1;
                message.obj = users;
                handler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Built with the no-argument constructor during activity construction, so it binds to the main
     * looper and handleMessage runs on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                dataList.clear();
                dataList.addAll((List<User>) msg.obj);
                refresh();
            }
        }
    };

    public void refresh() {
        // Called from the handler this runs at once, since runOnUiThread only posts when off the
        // UI thread. It resets the adapter to the whole dataList, so any search filter in effect
        // is dropped on each reload.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myAdapter.setData(dataList, mPlayerMax);
                myAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.qq_share_ll:
                shareToQQFriends(myTencent, GameInviteContactsActivity.this, new BaseUiListener());
                break;
            case R.id.wechat_share_ll:
                shareToWechatFriends(myWxApi, GameInviteContactsActivity.this);
                break;
            // Unregisters before leaving, ahead of onDestroy doing the same; removing twice
            // happens on this path.
            case R.id.tv_header_left:
                if (MyMainActivity.sInstance != null)
                    MyMainActivity.sInstance.removeFriendsListener(this);
                onBackPressed();
                break;
            case R.id.tv_header_right:
                // The add-friends flow returns to an existing room; any other entry creates a new
                // one.
                if(action!=null&&action.equals(WaitStartActivity.ACTION_ADD_FRIENDS)){
                    finishAndSetResult();
                }else {
                    jumptoWaitStartActivity();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts WaitStartActivity with ACTION_RE_INVITE, the selected usernames, both share flags and
     * contactsList, then finishes. No player bounds or package are sent on this path.
     */
    private void finishAndSetResult() {
        Intent intent=new Intent(GameInviteContactsActivity.this,WaitStartActivity.class);
        intent.setAction(WaitStartActivity.ACTION_RE_INVITE);
        intent.putStringArrayListExtra(WaitStartActivity.KEY_INVITE_USERS,(ArrayList<String>)myAdapter.getSelectUsers());
        intent.putExtra(WaitStartActivity.KEY_INVITE_QQ,isHasInvitedQQ);
        intent.putExtra(WaitStartActivity.KEY_INVITE_WECHAT,isHasInvitedWechat);
        intent.putStringArrayListExtra(WaitStartActivity.KEY_INVITE_CONTACTS,contactsList);

        startActivity(intent);
        GameInviteContactsActivity.this.finish();
    }

    //准备界面
    private void jumptoWaitStartActivity() {
        // Leaving is blocked only when nothing was invited at all: no selected friend, no contact,
        // and neither QQ nor WeChat. Any one is enough; a single successful WeChat share with no
        // friends ticked still proceeds.
        if (myAdapter.getSelectUsers().size() == 0&&contactsList.size()==0&&!isHasInvitedQQ&&!isHasInvitedWechat) {
            Toast.makeText(GameInviteContactsActivity.this, "未邀请好友，请先邀请好友", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(GameInviteContactsActivity.this, WaitStartActivity.class);
            intent.setAction(WaitStartActivity.ACTION_CREATE_WITH_INVITE);
            intent.putStringArrayListExtra(WaitStartActivity.KEY_INVITE_USERS, (ArrayList<String>) myAdapter.getSelectUsers());
            intent.putStringArrayListExtra(WaitStartActivity.KEY_INVITE_CONTACTS,contactsList);
            intent.putExtra(WaitStartActivity.KEY_INVITE_QQ,isHasInvitedQQ);
            intent.putExtra(WaitStartActivity.KEY_INVITE_WECHAT,isHasInvitedWechat);
            // Unlike the re-invite path, this one forwards the player bounds and the game package
            // as well.
            intent.putExtra(WaitStartActivity.KEY_PLAYER_MAX, mPlayerMax);
            intent.putExtra(WaitStartActivity.KEY_PLAYER_MIN, mPlayerMin);
            intent.putExtra(WaitStartActivity.KEY_GAME_PACKAGE, mPackage);
            startActivity(intent);
            GameInviteContactsActivity.this.finish();
        }
    }

    @Override
    public void friendsChange() {
        // Reloads the whole list from HXClientInit on every change notice; the reload also clears
        // any active search filter.
        getData();
    }

    @Override
    public void onMessage(String event, String message) {
        switch (event) {
            case SocketManager.EVENT_PLAYER_LINESTATE: {// 好友上下线事件
                L.i("friendOnline===>" + message.toString());
                try {
                    // 更新内存
                    JSONObject result = new JSONObject(message);
                    String username = result.getString("username");
                    int state = result.getInt("state");
                    // The incoming state is remapped before it is stored: 1 becomes 0, and 0
                    // becomes 4; any other value is stored unchanged.
                    if (state == 1) {
                        state = 0;
                    } else if (state == 0) {
                        state = 4;
                    }
                    HXClientInit hxClientInit = new HXClientInit( App.getInstance());
                    // The new state is saved first and the list is reloaded afterwards, so the
                    // reload reads the updated value.
                    hxClientInit.setUserInRAMAndSave(username, state);
                    //刷新数据
                    getData();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    L.e("friends exception==" + e.getMessage() + e.toString());
                }
                break;
            }
        }
    }

    private class MyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Filters from dataList on every keystroke, so deleting characters widens the result
            // again; an empty query matches every user.
            String query = s.toString();
            // 按字面文本匹配，避免输入的特殊字符被当作正则
            Pattern p = Pattern.compile(Pattern.quote(query));
            List<User> myusers = new ArrayList<>();
            for (int i = 0; i < dataList.size(); i++) {
                User user = dataList.get(i);
                // The query must appear literally and case-sensitively in username and nick joined
                // with no separator, so a match may span both. Username "tom01" and nick "Tommy"
                // give "tom01Tommy", which "1To" finds but "tommy" does not.
                Matcher matcher = p.matcher(user.getUsername() + user.getNick());
                if (matcher.find()) {
                    myusers.add(user);
                }
            }
            // Only the adapter receives the filtered rows; dataList keeps the full set for the
            // next keystroke.
            myAdapter.setData(myusers, mPlayerMax);
            myAdapter.notifyDataSetChanged();

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }

    //创建消息
    private void shareToWechatFriends(IWXAPI myWxApi, Activity activity) {
        // Installation is checked before API support, so a missing client gets the install prompt
        // rather than the upgrade one.
        if (!myWxApi.isWXAppInstalled()) {
            Toast.makeText(activity, "请先下载安装微信客户端", Toast.LENGTH_SHORT).show();
        } else if (!myWxApi.isWXAppSupportAPI()) {
            Toast.makeText(activity, "当前微信客户端不支持，请升级微信客户端", Toast.LENGTH_SHORT).show();
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = Utils.createInviteUrl();
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = Me.getInstance().getNick()+"邀请你加入线下牌桌";
            msg.description = "不要走，决战到天亮。";

            Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
            msg.setThumbImage(thumb);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds gives each request its own transaction id.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            // The session scene sends the invite to a chat instead of posting it publicly.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            App.getInstance().isAddFriendshare=false;
            // sendReq only hands the request to WeChat. Success comes back later through
            // onActivityResult or WXEntryActivity, which set isHasInvitedWechat.
            myWxApi.sendReq(req);
        }
    }

    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object o) {
            Toast.makeText(GameInviteContactsActivity.this, "QQ分享成功", Toast.LENGTH_SHORT).show();
            isHasInvitedQQ=true;
        }

        @Override
        public void onError(UiError uiError) {
            Toast.makeText(GameInviteContactsActivity.this, "QQ分享失败", Toast.LENGTH_SHORT).show();
            L.i("onError:" + "code:" + uiError.errorCode + ", msg:"
                    + uiError.errorMessage + ", detail:" + uiError.errorDetail);
        }

        @Override
        public void onCancel() {
            Toast.makeText(GameInviteContactsActivity.this, "QQ分享取消", Toast.LENGTH_SHORT).show();

        }
    }

    private void shareToQQFriends(Tencent myTencent, Activity activity, IUiListener iUiListener) {
        // The share is a Bundle of keys the QQ SDK reads. The target link is the same invite URL
        // as for WeChat, and the outcome arrives through the given listener.
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", Me.getInstance().getNick()+"邀请你加入线下牌桌");
        params.putString("summary",  "测试");
        params.putString("targetUrl",  Utils.createInviteUrl());
        params.putString("imageUrl", "http://imgcache.qq.com/qzone/space_item/pre/0/66768.gif");
        params.putString("appName",  "线下牌桌");
        myTencent.shareToQQ(activity,params,iUiListener);
    }

    @Override
    public void onBackPressed() {
        // In the add-friends flow, back starts WaitStartActivity with a bare intent carrying no
        // action or extras, then finishes; elsewhere it is the default back.
        if(action!=null&&action.equals(WaitStartActivity.ACTION_ADD_FRIENDS)){
            Intent intent=new Intent(GameInviteContactsActivity.this, WaitStartActivity.class);
            startActivity(intent);
            finish();
        }else {
            super.onBackPressed();
        }
    }
}
