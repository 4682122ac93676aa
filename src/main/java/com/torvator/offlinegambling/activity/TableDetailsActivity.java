/*
 * Runs the screen for one card table: it creates, joins or loads the table through NetClient
 * according to the intent action, shows up to three seats, a start button and a score picker, and
 * embeds the table's Easemob group chat. onCreate finds the views, wires the listeners and builds
 * the score popup before initData sends the first request, because the response handlers write
 * into those views and the bet adapter. Each HTTP call carries a TAG_* value that onSuccess and
 * onFailure switch on. Create and detail responses cache the table in mTableInfo and App, redraw
 * it in updateTableInfo and open the chat in groupchat. Socket messages, Easemob events, invite
 * choices and the stranger checkbox mostly end in another tableDetail call, which is the single
 * path for refreshing the screen.
 */
package com.torvator.offlinegambling.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.Constants;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.hxClient.HXClientSDKhepler;
import com.torvator.offlinegambling.hxClient.activity.ChatActivity;
import com.torvator.offlinegambling.hxClient.activity.GroupChatActivity;
import com.torvator.offlinegambling.hxClient.activity.TabGroupListener;
import com.torvator.offlinegambling.hxClient.adapter.MessageAdapter;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.MessageBean;
import com.torvator.offlinegambling.model.bean.TableBean;
import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.RequestWrapper;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.net.SocketManager;
import com.torvator.offlinegambling.receiver.TableReceiver;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.Objects;
import com.torvator.offlinegambling.util.SoftKeyboardStateHelper;
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.util.ViewHelper;
import com.torvator.offlinegambling.widget.HeaderView;
import com.torvator.offlinegambling.widget.InviteFriendDialog;
import com.torvator.offlinegambling.widget.TosAdapterView;
import com.torvator.offlinegambling.widget.WheelView;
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

/**
 * The activity is the callback target for everything the screen reacts to: HTTP results, clicks,
 * wheel selections, socket messages, invite dialog choices, chat SDK events, soft keyboard changes
 * and the stranger-join checkbox. Most of these callbacks either send a request or redraw through
 * updateTableInfo.
 */
public class TableDetailsActivity extends BaseActivity implements RequestWrapper.RequestListener,
        View.OnClickListener, TosAdapterView.OnItemSelectedListener, SocketManager.MessageListener,
        InviteFriendDialog.OnInviteListener, EMEventListener,
        SoftKeyboardStateHelper.SoftKeyboardStateListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Intent actions read by getIntentAction. Any other action makes the activity finish straight
     * away.
     */
    public static final String ACTION_CREATE_AND_INVITE = "com.torvator.offlinegambling.table.create_and_invite";
    public static final String ACTION_CREATE = "com.torvator.offlinegambling.table.create";
    public static final String ACTION_DETAIL = "com.torvator.offlinegambling.table.detail";
    public static final String ACTION_JOIN = "com.torvator.offlinegambling.table.join";

    /**
     * Static handle to the live screen. It is set in onCreate and cleared in onDestroy, so it is
     * null whenever no instance is between those two calls.
     */
    public static TableDetailsActivity sInstance = null;

    /**
     * Request codes for startActivityForResult. onActivityResult tells the table-name editor's
     * result apart from the friend-invite result by these codes.
     */
    private static final int REQUEST_EDIT_TABLE_NAME = 20; // 请求修改牌桌名字
    private static final int REQUEST_INVITE_FRIEND_JOIN_TABLE = 30;    // 发送邀请请求

    /**
     * Tags stored on each RequestWrapper and read back in onSuccess and onFailure to pick the
     * handler for that response.
     */
    private static final int TAG_CREATE = 0; // 创建牌桌
    private static final int TAG_DETAILS = 1; // 牌桌详细信息
    private static final int TAG_JOIN = 2; // 加入牌桌

    private static final int TAG_QUIT = 3; // 退出牌桌
    private static final int TAG_START = 4; // 开始游戏
    private static final int TAG_UPDATE = 5; // 修改牌桌信息

    private static final int TAG_DELETE = 6; // 解散牌桌
    private ProgressDialog progressDialog;
    private String mAction;
    private String mTableId;
    private String mGroupId;
    private String mJoinType;
    private ListView listView;
    private MessageAdapter adapter;
    private TextView tv_name, tv_edit;
    private Button btn_more;
    private LinearLayout rl_bottom;
    private RelativeLayout rl_name;
    private TextView tv_line;
    /**
     * Seat views indexed 0 to 2. updateTableInfo fills them in seat-position order from mPlayers.
     */
    private ImageView[] iv_avatars = new ImageView[3];
    private TextView[] tv_waits = new TextView[3];
    private TextView[] tv_names = new TextView[3];
    private ImageView iv_mark;
    private LinearLayout ll_avatars;
    private TextView tv_line2;
    private TextView tv_score;
    private TextView tv_start;
    private ImageView iv_emoticons_normal;
    private Button btn_set_mode_voice;
    private EditText et_sendmessage;
    private WheelView mWheelViewMain, mWheelViewBet;
    private InviteFriendDialog mInviteDialog;
    private TableBean mTableInfo;
    /**
     * Players taken from the last table response, without those whose joining status is 2, and
     * sorted by position.
     */
    private List<TableBean.TablePlayer> mPlayers = new ArrayList<>();
    /**
     * Backing lists of the two wheel adapters. The adapters keep these list objects, so the lists
     * are cleared and refilled in place rather than replaced.
     */
    private List<String> mWheelMinData = new ArrayList<>();
    private List<String> mWheelBetData = new ArrayList<>();

    private ArrayAdapter<String> minAdapter;
    private ArrayAdapter<String> betAdapter;
    /**
     * Recomputed on every updateTableInfo by comparing the table owner with the current username.
     * It decides the start-button text, whether editing is allowed and what back press does.
     */
    private boolean isOwner = false;
    /**
     * Set after a successful quit, so a back press during the short delay before finish leaves at
     * once instead of opening the quit dialog again.
     */
    private boolean isQuitTable = false;
    //环信
    private String toChatUsername;
    /**
     * Cleared once a history page comes back shorter than pagesize, which stops further
     * pull-to-refresh loads.
     */
    private boolean haveMoreData = true;
    private RelativeLayout chat_layout;
    private SoftKeyboardStateHelper helper;
    // 获取聊天记录条数常量
    private final int pagesize = 10;
    /**
     * Stays false until the first HTTP response, success or failure. Until then back press leaves
     * without asking to quit.
     */
    private boolean isRequest = false;
    private String mInviteFriendName = null;
    private boolean mIsInvited = false;
    /**
     * Number shown on the cancel button. onStartGame resets it to 3 before each countdown starts.
     */
    private int mStartGameCountNum = 3;
    /**
     * True while a non-owner's start countdown is running. updateTableInfo leaves the start button
     * alone while it is set, and a tap on the button cancels instead of starting.
     */
    private boolean mWaitStartGame = false;
    /**
     * Gives non-owners a 3000 ms window with ticks every 1000 ms to cancel a start. Each tick
     * shows the current count and then decrements it, so the label counts down from 3.
     */
    private CountDownTimer mStartGameCountDownTimer = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            tv_start.setText("取消开台" + " (" + mStartGameCountNum--
                    + ")");
        }

        @Override
        public void onFinish() {
            // The waiting flag is cleared and the button disabled first, so the start can no
            // longer be cancelled. Then BaseActivity's onStartGame is called directly, skipping
            // this class's override, which would only start the countdown again.
            mWaitStartGame = false;
            tv_start.setEnabled(false);
            TableDetailsActivity.super.onStartGame(mStartGameMessage);
        }
    };

    /**
     * Message saved by onStartGame so that the timer's onFinish can pass it on.
     */
    private MessageBean mStartGameMessage;
    private Tencent myTencent;
    private IWXAPI myWxApi;
    private AlertDialog mEnableStrangerDialog;
    /**
     * While true, onCheckedChanged ignores checkbox changes. It is raised around programmatic
     * setChecked calls and while the confirmation dialog is open.
     */
    boolean ignoreStrangerDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_details);
        sInstance = this;
        initViews();
        setListener();
        initScorePopWindow();
        initData();
    }

    private void initData() {
        // Registers for socket events that arrive in onMessage. onDestroy removes this listener.
        SocketManager.getInstance().addMessageListener(this);
        getIntentAction();
        // Creates the QQ and WeChat clients used by the share methods. The WeChat app is
        // registered under the same id given to createWXAPI.
        myTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        myWxApi = WXAPIFactory.createWXAPI(getApplication(), "YOUR_WECHAT_APP_ID", true);
        myWxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    private void getIntentAction() {
        mAction = getIntent().getAction();
        switch (mAction) {
            // Stores the friend to invite, then falls through into ACTION_CREATE so the table is
            // created first. The invitation itself is sent from onSuccess once the table id is
            // known.
            case ACTION_CREATE_AND_INVITE:
                mInviteFriendName = getIntent().getStringExtra("FriendUserName");
            case ACTION_CREATE:
                // Missing extras default to 0. The new table gets a name built from the user's
                // nick and type "0".
                int max = getIntent().getIntExtra("PlayerMax", 0);
                int min = getIntent().getIntExtra("PlayerMin", 0);
                String pkg = getIntent().getStringExtra("Package");
                requestCreateTable(Me.getInstance().getNick() + " 开牌", "来来来打牌",
                        "0", max, min, pkg);
                break;
            // An empty or missing table id toasts and closes the screen. Otherwise the screen is
            // filled from the detail response.
            case ACTION_DETAIL:
                mTableId = getIntent().getStringExtra("TableId");
                if (TextUtils.isEmpty(mTableId)) {
                    Utils.toast("错误的桌子或桌子不存在");
                    finish();
                } else {
                    tableDetail(mTableId);
                }
                break;
            // The join request uses the table id, the inviter and the join type from the intent. A
            // successful join is followed by a detail request.
            case ACTION_JOIN:
                mTableId = getIntent().getStringExtra("TableId");
                mGroupId = getIntent().getStringExtra("GroupId");
                mJoinType = getIntent().getStringExtra("Type");
                String inviter = getIntent().getStringExtra("Inviter");
                int tablePosition = getIntent().getIntExtra("Position", 0);
                if (TextUtils.isEmpty(mTableId)) {
                    Utils.toast("错误的桌子或桌子不存在");
                    finish();
                } else {
                    requestJoinTable(mTableId, inviter, mJoinType);
                }
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Every view used here must already have been found by initViews. The keyboard helper watches
     * chat_layout and reports to onSoftKeyboardOpened.
     */
    private void setListener() {
        iv_emoticons_normal.setOnClickListener(this);
        et_sendmessage.setOnClickListener(this);
        btn_set_mode_voice.setOnClickListener(this);
        rl_bottom.setOnClickListener(this);
        mInviteDialog.setOnInviteListener(this);
        rl_name.setOnClickListener(this);
        iv_avatars[0].setOnClickListener(this);
        iv_avatars[1].setOnClickListener(this);
        iv_avatars[2].setOnClickListener(this);
        tv_start.setOnClickListener(this);
        hv_header.setOnHeaderClickListener(this);
        tv_score.setOnClickListener(this);

        btn_more.setOnClickListener(this);
        cb_enable_stranger_join.setOnCheckedChangeListener(this);
        helper = new SoftKeyboardStateHelper(chat_layout);
        helper.addSoftKeyboardStateListener(this);
    }

    /**
     * Assigned in initViews and used by setListener and updateTableInfo.
     */
    private HeaderView hv_header;
    private CheckBox cb_enable_stranger_join;

    private void initViews() {
        mInviteDialog = new InviteFriendDialog(this);
        iv_emoticons_normal = (ImageView) findViewById(R.id.iv_emoticons_normal);
        et_sendmessage = (EditText) findViewById(R.id.et_sendmessage);
        btn_set_mode_voice = (Button) findViewById(R.id.btn_set_mode_voice);
        rl_bottom = (LinearLayout) findViewById(R.id.rl_bottom);
        btn_more = (Button) findViewById(R.id.btn_more);
        chat_layout = (RelativeLayout) findViewById(R.id.chat_layout);
        listView = (ListView) findViewById(R.id.list);
        ((SwipeRefreshLayout) findViewById(R.id.swipe_layout)).setOnRefreshListener(refreshListener);

        hv_header = (HeaderView) findViewById(R.id.hv_header);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_edit = (TextView) findViewById(R.id.tv_edit);
        rl_name = (RelativeLayout) findViewById(R.id.rl_name);
        tv_line = (TextView) findViewById(R.id.tv_line);
        iv_avatars[0] = (ImageView) findViewById(R.id.iv_avatar_01);
        iv_avatars[1] = (ImageView) findViewById(R.id.iv_avatar_02);
        iv_avatars[2] = (ImageView) findViewById(R.id.iv_avatar_03);
        iv_mark = (ImageView) findViewById(R.id.iv_mark);
        tv_names[0] = (TextView) findViewById(R.id.tv_name_01);
        tv_names[1] = (TextView) findViewById(R.id.tv_name_02);
        tv_names[2] = (TextView) findViewById(R.id.tv_name_03);
        tv_waits[0] = (TextView) findViewById(R.id.tv_wait_01);
        tv_waits[1] = (TextView) findViewById(R.id.tv_wait_02);
        tv_waits[2] = (TextView) findViewById(R.id.tv_wait_03);
        ll_avatars = (LinearLayout) findViewById(R.id.ll_avatars);
        tv_line2 = (TextView) findViewById(R.id.tv_line2);
        tv_score = (TextView) findViewById(R.id.tv_score);
        tv_start = (TextView) findViewById(R.id.tv_start);
        cb_enable_stranger_join = (CheckBox) findViewById(R.id.cb_enable_stranger_join);
    }

    private PopupWindow mScorePopupWindow;

    /**
     * Builds the score picker popup. It is neither focusable nor closable by an outside touch, so
     * every dismissal goes through dismissScorePopupWindow or the dismiss listener below.
     */
    private void initScorePopWindow() {
        View view = LayoutInflater.from(this).inflate(
                R.layout.layout_pop_score, null);
        mScorePopupWindow = new PopupWindow(view);
        mScorePopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        mScorePopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mScorePopupWindow.setFocusable(false);
        mScorePopupWindow.setOutsideTouchable(false);
        mScorePopupWindow.setAnimationStyle(R.style.PopupAnimation);

        mScorePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Puts back a fully transparent foreground on the decor view, undoing the dim that
                // showScorePopupWindow adds.
                FrameLayout container = (FrameLayout) getWindow().getDecorView();
                container.setForeground(new ColorDrawable(Color.argb(0x00, 0x00, 0x00, 0x00)));
            }
        });

        view.findViewById(R.id.playgame_btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.playgame_btn_ok).setOnClickListener(this);
        mWheelViewMain = (WheelView) view.findViewById(R.id.wheel_minsel);
        mWheelViewBet = (WheelView) view.findViewById(R.id.wheel_betsel);
        mWheelViewMain.setScrollCycle(true);
        mWheelViewBet.setScrollCycle(true);

        // The main wheel gets one fixed entry. The bet wheel stays empty until updateTableInfo
        // fills it from the table's fraction list.
        mWheelMinData.clear();
        mWheelBetData.clear();
        mWheelMinData.addAll(Collections.singletonList("普通场"));
        minAdapter = new ArrayAdapter<String>(
                TableDetailsActivity.this, R.layout.item_pop_score,
                mWheelMinData);
        betAdapter = new ArrayAdapter<String>(
                TableDetailsActivity.this, R.layout.item_pop_score,
                mWheelBetData);
        mWheelViewMain.setAdapter(minAdapter);
        mWheelViewBet.setAdapter(betAdapter);
        // Both wheels start on their first item. Their selection callbacks rewrite the score label
        // in onItemSelected.
        mWheelViewMain.setSelection(0, true);
        mWheelViewBet.setSelection(0, true);
        mWheelViewMain.setOnItemSelectedListener(this);
        mWheelViewBet.setOnItemSelectedListener(this);

        mWheelViewMain.setUnselectedAlpha(0.5f);
        mWheelViewBet.setUnselectedAlpha(0.5f);
    }

    /**
     * The progress dialog shown here stays up until onSuccess or onFailure hides it. The response
     * comes back tagged TAG_CREATE.
     */
    private void requestCreateTable(String tableName, String tableDesc, String type, int max, int min, String pkg) {
        showProcessDialog("正在创建,请稍候...");
        NetClient.getInstance().createTable(tableName, tableDesc, type, 5, "100", max, min, pkg,
                new RequestWrapper(this).setTag(TAG_CREATE));
    }

    /**
     * A successful join leads to tableDetail from onSuccess. A failed one closes the screen in
     * both onSuccess and onFailure.
     */
    private void requestJoinTable(String tableId, String inviterName, String type) {
        showProcessDialog("正在加入,请稍候...");
        NetClient.getInstance().joinTable(tableId, inviterName, type,
                new RequestWrapper(this).setTag(TAG_JOIN));
    }

    /**
     * Quits for the current user. onSuccess broadcasts the removal and closes the screen after a
     * short delay.
     */
    private void requestQuitTable(String tableId) {
        showProcessDialog("正在退出,请稍候...");
        NetClient.getInstance().quitTable(tableId,
                Me.getInstance().getUsername(), "0",
                new RequestWrapper(this).setTag(TAG_QUIT));
    }

    /**
     * On success the table-delete broadcast is sent and the screen closes. On failure only a
     * mapped error message is shown.
     */
    private void requestDeleteTable(String tableId) {
        showProcessDialog("正在解散,请稍候...");
        NetClient.getInstance().deleteTable(tableId, "", new RequestWrapper(this)
                .setTag(TAG_DELETE));
    }

    /**
     * The response only toasts. The game itself is launched through onStartGame.
     */
    private void requestStartGame() {
        showProcessDialog("准备开始游戏,请稍候...");
        NetClient.getInstance().startGame(mTableId,
                new RequestWrapper(this).setTag(TAG_START));
    }

    /**
     * Fields passed as null are forwarded as is. onCheckedChanged uses this to change only the
     * type and location. Any successful response triggers a fresh tableDetail.
     */
    private void requestUpdateTable(String tableId, String tableName,
                                    String description, String address, String longitude,
                                    String latitude, String type, String fraction) {
        showProcessDialog("正在修改,请稍候...");
        NetClient.getInstance().updateTable(tableId, tableName, description, address,
                longitude, latitude, type, fraction, new RequestWrapper(this).setTag(TAG_UPDATE));
    }

    /**
     * Central refresh path. It is called after a join, an update, invitations, an invite result
     * and socket notices, and its response redraws the whole screen.
     */
    private void tableDetail(String tableId) {
        showProcessDialog("请求牌桌详情中,请稍候...");
        NetClient.getInstance().tableDetail(tableId,
                new RequestWrapper(this).setTag(TAG_DETAILS));
    }

    /**
     * Redraws the screen from a table response and ignores a null table. It needs mTableInfo to be
     * non-null because the missing-player count reads the minimum from mTableInfo; the callers in
     * onSuccess pass mTableInfo itself.
     */
    void updateTableInfo(TableBean table) {
        if (table != null) {
            mPlayers.clear();
            mTableId = table.getTableId();
            mGroupId = table.getGroupId();

            if (table.getPlayers() != null) {
                for (TableBean.TablePlayer p : table.getPlayers()) {
                    // Players with joining status 2 are left out, so their seats are drawn as
                    // empty invite slots.
                    if (p.getJoining() != 2) {
                        mPlayers.add(p);
                    }
                }
            }
            tv_name.setText(table.getTableName());
            isOwner = TextUtils.equals(table.getOwner(), Me.getInstance().getUsername());
            // 调整用户的顺序{1, 2, 3}
            Collections.sort(mPlayers, new Comparator<TableBean.TablePlayer>() {
                @Override
                public int compare(TableBean.TablePlayer lhs, TableBean.TablePlayer rhs) {
                    return lhs.getPosition() - rhs.getPosition();
                }
            });
            BitmapUtils bitmapUtils = ViewHelper.getBitmapUtils(R.drawable.default_avatar);
            List<User> friends = Me.getInstance().getFriends();
            // Copies each friend's joining status from the matching player. Friends not at the
            // table get -1. The status is written onto the User objects returned by Me.
            for (User f : friends) {
                boolean has = false;
                for (TableBean.TablePlayer p : mPlayers) {
                    if (Objects.equals(f.getUsername(), p.getUsername())) {
                        f.setJoining(p.getJoining());
                        has = true;
                        break;
                    }
                }
                if (!has) {
                    f.setJoining(-1);
                }
            }
            // Seat i shows mPlayers[i] if it exists. Status 0 shows the avatar and name, and
            // status 1 adds the waiting label. Occupied avatars are disabled, so only empty seats
            // react to taps and open the invite dialog.
            for (int i = 0; i < 3; i++) {
                TableBean.TablePlayer p = null;
                if (mPlayers.size() > i) {
                    p = mPlayers.get(i);
                }
                TextView tv_wait = tv_waits[i];
                TextView tv_name = tv_names[i];
                ImageView iv_avatar = iv_avatars[i];
                if (p != null) {
                    L.e("玩家存在:" + p.getNick());
                    if (p.getJoining() == 0) {
                        tv_wait.setVisibility(View.GONE);
                        bitmapUtils.display(iv_avatar, p.getPhotoUrl());
                        tv_name.setText(p.getNick());
                        iv_avatar.setEnabled(false);
                    } else if (p.getJoining() == 1) {
                        tv_wait.setVisibility(View.VISIBLE);
                        bitmapUtils.display(iv_avatar, p.getPhotoUrl());
                        tv_name.setText(p.getNick());
                        iv_avatar.setEnabled(false);
                    } else if (p.getJoining() == 2) {
                        tv_wait.setVisibility(View.GONE);
                        iv_avatar.setImageResource(R.drawable.picture_cha);
                        tv_name.setText("");
                        iv_avatar.setEnabled(true);
                    }

                    // The marker next to seat 0 shows only when that seat has a player.
                    if (i == 0) {
                        iv_mark.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (i == 0) {
                        iv_mark.setVisibility(View.GONE);
                    }
                    L.e("玩家不存在");
                    iv_avatar.setEnabled(true);
                    iv_avatar.setImageResource(R.drawable.picture_cha);
                    tv_wait.setVisibility(View.GONE);
                    tv_name.setText("");
                }
            }
            // Players still needed to reach the minimum, counting only status-0 players and
            // clamped at 0. Example: minimum 3 with two seated gives 1, so the owner sees "还缺1人";
            // with four seated the result is -1, clamped to 0.
            int needPlayerNum = mTableInfo.getPlayerMin() - table.getPlayersNumByJoining(0);
            if (needPlayerNum <= 0) {
                needPlayerNum = 0;
            }
            if (!mWaitStartGame) {
                // Starting also needs canStartGame, meaning at least two status-0 players. Only
                // the owner's button is ever enabled here.
                if (needPlayerNum == 0 && canStartGame()) {
                    if (isOwner) {
                        tv_start.setText("开始游戏");
                        tv_start.setEnabled(true);
                    } else {
                        tv_start.setText("请等待房主开始游戏");
                        tv_start.setEnabled(false);
                    }
                } else {
                    if (isOwner) {
                        tv_start.setText("还缺" + needPlayerNum + "人");
                    } else {
                        tv_start.setText("等待房主开始游戏");
                    }
                    tv_start.setEnabled(false);
                }
            }

            // Only the owner can tap the name to edit it, open the score picker and see the
            // stranger-join checkbox. Others see the score disabled.
            if (isOwner) {
                rl_name.setClickable(true);
                tv_edit.setVisibility(View.VISIBLE);
                tv_score.setVisibility(View.VISIBLE);
                tv_score.setEnabled(true);
                cb_enable_stranger_join.setVisibility(View.VISIBLE);
            } else {
                rl_name.setClickable(false);
                tv_edit.setVisibility(View.GONE);
                tv_score.setVisibility(View.VISIBLE);
                tv_score.setEnabled(false);
                cb_enable_stranger_join.setVisibility(View.GONE);
            }
            // The bet wheel is refilled from the fraction list. The label first shows the table's
            // fraction and is then replaced by "first main entry,first bet entry" when both lists
            // have data, matching the wheels' reset first items.
            if (table.getFractionlist() != null) {
                mWheelBetData.clear();
                mWheelBetData.addAll(table.getFractionlist());
                betAdapter.notifyDataSetChanged();
                tv_score.setText(table.getFraction());
                if (mWheelMinData.size() > 0 && mWheelBetData.size() > 0) {
                    tv_score.setText(mWheelMinData.get(0) + "," + mWheelBetData.get(0));
                }
            }

            // The checkbox is set while the guard is raised, so onCheckedChanged neither asks nor
            // sends an update. Any type other than 0 shows as checked.
            ignoreStrangerDialog = true;
            cb_enable_stranger_join.setChecked(table.getType() != 0);
            ignoreStrangerDialog = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT_TABLE_NAME && resultCode == Activity.RESULT_OK) {
            String newTableName = data.getStringExtra("TableName");
            String newTableDesc = data.getStringExtra("TableDesc");
            tv_name.setText(newTableName);
            mTableInfo.setTableName(newTableName);
        } else if (requestCode == REQUEST_INVITE_FRIEND_JOIN_TABLE && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getIntExtra("Type", -1) == 0) {
                getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tableDetail(mTableId);
                    }
                }, 300);
            }
        }
        myTencent.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSuccess(RequestWrapper wrapper, ResponseInfo<String> responseInfo) {
        hideProcessDialog();
        isRequest = true;
        L.e("牌桌json:" + responseInfo.result);
        int tag = wrapper.getTag();
        switch (tag) {
            case TAG_CREATE:
            case TAG_DETAILS: {
                // Create and detail responses share one record shape. On success the table is
                // marked as joined, cached here and in App, drawn, and its group chat opened.
                Response<TableBean> tableResponse = new Gson().fromJson(responseInfo.result,
                        new TypeToken<Response<TableBean>>() {
                        }.getType());
                if (tableResponse != null) {
                    if (tableResponse.isSuccess()) {
                        Me.getInstance().setHasJoinedTable(true);
                        mTableInfo = tableResponse.getRecord();
                        App.getInstance().setCurrentTable(mTableInfo);
                        updateTableInfo(mTableInfo);
                        // A success with no record closes the screen. updateTableInfo has already
                        // returned without drawing.
                        if (mTableInfo == null) {
                            finish();
                            break;
                        }
                        chat_layout.setVisibility(View.VISIBLE);
                        mGroupId = mTableInfo.getGroupId();
                        if (mGroupId != null) {
                            groupchat(mGroupId);
                        }
                        // Only a fresh creation broadcasts a table-add event, marked as the user's
                        // own table.
                        if (tag == TAG_CREATE) {
                            TableReceiver.sendBroadcast(this, TableReceiver.ACTION_ON_TABLE_ADD, mTableInfo.getTableId(), TableReceiver.TABLE_TYPE_SELF);
                        }
                        // mIsInvited ensures the friend from the intent is invited once, even
                        // though later detail responses also pass through here. mTableId was set
                        // by updateTableInfo just above. The reload after 1000 ms picks up the
                        // invited seat.
                        if (!mIsInvited && ACTION_CREATE_AND_INVITE.equals(mAction)) {
                            mIsInvited = true;
                            SocketManager.getInstance().inviteFriendJoinTable(mInviteFriendName, mTableId, mTableInfo.getGameName());
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tableDetail(mTableId);
                                }
                            }, 1000);
                        }
                    } else {
                        Utils.toast(tableResponse.getResultCode());
                        finish();
                    }
                }
                break;
            }

            // A successful join only marks the table as joined. The screen is filled by the detail
            // request that follows.
            case TAG_JOIN: {
                Response response = new Gson().fromJson(responseInfo.result,
                        Response.class);
                if (response != null) {
                    if (response.isSuccess()) {
                        Me.getInstance().setHasJoinedTable(true);
                        tableDetail(mTableId);
                    } else {
                        Utils.toast(response.getResultCode());
                        finish();
                    }
                }
                break;
            }

            case TAG_QUIT: {
                Response response = new Gson().fromJson(responseInfo.result,
                        Response.class);
                if (response != null) {
                    if (response.isSuccess()) {
                        Me.getInstance().setHasJoinedTable(false);
                        // Broadcasts the table removal (as a friend's table), then waits 100 ms before
                        // finishing.
                        TableReceiver.sendBroadcast(this, TableReceiver.ACTION_ON_TABLE_DELETE, mTableInfo.getTableId(), TableReceiver.TABLE_TYPE_FRIEND);
                        // Lets a back press during the 100 ms delay leave directly instead of
                        // showing the quit dialog.
                        isQuitTable = true;
                        Utils.toast("退出桌子成功");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 100);

                    } else {
                        Utils.toast(response.getResultCode());
                        finish();
                    }
                }
                break;
            }

            case TAG_START: {
                Response response = new Gson().fromJson(responseInfo.result,
                        Response.class);
                if (response != null) {
                    if (response.isSuccess()) {
                        Utils.toast("即将开始游戏,请稍候!");
                    } else {
                        Utils.toast(response.getResultCode());
                    }
                }
                break;
            }

            // The update body is not parsed. Any successful update reloads the table.
            case TAG_UPDATE:
                tableDetail(mTableId);
                break;

            // Unlike quit, a failed delete keeps the screen open and shows the text mapped from
            // the result code.
            case TAG_DELETE: {
                Response response = new Gson().fromJson(responseInfo.result,
                        Response.class);
                L.e("数据:" + responseInfo.result);
                if (response != null) {
                    if (response.isSuccess()) {
                        Me.getInstance().setHasJoinedTable(false);
                        TableReceiver.sendBroadcast(this, TableReceiver.ACTION_ON_TABLE_DELETE, mTableInfo.getTableId(), TableReceiver.TABLE_TYPE_SELF);
                        finish();
                    } else {
                        Utils.toast(Constants.ErrorCodes.get(response.getResult()));
                    }
                }
                break;
            }

            // A tag with no handler closes the screen.
            default:
                finish();
                break;
        }
    }

    /**
     * Replaces any earlier group listener so that only one is registered, then loads the
     * conversation. Because chatType was just set to group, the chat-room check passes and the
     * adapter is always created and refreshed here.
     */
    private void groupchat(String groupid) {
        group = EMGroupManager.getInstance().getGroup(groupid);
        chatType = ChatActivity.CHATTYPE_GROUP;
        if (groupListener != null) {
            EMGroupManager.getInstance().removeGroupChangeListener(groupListener);
        }
        groupListener = new TabGroupListener(groupid, this);
        EMGroupManager.getInstance().addGroupChangeListener(groupListener);
        if (chatType != ChatActivity.CHATTYPE_CHATROOM) {
            onConversationInit(groupid);
            adapter = new MessageAdapter(this, groupid, chatType);
            listView.setAdapter(adapter);
            adapter.refresh();
        }
    }

    /**
     * Marks the group conversation as read and, if memory holds fewer than one page but the store
     * has more, loads one page older than the oldest message in memory. Example: 3 in memory and
     * 40 in total loads 10 before the first one. With none in memory the id is null.
     */
    protected void onConversationInit(String groupID) {
        conversation = EMChatManager.getInstance().getConversationByType(groupID, EMConversation.EMConversationType.GroupChat);
        conversation.markAllMessagesAsRead();
        final List<EMMessage> msgs = conversation.getAllMessages();
        int msgCount = msgs != null ? msgs.size() : 0;
        if (msgCount < conversation.getAllMsgCount() && msgCount < pagesize) {
            String msgId = null;
            if (msgs != null && msgs.size() > 0) {
                msgId = msgs.get(0).getMsgId();
            }
            conversation.loadMoreGroupMsgFromDB(msgId, pagesize);
        }
    }

    @Override
    public void onFailure(RequestWrapper wrapper, HttpException error, String msg) {
        hideProcessDialog();
        isRequest = true;
        Utils.toast("请求失败!" + msg);
        int tag = wrapper.getTag();
        switch (tag) {
            case TAG_CREATE:
            case TAG_JOIN:
                finish();
                break;
        }
    }

    @Override
    protected void onStartGame(MessageBean msg) {
        mStartGameMessage = msg;
        mWaitStartGame = true;
        if (isOwner) {
            mWaitStartGame = false;
            super.onStartGame(msg);
        } else {
            mStartGameCountNum = 3;
            mStartGameCountDownTimer.start();
            tv_start.setText("取消开台");
            tv_start.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 点击聊天输入框时
            case R.id.et_sendmessage:
            // After the keyboard is hidden, control falls through into the emoticon case, so all
            // four views open the full group chat screen.
            case R.id.btn_set_mode_voice:
            case R.id.btn_more:
                this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_sendmessage.getWindowToken(), 0);
            case R.id.iv_emoticons_normal:// 点击笑脸
                if (!dismissScorePopupWindow()){
                    Intent jumpToGroupIntent = new Intent(this,GroupChatActivity.class);
                    jumpToGroupIntent.putExtra("chatType",ChatActivity.CHATTYPE_GROUP);
                    jumpToGroupIntent.putExtra("groupId",mGroupId);
                    startActivity(jumpToGroupIntent);
                }
                break;
            case R.id.tv_header_left:
                if (!dismissScorePopupWindow()){
                    onBackPressed();
                }
                break;
            case R.id.rl_name:
                if (!dismissScorePopupWindow()){
                    Intent intent = new Intent(this, TableNameEditActivity.class);
                    intent.putExtra("TableId", mTableId);
                    intent.putExtra("TableName", mTableInfo != null ? mTableInfo.getTableName() : "");
                    startActivityForResult(intent, REQUEST_EDIT_TABLE_NAME);
                }
                break;
            // Only the owner gets the invite dialog. Seat 1 passes 3, seat 2 passes 2 and seat 3
            // passes 1.
            case R.id.iv_avatar_01:
                if (!dismissScorePopupWindow()){
                    if (isOwner) {
                        mInviteDialog.showWithLimitMax(3);
                    }
                }
                break;
            case R.id.iv_avatar_02:
                if (!dismissScorePopupWindow()){
                    if (isOwner) {
                        mInviteDialog.showWithLimitMax(2);
                    }
                }
                break;
            case R.id.iv_avatar_03:
                if (!dismissScorePopupWindow()){
                    if (isOwner) {
                        mInviteDialog.showWithLimitMax(1);
                    }
                }
                break;
            // During a countdown a tap cancels it and disables the button. Otherwise it sends the
            // start request.
            case R.id.tv_start:
                if (!dismissScorePopupWindow()){
                    if (mWaitStartGame) {
                        mStartGameCountDownTimer.cancel();
                        mWaitStartGame = false;
                        tv_start.setText("已取消开台");
                        tv_start.setEnabled(false);
                    }else{
                        requestStartGame();
                    }
                }
                break;
            case R.id.tv_score:
                if (!dismissScorePopupWindow()){
                    showScorePopupWindow();
                }
                break;
            // Both buttons only close the popup. The score label is already kept current by
            // onItemSelected.
            case R.id.playgame_btn_cancel:
                dismissScorePopupWindow();
                break;
            case R.id.playgame_btn_ok:
                dismissScorePopupWindow();
                break;
        }
    }

    /**
     * Shows the popup at the bottom and dims the window with a half-transparent black foreground
     * (alpha 0x80). It returns whether the popup was opened.
     */
    private boolean showScorePopupWindow() {
        boolean result = false;
        if (mScorePopupWindow != null && !mScorePopupWindow.isShowing()) {
            mScorePopupWindow.showAtLocation(tv_score, Gravity.BOTTOM, 0, 0);
            FrameLayout container = (FrameLayout) getWindow().getDecorView();
            container.setForeground(new ColorDrawable(Color.argb(0x80, 0x00, 0x00, 0x00)));
            result = true;
        }
        return result;
    }

    /**
     * Returns true only if the popup was showing and has now been closed. Callers use that result
     * to treat the event as used up.
     */
    private boolean dismissScorePopupWindow() {
        boolean result = false;
        if (mScorePopupWindow != null && mScorePopupWindow.isShowing()) {
            result = true;
        }
        if (result){
            FrameLayout container = (FrameLayout) getWindow().getDecorView();
            container.setForeground(new ColorDrawable(Color.argb(0x00, 0x00, 0x00, 0x00)));
            mScorePopupWindow.dismiss();
        }
        return result;
    }

    private EMGroup group;
    private TabGroupListener groupListener;
    private int chatType;

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter only exists after groupchat has run, so before the first table response this
        // only registers the listener.
        if (adapter != null) {
            adapter.refresh();
            listView.smoothScrollToPosition(listView.getCount() - 1);
        }
        // Registered on every resume; removed on pause (BaseActivity) and in onDestroy.
        EMChatManager.getInstance().registerEventListener(this,
                new EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventNewMessage, EMNotifierEvent.Event.EventOfflineMessage,
                        EMNotifierEvent.Event.EventDeliveryAck, EMNotifierEvent.Event.EventReadAck});
    }

    /**
     * Can be called from any thread, because the refresh is posted to the UI thread.
     */
    public void refreshChatUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                        adapter.refresh();
                        listView.smoothScrollToPosition(listView.getCount() - 1);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sInstance = null;
        EMChatManager.getInstance().unregisterEventListener(this);
        SocketManager.getInstance().removeMessageListener(this);
        if (groupListener != null) {
            EMGroupManager.getInstance().removeGroupChangeListener(groupListener);
        }
        dismissScorePopupWindow();
        if (mInviteDialog != null && mInviteDialog.isShowing()) {
            mInviteDialog.dismiss();
        }
        if (mQuitDialog != null && mQuitDialog.isShowing()){
            mQuitDialog.dismiss();
        }

        if (mStartGameCountDownTimer != null) {
            mStartGameCountDownTimer.cancel();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dismissScorePopupWindow()) {
            return true;
        }
        if (mInviteDialog.isShowing()) {
            mInviteDialog.dismiss();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Counts players with joining status 0 and needs at least two. Example: one seated and one
     * waiting gives 1, so starting stays off.
     */
    private boolean canStartGame() {
        boolean canGame = true;
        int playerNum = 0;
        for (TableBean.TablePlayer p : mPlayers) {
            if (p.getJoining() == 0) {
                playerNum++;
            }
        }
        if (playerNum <= 1) {
            canGame = false;
        }
        return canGame;
    }

    @Override
    public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
        tv_score.setText(mWheelViewMain.getSelectedItem() + "," + mWheelViewBet.getSelectedItem());
    }

    @Override
    public void onNothingSelected(TosAdapterView<?> parent) {

    }

    @Override
    public void onBackPressed() {
        if (!dismissScorePopupWindow()){
            if (!isRequest) {
                super.onBackPressed();
                return;
            }
            if (isOwner || isQuitTable) {
                super.onBackPressed();
            } else {
                // 退出房间
                if (mQuitDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(isOwner ? "解散桌子?" : "退出桌子?");
                    builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isOwner) {
                                requestDeleteTable(mTableId);
                            } else {
                                requestQuitTable(mTableId);
                            }
                        }
                    });
                    builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mQuitDialog.dismiss();
                        }
                    });
                    mQuitDialog = builder.create();
                }
                mQuitDialog.show();
            }
        }

    }
    private Dialog mQuitDialog;

    /**
     * Lets other code leave the screen with Activity's own back handling, skipping the popup check
     * and the quit confirmation.
     */
    void superOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onMessage(String type, String message) {
        switch (String.valueOf(type)) {
            case SocketManager.EVENT_EXPRIE_JOIN:
                tableDetail(mTableId);
                Utils.toast("玩家长时间未加入,已自动退出");
                break;
            case SocketManager.EVENT_TABLE_JOIN_NOTICE:
                Gson gson = new Gson();
                MessageBean msg = gson.fromJson(message, MessageBean.class);
                if (msg != null && Objects.equals(mTableId, msg.getTableId())) {
                    if (msg.getType() == 2 || msg.getType() == 1) {
                        tableDetail(mTableId);
                    }
                    if (msg.getType() == 4) {
                        Utils.toast("该牌桌已被房主解散!");
                        finish();
                    }
                }
                Utils.toast(type + ":" + message);
                break;
            case SocketManager.EVENT_TABLE_MESSAGE:
                break;
        }
    }

    @Override
    public void onInvite(int type, List<User> inviteFriends) {
        mInviteDialog.dismiss();
        switch (type) {
            // 通讯录
            case R.id.tv_address: {
                Intent intent = new Intent(this, FriendsActivity.class);
                intent.setAction(FriendsActivity.ACTION_INVITE_FRIEND_JOIN_TABLE);
                intent.putExtra("TableId", mTableId);
                intent.putExtra("GameName", mTableInfo.getGameName());
                startActivityForResult(intent, REQUEST_INVITE_FRIEND_JOIN_TABLE);
                break;
            }
            // 微信好友
            case R.id.tv_wechat:
                shareToWechatFriends();
                break;
            // QQ好友
            case R.id.tv_qq:
                shareToQQFriends();
                break;
            // IM好友
            case R.id.tv_invite: {
                for (User friend : inviteFriends) {
                    SocketManager.getInstance().inviteFriendJoinTable(friend.getUsername(), mTableId, mTableInfo.getGameName());
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tableDetail(mTableId);
                    }
                }, 1000);
                break;
            }
        }

    }

    /**
     * Shares the invite link as a webpage card to a single WeChat chat (WXSceneSession) with the
     * launcher icon as thumbnail. The current time in milliseconds gives each request its own
     * transaction id.
     */
    private void shareToWechatFriends() {
        if (!myWxApi.isWXAppInstalled()) {
            Toast.makeText(this, "请先下载安装微信客户端", Toast.LENGTH_SHORT).show();
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = Utils.createInviteJoinTableUrl(mTableId);
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = Me.getInstance().getNick() + "邀请你加入线下牌桌";
            msg.description = "不要走，决战到天亮。";
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            msg.setThumbImage(thumb);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            myWxApi.sendReq(req);
        }
    }


    /**
     * Reports how a QQ share ended with a toast. Errors are also logged with their code, message
     * and detail.
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object o) {
            Toast.makeText(TableDetailsActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(UiError uiError) {
            Toast.makeText(TableDetailsActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
            Log.i("onError:", "code:" + uiError.errorCode + ", msg:"
                    + uiError.errorMessage + ", detail:" + uiError.errorDetail);
        }

        @Override
        public void onCancel() {
            Toast.makeText(TableDetailsActivity.this, "取消分享", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a QQ share with req_type 1, a title built from the user's nick and the same invite
     * link as the WeChat share. The result arrives in a new BaseUiListener.
     */
    private void shareToQQFriends() {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", Me.getInstance().getNick() + "邀请你加入线下牌桌");
        params.putString("summary", "线下牌桌");
        params.putString("targetUrl", Utils.createInviteJoinTableUrl(mTableId));
        params.putString("imageUrl", "http://imgcache.qq.com/qzone/space_item/pre/0/66768.gif");
        params.putString("appName", "线下牌桌");
        myTencent.shareToQQ(TableDetailsActivity.this, params, new BaseUiListener());
    }


    /**
     * 软键盘打开时: 没有群组则收起键盘, 否则跳转到群聊界面
     */
    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
        // Keyboard changes while the screen is paused are ignored, for example when the group chat
        // screen opened here has the keyboard up.
        if (isPause()) {
            return;
        }
        // With no group yet the keyboard is hidden after 200 ms. With a group the typing moves to
        // the full group chat screen.
        if (mGroupId == null) {
            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    IBinder token = getWindow().getDecorView().getWindowToken();
                    if (inputManager != null && token != null)
                        inputManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);

                }
            }, 200);
        } else {
            Intent jumpToGroupIntent = new Intent(this, GroupChatActivity.class);
            jumpToGroupIntent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
            jumpToGroupIntent.putExtra("groupId", mGroupId);
            startActivity(jumpToGroupIntent);
        }
    }

    @Override
    public void onSoftKeyboardClosed() {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        if (!ignoreStrangerDialog) {
            ignoreStrangerDialog = true;
            if (mEnableStrangerDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示");
                builder.setMessage("是否允许陌生人加入牌桌?");
                mEnableStrangerDialog = builder.create();
            }
            if (isChecked) {
                mEnableStrangerDialog.setButton(Dialog.BUTTON_NEGATIVE, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String city = App.getInstance().getCity();
                        if (city != null) {
                            requestUpdateTable(mTableId, null, null, city,
                                    String.valueOf(App.getInstance().getLongitude()), String.valueOf(App.getInstance().getLatitude()), "1", null);
                        } else {
                            requestUpdateTable(mTableId, null, null, null,
                                    null, null, "1", null);
                        }
                        mEnableStrangerDialog.dismiss();
                    }
                });
                mEnableStrangerDialog.setButton(Dialog.BUTTON_NEUTRAL, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reverting the checkbox calls back into this method, but the guard is
                        // still raised because the dismiss listener has not yet run, so the revert
                        // sends nothing.
                        cb_enable_stranger_join.setChecked(!isChecked);
                        mEnableStrangerDialog.dismiss();
                    }
                });
                // Lowering the guard on dismiss lets the next change by the user open the dialog
                // again.
                mEnableStrangerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ignoreStrangerDialog = false;
                    }
                });
                mEnableStrangerDialog.show();
            } else {
                String city = App.getInstance().getCity();
                if (city != null) {
                    requestUpdateTable(mTableId, null, null, city,
                            String.valueOf(App.getInstance().getLongitude()), String.valueOf(App.getInstance().getLatitude()), "0", null);
                } else {
                    requestUpdateTable(mTableId, null, null, null,
                            null, null, "0", null);
                }
            }
        }
    }

    /**
     * Set by onConversationInit. refreshListener reads older pages from it.
     */
    private EMConversation conversation;
    private TextView tv_remain;
    private boolean isloading;


    @Override
    public void onEvent(EMNotifierEvent event) {
        switch (event.getEvent()) {
            case EventNewMessage: {
                //获取到message
                EMMessage message = (EMMessage) event.getData();
                String username = null;
                // 群组消息
                if (message.getChatType() == EMMessage.ChatType.GroupChat || message.getChatType() == EMMessage.ChatType.ChatRoom) {
                    // For group and chat-room messages, getTo() holds the group id. That id is
                    // compared against mGroupId to decide whether to refresh this list or
                    // raise a notification.
                    username = message.getTo();
                }
                if (username != null && username.equals(mGroupId)) {
                    refreshUIWithNewMessage();
                    //声音和震动提示有新消息
                    HXClientSDKhepler.getInstance().getNotifier().viberateAndPlayTone(message);
                } else {
                    // 如果消息不是和当前聊天ID的消息
                    HXClientSDKhepler.getInstance().getNotifier().onNewMsg(message);
                }
                break;
            }
            // Delivery acks, read acks and offline messages only redraw the list, without moving
            // the selection.
            case EventDeliveryAck: {
                //获取到message
                EMMessage data = (EMMessage) event.getData();
                refreshUI();
                break;
            }
            case EventReadAck: {
                //获取到message
                EMMessage data = (EMMessage) event.getData();
                refreshUI();
            }
            break;
            case EventOfflineMessage: {
                refreshUI();
                break;
            }
            default:
        }
    }

    /**
     * Refreshes and selects the last message, so a new message scrolls into view. It does nothing
     * before groupchat has created the adapter.
     */
    public void refreshUIWithNewMessage() {
        if (adapter == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.refreshSelectLast();
            }
        });
    }

    /**
     * Plain refresh without moving the selection. It does nothing until the adapter exists.
     */
    public void refreshUI() {
        if (adapter == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.refresh();
            }
        });
    }

    /**
     * After 1000 ms the spinner stops. An older page is loaded only when the list is at its top,
     * no load is running and more data may exist. The oldest shown message is the anchor, and any
     * exception, such as an empty adapter, ends the load with nothing changed.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((SwipeRefreshLayout) findViewById(R.id.swipe_layout)).setRefreshing(false);
                    if (listView.getFirstVisiblePosition() == 0 && !isloading
                            && haveMoreData) {
                        List<EMMessage> messages = null;
                        try {
                            messages = conversation.loadMoreGroupMsgFromDB(adapter.getItem(0).getMsgId(),
                                    pagesize);
                        } catch (Exception e1) {
                            return;
                        }
                        // A full page of 10 keeps haveMoreData, while a short page such as 7, or
                        // an empty one, clears it. refreshSeekTo keeps the last newly loaded
                        // message in view.
                        if (messages.size() > 0) {
                            adapter.notifyDataSetChanged();
                            adapter.refreshSeekTo(messages.size() - 1);
                            if (messages.size() != pagesize) {
                                haveMoreData = false;
                            }
                        } else {
                            haveMoreData = false;
                        }
                        isloading = false;
                    } else {
                        Toast.makeText(
                                TableDetailsActivity.this,
                                getResources().getString(R.string.no_more_messages),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }, 1000);
        }
    };
}
