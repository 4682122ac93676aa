/*
 * Runs the waiting room shown before an offline card game starts. It keeps a roster of seated and
 * invited players, draws it into six fixed player rows, and turns user actions into table create,
 * join, detail, quit and start requests. The action of the incoming intent, handled in init,
 * decides the starting roster and button states. After that, two sources feed the same roster:
 * HTTP replies, handled in onSuccess by request tag, and socket events, handled in onMessage.
 * Server table details rebuild the whole roster in updateWithTableInfo, while socket events patch
 * single entries and then call updateUsers to redraw. Once a start request succeeds, the game app
 * is launched through a package-targeted intent that carries the table's offline key.
 */
package com.torvator.offlinegambling.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;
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
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.util.ViewHelper;
import com.torvator.offlinegambling.widget.AsyncRoundedImageView;
import com.torvator.offlinegambling.widget.NoticeDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Acts as click listener for its own views and as the callback for every NetClient request it
 * makes, which are told apart by the TAG_ values. It is also a socket listener, registered in
 * onCreate and removed in onDestroy.
 */
public class WaitStartActivity extends BaseActivity implements View.OnClickListener,
        RequestWrapper.RequestListener, SocketManager.MessageListener {
    /**
     * Extra names shared with the screens that start this one or are started from it; init and
     * createTableWithPlayers read them, and the invite picker and game selector intents are
     * written with them.
     */
    public static final String KEY_BUNDLE_DATA = "key_bundle_data";
    public static final String KEY_PLAYERS = "Players";
    public static final String KEY_INVITE_USERS = "InviteUsers";
    public static final String KEY_INVITE_QQ = "QQ";
    public static final String KEY_INVITE_WECHAT = "WeChat";
    public static final String KEY_INVITE_CONTACTS = "Contacts";
    public static final String KEY_JOINED_USERS = "JoinedUsers";
    public static final String KEY_PLAYER_MAX = "PlayerMax";
    public static final String KEY_PLAYER_MIN = "PlayerMin";
    public static final String KEY_GAME_PACKAGE = "Package";
    public static final String KEY_TABLE_ID = "TableId";
    public static final String KEY_INVITE_BY = "InviteBy";
    public static final String KEY_JOIN_TYPE = "JoinType";

    /**
     * Intent actions; init switches on the action to decide how the roster is seeded.
     * ACTION_ADD_FRIENDS is set on the intent sent to the invite picker and is not handled here.
     */
    public static final String ACTION_WAS_INVITED = "was_invited";
    public static final String ACTION_JOIN_TABLE = "join_table";
    public static final String ACTION_COME_BACK = "come_back";
    public static final String ACTION_CREATE_WITH_INVITE = "create_with_invite";
    public static final String ACTION_RE_CREATE_WITH_INVITE = "re_create_with_invite";
    public static final String ACTION_ADD_FRIENDS = "action_add_friends";
    public static final String ACTION_RE_INVITE = "re_invite";
    public static final int REQUEST_INVITE = 1001;

    /**
     * Six row holders, one per on-screen seat; this size caps how many roster players and invite
     * placeholders can be drawn.
     */
    private ViewHolder[] mPlayerViews = new ViewHolder[6];
    private TextView tv_tips;
    private Button btn_launch;
    private TextView tv_cancel;
    private TextView tv_confirm;
    /**
     * Roster behind the rows. updateUsers sorts it in place, so positions change on every redraw,
     * and row 0 reads its first element, so it must hold at least one entry before updateUsers
     * runs.
     */
    private List<Player> mPlayers = new ArrayList<Player>();
    private BitmapUtils mAvatarUtils = ViewHelper.getBitmapUtils(R.drawable.default_avatar);
    private String mTableId;
    private TableBean mTable;
    /**
     * Invites sent outside the friend list carry no username, so they appear only as unnamed
     * placeholder rows and never enter mPlayers.
     */
    private boolean mHasInviteQQUser = false;
    private boolean mHasInviteWeChatUser = false;
    private List<String> mInviteContactsUser;
    private Dialog mDisinviteDialog;
    private int mPlayerMax;
    private int mPlayerMin;
    /**
     * True once the local user counts as seated. It shows row 0, makes cancel quit instead of
     * refuse, stops confirm from sending another join, and lets detail replies be stored as the
     * app's current table.
     */
    private boolean mIsJoin = false;
    private String mInviteBy;
    private String mJoinType;
    /**
     * Ticks once a second for the life of the activity to show elapsed time since table creation.
     * mStartTime holds that creation time in millis and is filled by updateUsers from mTable.
     */
    private TimeCounter mCounter = new TimeCounter();
    private long mStartTime = 0;
    private Dialog mInstallApplicationDialog;
    private boolean mIsHost;
    private String mPackage;
    private String mAction;
    private boolean mIsOwner;//是否是房主
    /**
     * Tags set on each RequestWrapper so onSuccess and onFailure can tell which request answered.
     */
    private static final int TAG_CREATE = 1;
    private static final int TAG_JOIN = 2;
    private static final int TAG_DETAILS = 3;
    private static final int TAG_QUIT = 4;
    private static final int TAG_START = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The enter animation is set before super.onCreate; onBackPressed and onPause set the
        // reverse slide.
        overridePendingTransition(R.anim.slide_in_from_top, R.anim.staystill);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait_start);
        tv_tips = (TextView) find(R.id.tv_tips);
        btn_launch = (Button) find(R.id.btn_launch);
        tv_cancel = (TextView) find(R.id.tv_cancel);
        tv_confirm = (TextView) find(R.id.tv_confirm);
        // Rows are found by resource name, row_01 to row_06, so the layout must define those ids;
        // each row starts hidden until updateUsers fills it.
        for (int i = 0; i < mPlayerViews.length; i++) {
            int id = getResources().getIdentifier("row_0" + (i + 1), "id", App.getInstance().getPackageName());
            ViewHolder viewHolder = new ViewHolder(find(id));
            mPlayerViews[i] = viewHolder;
            viewHolder.root.setVisibility(View.GONE);
            viewHolder.iv_disinvite.setOnClickListener(this);
        }
        find(R.id.iv_shrink).setOnClickListener(this);
        find(R.id.iv_add).setOnClickListener(this);

        tv_cancel.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
        btn_launch.setOnClickListener(this);
        // init runs after every view and listener is in place because it writes to the views
        // directly and may post requests whose replies update them.
        init(getIntent());
        SocketManager.getInstance().addMessageListener(this);
        // The counter starts paused; onTick still updates the tip while mIsJoin is false.
        mCounter.start();
    }

    private boolean mAcceptInvitation;

    /**
     * Called when a running instance receives a new intent, and init reapplies the new action to
     * the current state. ACTION_RE_INVITE adds to the roster, while the other handled actions
     * clear it first.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        overridePendingTransition(R.anim.slide_in_from_top, R.anim.staystill);
        super.onNewIntent(intent);
        init(intent);
    }

    /**
     * String.valueOf turns a null action into the text "null", which matches no case, so an intent
     * without an action leaves all state unchanged.
     */
    protected void init(Intent intent) {
        mAction = String.valueOf(intent.getAction());
        L.e("进入WaitStartActivity:" + mAction);
        switch (mAction) {
            // Invitation from another user: the roster holds only the local user and the inviter.
            // The inviter is marked joined (0) and the local user stays at -1, so the own row
            // stays hidden until a join succeeds. Table details follow 400 ms later through a post
            // on the decor view.
            case ACTION_WAS_INVITED:
                mPlayers.clear();
                mIsJoin = false;
                L.e("被邀请");
                btn_launch.setText("启动游戏 >>");
                btn_launch.setEnabled(false);
                mTableId = intent.getStringExtra(KEY_TABLE_ID);
                mInviteBy = intent.getStringExtra(KEY_INVITE_BY);
                mJoinType = intent.getStringExtra(KEY_JOIN_TYPE);
                Player player = new Player(mInviteBy);
                player.joining = 0;
                // Name and avatar come from the friend list when the inviter is a friend;
                // otherwise getNick falls back to the username.
                User user = Me.getInstance().getFriendByName(mInviteBy);
                if (user != null) {
                    player.photoUrl = user.getPhotoUrl();
                    player.nick = user.getNick();
                }
                Player p = new Player(Me.getInstance().getUsername());
                p.nick = Me.getInstance().getNick();
                mPlayers.add(p);
                mPlayers.add(player);
                updateUsers();
                tv_tips.setText(player.getNick() + "邀请你玩");
                tv_confirm.setText("加入");
                tv_confirm.setVisibility(View.VISIBLE);
                tv_confirm.setEnabled(true);
                getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestTableDetail(mTableId);
                    }
                }, 400);
                break;
            // Joining a listed table: the KEY_PLAYERS list must be present, since the loop reads
            // it without a null check. The local user is added first and every listed user is
            // shown as joined. No details are requested here; they are requested once the join
            // reply succeeds.
            case ACTION_JOIN_TABLE:
                mPlayers.clear();
                mIsJoin = false;
                btn_launch.setText("启动游戏 >>");
                btn_launch.setEnabled(false);
                mTableId = intent.getStringExtra(KEY_TABLE_ID);
                mInviteBy = intent.getStringExtra(KEY_INVITE_BY);
                mJoinType = intent.getStringExtra(KEY_JOIN_TYPE);
                mPlayerMin = intent.getIntExtra(KEY_PLAYER_MIN, 0);
                mPlayerMax = intent.getIntExtra(KEY_PLAYER_MAX, 0);
                p = new Player(Me.getInstance().getUsername());
                p.nick = Me.getInstance().getNick();
                mPlayers.add(p);
                List<String> userNames = intent.getStringArrayListExtra(KEY_PLAYERS);
                for (String userName : userNames) {
                    Player player1 = new Player(userName);
                    User friend = Me.getInstance().getFriendByName(userName);
                    if (friend != null) {
                        player1.nick = friend.getNick();
                        player1.photoUrl = friend.getPhotoUrl();
                    }
                    L.e("加入好友:" + userName);
                    player1.joining = 0;
                    mPlayers.add(player1);
                }
                L.e("用户数量:" + userNames.size());
                updateUsers();
                tv_confirm.setEnabled(true);
                tv_confirm.setText("加入");
                break;
            // Returning to a table already joined. The local user is not added here, so the sort
            // in updateUsers places them in row 0 only if the KEY_PLAYERS list names them.
            case ACTION_COME_BACK:
                mPlayers.clear();
                mIsJoin = true;
                mTableId = intent.getStringExtra(KEY_TABLE_ID);
                mPlayerMin = intent.getIntExtra(KEY_PLAYER_MIN, 0);
                mPlayerMax = intent.getIntExtra(KEY_PLAYER_MAX, 0);
                userNames = intent.getStringArrayListExtra(KEY_PLAYERS);
                for (String userName : userNames) {
                    Player player1 = new Player(userName);
                    User friend = Me.getInstance().getFriendByName(userName);
                    if (friend != null) {
                        player1.nick = friend.getNick();
                        player1.photoUrl = friend.getPhotoUrl();
                    } else {
                        L.e("不是好友:" + userName);
                    }
                    player1.joining = 0;
                    mPlayers.add(player1);
                }
                // A cached current table with the same id is reused without a request. Otherwise
                // the list from the extras is drawn at once and corrected when details arrive.
                if (App.getInstance().getCurrentTable() != null && Objects.equals(App.getInstance().getCurrentTable().getTableId(), mTableId)) {
                    mTable = App.getInstance().getCurrentTable();
                    updateWithTableInfo(mTable);
                } else {
                    updateUsers();
                    requestTableDetail(mTableId);
                }
                break;
            case ACTION_CREATE_WITH_INVITE:
                createTableWithPlayers(intent);
                break;
            // Offer to start again after a finished game. The intent is kept so the launch button
            // can replay it through createTableWithPlayers. Invitees are set to joining 3 with
            // userstate 0, which setPlayerView draws as dimmed offline rows.
            case ACTION_RE_CREATE_WITH_INVITE:
                mPlayers.clear();
                mIsJoin = true;
                isRecreate = true;
                mCreateWithInviteIntent = intent;
                p = new Player(Me.getInstance().getUsername());
                p.nick = Me.getInstance().getNick();
                mPlayers.add(p);
                userNames = intent.getStringArrayListExtra(KEY_INVITE_USERS);
                for (String userName : userNames) {
                    Player player1 = new Player(userName);
                    User friend = Me.getInstance().getFriendByName(userName);
                    if (friend != null) {
                        player1.nick = friend.getNick();
                        player1.photoUrl = friend.getPhotoUrl();
                    } else {
                        L.e("不是好友:" + userName);
                    }
                    L.e("邀请加入:" + userName);
                    player1.joining = 3;
                    player1.userstate = 0;
                    mPlayers.add(player1);
                }
                updateUsers();

                tv_tips.setText("牌局已结束,是否再发起?");
                btn_launch.setText("发起牌局 >>");
                btn_launch.setEnabled(true);
                break;
            // Adds invitees to the current table without clearing the roster: existing entries go
            // back to joining 1, new ones are appended, and each gets a socket invite. inviteUser
            // reads mTable, so this branch needs a table loaded earlier.
            case ACTION_RE_INVITE:
                mIsJoin = true;
                userNames = intent.getStringArrayListExtra(KEY_INVITE_USERS);
                for (String userName : userNames) {
                    Player player1 = getPlayerByUserName(userName);
                    if (player1 == null) {
                        player1 = new Player(userName);
                        User friend = Me.getInstance().getFriendByName(userName);
                        if (friend != null) {
                            player1.nick = friend.getNick();
                            player1.photoUrl = friend.getPhotoUrl();
                        } else {
                            L.e("不是好友:" + userName);
                        }
                        L.e("邀请加入:" + userName);
                        player1.joining = 1;
                        mPlayers.add(player1);
                    } else {
                        player1.joining = 1;
                    }
                    inviteUser(mTableId, userName);
                }
                // ORed with the earlier flags so placeholders from previous invites stay. Contacts
                // are appended, so a contact invited twice is stored twice, but only one contacts
                // placeholder row is drawn whatever the count.
                mHasInviteQQUser = intent.getBooleanExtra(KEY_INVITE_QQ, false) || mHasInviteQQUser;
                mHasInviteWeChatUser = intent.getBooleanExtra(KEY_INVITE_WECHAT, false) || mHasInviteWeChatUser;
                ArrayList<String> contacts = intent.getStringArrayListExtra(KEY_INVITE_CONTACTS);
                if (contacts != null) {
                    if (mInviteContactsUser == null) mInviteContactsUser = new ArrayList<String>();
                    mInviteContactsUser.addAll(contacts);
                }
                updateUsers();

                tv_tips.setText("正在呼叫...");
                tv_confirm.setVisibility(View.GONE);
                // Details are fetched 400 ms later to refresh the roster from the server.
                getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestTableDetail(mTableId);
                    }
                }, 400);
                break;
        }
    }

    /**
     * Set only by ACTION_RE_CREATE_WITH_INVITE. The launch button consumes both, clearing the flag
     * before replaying the saved intent.
     */
    private boolean isRecreate = false;
    private Intent mCreateWithInviteIntent;

    /**
     * Seeds the roster from invite extras, marks every invitee as being invited (1) and sends a
     * create request; KEY_INVITE_USERS must be present. The invites themselves go out only after
     * the create reply supplies a table id, in the TAG_CREATE branch of onSuccess. The creator
     * counts as seated from the start.
     */
    private void createTableWithPlayers(Intent intent) {
        mPlayers.clear();
        mIsJoin = true;
        Player p = new Player(Me.getInstance().getUsername());
        p.nick = Me.getInstance().getNick();
        mPlayers.add(p);
        List<String> userNames = intent.getStringArrayListExtra(KEY_INVITE_USERS);
        for (String userName : userNames) {
            Player player1 = new Player(userName);
            User friend = Me.getInstance().getFriendByName(userName);
            if (friend != null) {
                player1.nick = friend.getNick();
                player1.photoUrl = friend.getPhotoUrl();
            } else {
                L.e("不是好友:" + userName);
            }
            L.e("邀请加入:" + userName);
            player1.joining = 1;
            mPlayers.add(player1);
        }
        mPlayerMin = intent.getIntExtra(KEY_PLAYER_MIN, 0);
        mPlayerMax = intent.getIntExtra(KEY_PLAYER_MAX, 0);
        mHasInviteQQUser = intent.getBooleanExtra(KEY_INVITE_QQ, false);
        mHasInviteWeChatUser = intent.getBooleanExtra(KEY_INVITE_WECHAT, false);
        mInviteContactsUser = intent.getStringArrayListExtra(KEY_INVITE_CONTACTS);
        mPackage = intent.getStringExtra(KEY_GAME_PACKAGE);
        updateUsers();
        // The name is built after the roster is filled so that it lists every invitee.
        String tableName = createTableName();
        // The description is null and the game name argument is the text "0". Player max and min
        // come from the intent extras and default to 0 when absent.
        requestCreateTable(tableName, null, "0", mPlayerMax, mPlayerMin, mPackage);

        tv_tips.setText("正在呼叫...");
        tv_confirm.setVisibility(View.GONE);
    }

    /**
     * Pairs with onCreate: the listener is removed and the endless counter cancelled, since the
     * counter would otherwise keep ticking after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SocketManager.getInstance().removeMessageListener(this);
        mCounter.cancel();
    }

    /**
     * The dialog is built once and reused, but its views and button listeners are rebound on each
     * call so confirm acts on the player passed this time. Confirm only sends a kick over the
     * socket; the roster changes when the matching type 6 notice comes back through onMessage.
     */
    private void showDisinviteDialog(final Player player) {
        if (mDisinviteDialog == null) {
            mDisinviteDialog = new Dialog(this);
            mDisinviteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mDisinviteDialog.setContentView(R.layout.dialog_disinvite);
        }
        ImageView iv_avatar = (ImageView) mDisinviteDialog.findViewById(R.id.iv_avatar);
        TextView tv_name = (TextView) mDisinviteDialog.findViewById(R.id.tv_name);
        if (player != null) {
            mAvatarUtils.display(iv_avatar, player.getPhotoUrl());
            tv_name.setText(player.getNick());
        } else {
            iv_avatar.setImageResource(R.drawable.default_avatar);
            tv_name.setText(null);
        }
        mDisinviteDialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDisinviteDialog.dismiss();
            }
        });
        mDisinviteDialog.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDisinviteDialog.dismiss();
                if (player != null) {
                    SocketManager.getInstance().kick(mTableId, player.getUserName());
                }
            }
        });
        mDisinviteDialog.show();
    }

    /**
     * Redraws every row from mPlayers and the invite flags, and resumes the elapsed-time counter
     * once a table is known. It is the one path from roster state to views, so every roster change
     * in this class is followed by a call here or through updateWithTableInfo.
     */
    private void updateUsers() {
        // Sort order: the local user comes first. Then a player whose joining is 0 to 4 ranks
        // ahead of one whose joining is not. When neither rule decides, the two username hash
        // codes are subtracted. Example: [B joining 5, me, C joining 1] sorts to me, C, B, which
        // leaves B hidden in the third row.
        Collections.sort(mPlayers, new Comparator<Player>() {
            @Override
            public int compare(Player lhs, Player rhs) {
                int value;
                if (Me.getInstance().getUsername().equals(lhs.getUserName())) {
                    value = -1;
                } else if (Me.getInstance().getUsername().equals(rhs.getUserName())) {
                    value = 1;
                } else if (lhs.getJoining() == 0 || lhs.getJoining() == 1 || lhs.getJoining() == 2 || lhs.getJoining() == 3 || lhs.getJoining() == 4) {
                    value = -1;
                } else if (rhs.getJoining() == 0 || rhs.getJoining() == 1 || rhs.getJoining() == 2 || rhs.getJoining() == 3 || rhs.getJoining() == 4) {
                    value = 1;
                } else {
                    value = lhs.getUserName().hashCode() - rhs.getUserName().hashCode();
                }
                return value;
            }
        });
        for (int i = 0; i < mPlayerViews.length; i++) {
            ViewHolder viewHolder = mPlayerViews[i];
            // Row 0 always stands for the local user. It shows the fixed label and the logged-in
            // photo, is visible only when mIsJoin is true, and never shows waiting, playing or
            // offline marks.
            if (i == 0) {
                Player player = mPlayers.get(i);
                setPlayerView(viewHolder, mIsJoin, "我", Me.getInstance().getPhotoUrl(), false, false, false, player);
            } else if (i < mPlayers.size()) {
                Player player = mPlayers.get(i);
                int joining = player.getJoining();
                setPlayerView(viewHolder, (joining == 0 || joining == 1 || joining == 2 || joining == 3 || joining == 4),
                        player.getNick(), player.getPhotoUrl(), joining == 1, player.getUserstate() == 3, joining == 2 || joining == 3 || joining == 4, player);
            } else {
                // Rows past the roster are hidden and cleared, which also resets any placeholder
                // drawn there on an earlier pass.
                setPlayerView(viewHolder, false, null, null, false, false, false, null);
            }
        }
        // Placeholders follow the roster in the order QQ, WeChat, contacts, each taking the next
        // row while one is free. Example: three roster entries with QQ and contacts flagged fill
        // rows 3 and 4; with six entries no placeholder is drawn.
        int index = mPlayers.size();
        if (mHasInviteQQUser && index < mPlayerViews.length) {
            ViewHolder viewHolder = mPlayerViews[index];
            setPlayerView(viewHolder, true, "QQ用户", null, true, false, false, null);
            index++;
        }
        if (mHasInviteWeChatUser && index < mPlayerViews.length) {
            ViewHolder viewHolder = mPlayerViews[index];
            setPlayerView(viewHolder, true, "微信用户", null, true, false, false, null);
            index++;
        }
        if (mInviteContactsUser != null && mInviteContactsUser.size() > 0 && index < mPlayerViews.length) {
            ViewHolder viewHolder = mPlayerViews[index];
            setPlayerView(viewHolder, true, "联系人用户", null, true, false, false, null);
            index++;
        }
        // The table's create time is converted to millis for onTick, and resuming here is what
        // starts the timer once a table exists.
        if (mTable != null) {
            mStartTime = Utils.dateTimeToMillis(mTable.getCreateTime());
            if (mCounter.isPause()) {
                mCounter.resume();
            }
        }
    }

    /**
     * Rebuilds the roster from server table data and sets the launch button. Launch is enabled
     * only if the local user is joined and more than one player counts as joined; here joined
     * means joining 0, or joining 3 with userstate 3. Example: me at 0 and a friend at 3 with
     * userstate 3 give a count of 2 and enable launch. Me alone gives 1, which disables launch and
     * shows the not-enough-players tip.
     */
    private void updateWithTableInfo(TableBean table) {
        boolean isJoin = false;
        int joinAndPlayingCount = 0;
        // With no table or no player list, the current roster is kept and isJoin stays false, so
        // launch ends disabled.
        if (table != null && table.getPlayers() != null) {
            // The roster is cleared first, so entries added locally from socket events are
            // replaced by the server's view.
            mPlayers.clear();
            mIsOwner = Objects.equals(table.getOwner(), Me.getInstance().getUsername());
            for (TableBean.TablePlayer p : table.getPlayers()) {
                boolean isUpdate = false;
                // A username that appears twice in the table data updates its first entry instead
                // of adding a second row, though the count below still counts each occurrence.
                for (Player tp : mPlayers) {
                    if (Objects.equals(tp.getUserName(), p.getUsername())) {
                        tp.nick = p.getNick();
                        tp.photoUrl = p.getPhotoUrl();
                        tp.joining = p.getJoining();
                        tp.userstate = p.getUserstate();
                        isUpdate = true;
                        break;
                    }
                }
                if (!isUpdate) {
                    Player player = new Player(p.getUsername());
                    player.nick = p.getNick();
                    player.photoUrl = p.getPhotoUrl();
                    player.joining = p.getJoining();
                    player.userstate = p.getUserstate();
                    mPlayers.add(player);
                }
                if (p.getJoining() == 0 || ((p.getJoining() == 3 && p.getUserstate() == 3))) {
                    joinAndPlayingCount++;
                }
                // Only the local user's own entry sets isJoin; if it appears more than once, the
                // last one decides.
                if (TextUtils.equals(p.getUsername(), Me.getInstance().getUsername())) {
                    if (p.getJoining() == 0 || p.getJoining() == 3 && p.getUserstate() == 3) {
                        isJoin = true;
                    } else {
                        isJoin = false;
                    }
                }
            }
            mPlayerMin = table.getPlayerMin();
            mPlayerMax = table.getPlayerMax();
        }

        //人数足够
        btn_launch.setEnabled(isJoin && joinAndPlayingCount > 1);
        if (isJoin && joinAndPlayingCount <= 1) {
            tv_tips.setText("人数不足以开始游戏");
        }
        // Redraw comes last so the rows reflect the rebuilt roster.
        updateUsers();
    }

    /**
     * Applies one row's state. Visibility, player, avatar, name and marks are written on every
     * call, so a reused row carries nothing over from an earlier pass. The mark icon shows the
     * owner badge, but the offline branch overwrites it with the offline badge. Alpha 127 dims
     * waiting and offline avatars, and 255 restores the rest.
     */
    private void setPlayerView(ViewHolder viewHolder, boolean visible, String name, String avatar, boolean isWaitJoin, boolean isPlay, boolean isOffLine, Player player) {
        viewHolder.root.setVisibility(visible ? View.VISIBLE : View.GONE);
        viewHolder.player = player;
        mAvatarUtils.display(viewHolder.iv_avatar, avatar);
        // Ownership is checked against mTable, so no owner badge is drawn before a table is
        // loaded. Placeholder rows pass a null player and never get one.
        boolean isOwner = player != null && mTable != null && Objects.equals(mTable.getOwner(), player.getUserName());
        viewHolder.tv_name.setText(name);
        viewHolder.tv_wait.setVisibility(isWaitJoin ? View.VISIBLE : View.GONE);
        viewHolder.iv_play_mark.setVisibility(isPlay ? View.VISIBLE : View.GONE);
        // The remove button appears only when the local user is owner. It never appears on the
        // local user's own row, on a player in game (userstate 3), or on placeholders, which have
        // no player.
        if (player != null && mIsOwner && !Objects.equals(player.getUserName(), Me.getInstance().getUsername()) && player.userstate != 3) {
            viewHolder.iv_disinvite.setVisibility(View.VISIBLE);
        } else {
            viewHolder.iv_disinvite.setVisibility(View.GONE);
        }
        if (isOwner) {
            viewHolder.iv_mark.setVisibility(View.VISIBLE);
            viewHolder.iv_mark.setImageResource(R.drawable.fangzhu);
        } else {
            viewHolder.iv_mark.setVisibility(View.GONE);
        }
        if (isWaitJoin) {
            viewHolder.iv_avatar.setAlpha(127);
            // The tv_wait background in the row layout must be an AnimationDrawable, or this cast
            // fails.
            AnimationDrawable drawable = (AnimationDrawable) viewHolder.tv_wait.getBackground();
            drawable.start();
        } else if (isOffLine) {
            viewHolder.iv_avatar.setAlpha(127);
            viewHolder.iv_mark.setVisibility(View.VISIBLE);
            viewHolder.iv_mark.setImageResource(R.drawable.lixian);
        } else {
            viewHolder.iv_avatar.setAlpha(255);
        }
    }

    /**
     * Joins the local nick with every other roster nick using commas, then appends labels for QQ
     * and WeChat invites; contact invites are not named. Example: own nick A with invitees B and C
     * and the QQ flag gives A,B,C followed by the QQ label.
     */
    private String createTableName() {
        String tableName = Me.getInstance().getNick();
        for (Player player : mPlayers) {
            if (!Objects.equals(Me.getInstance().getUsername(), player.getUserName())) {
                tableName += "," + player.getNick();
            }
        }
        if (mHasInviteQQUser) {
            tableName += ",QQ用户";
        }
        if (mHasInviteWeChatUser) {
            tableName += ",微信用户";
        }
        return tableName;
    }

    /**
     * Handles socket events. Only table join notices are filtered by mTableId; expiry, invite
     * replies and owner changes act on any message by username. String.valueOf keeps a null event
     * from failing the switch.
     */
    @Override
    public void onMessage(String event, String message) {
        switch (String.valueOf(event)) {
            case SocketManager.EVENT_TABLE_JOIN_NOTICE:
                L.e("玩家加入桌子:" + message);
                MessageBean msg = new Gson().fromJson(message, MessageBean.class);
                if (msg != null && Objects.equals(mTableId, msg.getTableId())) {
                    switch (msg.getType()) {
                        // Type 0, a user was invited: the player is found or appended and set to
                        // joining 1, which draws a waiting row.
                        case 0:
                            L.e("邀请玩家" + msg.getUsername());
                            boolean has = false;
                            Player player = null;
                            for (Player p : mPlayers) {
                                if (Objects.equals(p.getUserName(), msg.getUsername())) {
                                    player = p;
                                    has = true;
                                    break;
                                }
                            }
                            if (!has) {
                                player = new Player(msg.getUsername());
                                mPlayers.add(player);
                            }
                            player.joining = 1;

                            updateUsers();
                            break;
                        // Type 1, a user joined: their entry is set to joining 0 or created, and
                        // details are requested so a new entry gets its name and avatar. Confirm
                        // and launch are then enabled. If the local user's own entry is now 0,
                        // they count as seated and confirm switches to the talk-button label.
                        case 1:
                            boolean isUpdate = false;
                            for (Player p : mPlayers) {
                                if (Objects.equals(p.getUserName(), msg.getUsername())) {
                                    p.joining = 0;
                                    isUpdate = true;
                                    break;
                                }
                            }
                            if (!isUpdate) {
                                Player p = new Player(msg.getUsername());
                                p.joining = 0;
                                mPlayers.add(p);
                            }
                            requestTableDetail(mTableId);
                            updateUsers();

                            //有一个人加入玩家就可以发起游戏了
                            tv_confirm.setVisibility(View.VISIBLE);
                            tv_confirm.setEnabled(true);
                            Player joinedPlayer = getPlayerByUserName(Me.getInstance().getUsername());
                            if (joinedPlayer != null && joinedPlayer.getJoining() == 0) {
                                mIsJoin = true;
                                tv_confirm.setText("按住说话");
                            }
                            btn_launch.setEnabled(true);
                            btn_launch.setText("启动游戏 >>");
                            break;
                        // Type 2, a user left: details are refreshed only when seated. If the
                        // local user left, the screen closes; anyone else is kept but set to
                        // joining 3 with userstate 0, which draws an offline row.
                        case 2:
                            if (mIsJoin) {
                                requestTableDetail(mTableId);
                            }
                            if (Objects.equals(Me.getInstance().getUsername(), msg.getUsername())) {
                                finish();
                            } else {
                                player = null;
                                for (Player p : mPlayers) {
                                    if (Objects.equals(p.getUserName(), msg.getUsername())) {
                                        player = p;
                                        break;
                                    }
                                }
                                if (player != null) {
                                    player.setJoining(3);
                                    player.setUserstate(0);
                                }
                                updateUsers();
                            }

                            break;
                        // Type 3, someone started the game: the player named in startBy gets
                        // userstate 3, which shows the play mark and hides the remove button.
                        case 3:
                            String startBy = msg.getStartBy();
                            Utils.toast("玩家" + startBy + "已进入游戏");
                            Player p = getPlayerByUserName(startBy);
                            if (p != null) {
                                p.userstate = 3;
                                updateUsers();
                            }
                            break;
                        case 4://房主解散桌子
                            Utils.toast("该牌桌已被房主解散!");
                            finish();
                            break;
                        // Refusals and kicks remove the user from both mTable and the roster, so a
                        // later rebuild from mTable does not bring them back.
                        case 5://拒绝邀请
                            if (Objects.equals(Me.getInstance().getUsername(), msg.getUsername())) {
                                finish();
                            } else {
                                if (mTable != null && mTable.getPlayers() != null) {
                                    TableBean.TablePlayer refusePlayer = null;
                                    for (TableBean.TablePlayer tablePlayer : mTable.getPlayers()) {
                                        if (Objects.equals(tablePlayer.getUsername(), msg.getUsername())) {
                                            refusePlayer = tablePlayer;
                                            break;
                                        }
                                    }
                                    mTable.getPlayers().remove(refusePlayer);
                                }
                                // If no roster entry matches, removing null leaves mPlayers
                                // unchanged.
                                mPlayers.remove(getPlayerByUserName(msg.getUsername()));
                                updateUsers();
                            }

                            break;
                        case 6://踢出房间
                            if (Objects.equals(Me.getInstance().getUsername(), msg.getUsername())) {
                                Utils.toast("你被房主踢出房间");
                                finish();
                            } else {
                                if (mTable != null && mTable.getPlayers() != null) {
                                    TableBean.TablePlayer kickPlayer = null;
                                    for (TableBean.TablePlayer tablePlayer : mTable.getPlayers()) {
                                        if (Objects.equals(tablePlayer.getUsername(), msg.getUsername())) {
                                            kickPlayer = tablePlayer;
                                            break;
                                        }
                                    }
                                    mTable.getPlayers().remove(kickPlayer);
                                }
                                mPlayers.remove(getPlayerByUserName(msg.getUsername()));
                                // A kick recomputes the launch state from the trimmed table, while
                                // a refusal only redraws.
                                updateWithTableInfo(mTable);
                            }

                            break;
                        case 7://收到从游戏中回到应用消息
                            // The returning player's joining and userstate are reset to 0, so
                            // their row counts as joined again. An unknown user triggers a detail
                            // request instead.
                            p = getPlayerByUserName(msg.getUsername());
                            L.e("收到回到应用消息:" + p);
                            if (p != null) {
                                p.joining = 0;
                                p.userstate = 0;
                                updateUsers();
                            } else {
                                requestTableDetail(mTableId);
                            }
                            break;
                        case 8://收到进入游戏消息
                            // Joining 5 hides that player's row in updateUsers; an unknown user
                            // again falls back to a detail request.
                            p = getPlayerByUserName(msg.getUsername());
                            if (p != null) {
                                p.setJoining(5);
                                updateUsers();
                            } else {
                                requestTableDetail(mTableId);
                            }
                            break;
                    }
                }
                break;
            // The toast is shown before parsing, so it appears even if the body parses to null. A
            // timed-out local user closes the screen; another player is set to joining 2 and drawn
            // offline.
            case SocketManager.EVENT_EXPRIE_JOIN:
                Utils.toast("玩家长时间未加入,已自动退出");
                msg = new Gson().fromJson(message, MessageBean.class);
                if (msg != null) {//将玩家超时退回
                    Player player = getPlayerByUserName(msg.getUsername());
                    if (TextUtils.equals(msg.getUsername(), Me.getInstance().getUsername())) {
                        finish();
                    } else if (player != null) {
                        player.joining = 2;
                        updateUsers();
                    }
                }
                break;
            // Any state other than 1 is handled as the invitee being at another table: their row,
            // if present, turns offline (joining 2).
            case SocketManager.EVENT_INVITE_RESP:
                msg = new Gson().fromJson(message, MessageBean.class);
                if (msg != null && msg.getState() != 1) {
                    Player player = getPlayerByUserName(msg.getInviteuser());
                    if (player != null) {
                        player.joining = 2;
                        updateUsers();
                        Utils.toast("玩家" + player.getNick() + "正在其他牌桌中");
                    } else {
                        Utils.toast("玩家" + msg.getInviteuser() + "正在其他牌桌中");
                    }
                }
                break;
            case SocketManager.EVENT_TABLE_MESSAGE:
                break;
            // The cached table and mIsOwner are updated at once, so badges and remove buttons
            // redraw before the detail reply arrives.
            case SocketManager.EVENT_TABLE_OWNER_CHANGE:
                msg = new Gson().fromJson(message, MessageBean.class);
                L.e("更换房主:" + message + ",mTable:" + mTable + ",msg=" + msg);
                if (msg != null) {
                    if (mTable != null) mTable.setOwner(msg.getNewOwner());
                    mIsOwner = Objects.equals(msg.getNewOwner(), Me.getInstance().getUsername());
                    updateUsers();
                    requestTableDetail(mTableId);
                }
                break;
        }
    }

    /**
     * Linear search by username that returns the first match or null; each caller checks for null
     * or passes it on to remove.
     */
    Player getPlayerByUserName(String userName) {
        Player player = null;
        for (Player p : mPlayers) {
            if (Objects.equals(p.getUserName(), userName)) {
                player = p;
                break;
            }
        }
        return player;
    }

    /**
     * Sends the create request; the literal 5 and "100" are passed unchanged to
     * NetClient.createTable.
     */
    private void requestCreateTable(String tableName, String desc, String gameName, int players, int minPlayer, String packageName) {
        NetClient.getInstance().createTable(tableName, desc, gameName, 5, "100", players, minPlayer, packageName, new RequestWrapper(this).setTag(TAG_CREATE));
    }

    private void requestJoinTable(String tableId, String inviteBy, String joinType) {
        NetClient.getInstance().joinTable(tableId, inviteBy, joinType, new RequestWrapper(this).setTag(TAG_JOIN));
    }

    /**
     * Detail replies land in the TAG_DETAILS branch of onSuccess, which rebuilds the roster; many
     * paths call this after a change instead of patching rows themselves.
     */
    private void requestTableDetail(String tableId) {
        NetClient.getInstance().tableDetail(tableId, new RequestWrapper(this).setTag(TAG_DETAILS));
    }

    private void requestStartGame(String tableId) {
        NetClient.getInstance().startGame(tableId, new RequestWrapper(this).setTag(TAG_START));
    }

    /**
     * Sends a socket invite tagged with the current table's game name, so mTable must be non-null.
     * The local user is skipped, which lets callers loop over the whole roster including
     * themselves.
     */
    private void inviteUser(String tableId, String userName) {
        L.e("邀请:玩家=" + userName + ",tableId=" + tableId + ",mTable=" + mTable);
        if (Objects.equals(Me.getInstance().getUsername(), userName)) {
            L.e("不能邀请自己");
        } else {
            SocketManager.getInstance().inviteFriendJoinTable(userName, tableId, mTable.getGameName());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The ViewHolder constructor stored the holder as the icon's tag, so the row's current
            // player is reached without searching.
            case R.id.iv_disinvite:
                L.e("取消邀请!");
                ViewHolder holder = (ViewHolder) v.getTag();
                if (holder != null) {
                    showDisinviteDialog(holder.player);
                }
                break;
            // Only a user not yet seated sends a join. Confirm stays disabled until the reply
            // arrives, and onFailure re-enables it.
            case R.id.tv_confirm:
                if (!mIsJoin) {
                    requestJoinTable(mTableId, mInviteBy, mJoinType);
                    tv_confirm.setEnabled(false);
                }
                break;
            case R.id.tv_cancel:
                // Before quitting, the current enabled states of launch and confirm are saved in
                // their tags so both the TAG_QUIT reply and a failure can restore them.
                if (mIsJoin) {
                    showProcessDialog("退出中...");
                    tv_cancel.setText("退出中...");
                    tv_cancel.setEnabled(false);
                    btn_launch.setTag(btn_launch.isEnabled());
                    tv_confirm.setTag(tv_confirm.isEnabled());
                    btn_launch.setEnabled(false);
                    tv_confirm.setEnabled(false);
                    NetClient.getInstance().quitTable(mTableId, Me.getInstance().getUsername(), "0", new RequestWrapper(this).setTag(TAG_QUIT));
                } else {
                    SocketManager.getInstance().refuseTable(mTableId, mInviteBy);
                    onBackPressed();
                }
                break;
            case R.id.iv_shrink:
                onBackPressed();
                break;
            case R.id.btn_launch:
                // After a finished game the button first replays the saved create intent, then
                // stays disabled until a later join notice or table update enables it. Otherwise
                // it requests a start, unless the game app is missing and the install dialog is
                // shown instead.
                if (isRecreate) {
                    isRecreate = false;
                    createTableWithPlayers(mCreateWithInviteIntent);
                    btn_launch.setText("启动游戏 >>");
                    btn_launch.setEnabled(false);
                } else {
                    Utils.toast("开始游戏!" + (mTable != null));
                    if (mTable != null) {
                        if (!showInstallApplicationDialog(mTable.getPackageName())) {
                            requestStartGame(mTable.getTableId());
                        }
                    }
                }
                break;
            case R.id.iv_add:
                L.e("点击邀请");
                // Only the owner may invite. Remaining capacity is mPlayerMax minus joined players
                // (joining 0) and pending players (1 to 4); entries at 5 or -1 are not counted.
                // Example: max 6 with 2 joined and 1 pending passes 3 to the picker as its limit.
                if (!mIsOwner) {
                    Utils.toast("非房主不可以邀请");
                    return;
                }
                // users lists names the picker must not offer again, and joinedUsers lists those
                // already seated.
                ArrayList<String> users = new ArrayList<String>();
                ArrayList<String> joinedUsers = new ArrayList<String>();
                for (Player p : mPlayers) {
                    if (p.getJoining() == 0) {//已加入
                        joinedUsers.add(p.getUserName());
                    } else if (p.getJoining() == 1 || p.getJoining() == 2 || p.getJoining() == 3) {
                        users.add(p.getUserName());
                        L.e("不允许邀请:" + p.getUserName());
                    } else if (p.getJoining() == 4) {
                        users.add(p.getUserName());
                        L.e("不允许邀请:" + p.getUserName());
                    }
                }
                int value = mPlayerMax - users.size() - joinedUsers.size();
                if (value > 0) {
                    Intent intent = new Intent(this,GameInviteContactsActivity.class);
                    intent.setAction(ACTION_ADD_FRIENDS);
                    intent.putStringArrayListExtra(KEY_INVITE_USERS, users);
                    intent.putStringArrayListExtra(KEY_JOINED_USERS, joinedUsers);
                    intent.putExtra(KEY_PLAYER_MAX, value);
                    startActivity(intent);
                } else {
                    L.e("人数不足:" + value + ",mPlayerMax=" + mPlayerMax + ",mPlayerSize=" + mPlayers.size());
                    Utils.toast("已邀请人数达到最大上限");
                }
                break;
        }
    }

    /**
     * Launches the game app by explicit package and a fixed custom action, passing credentials,
     * seat data and the table id as query parameters of a data: URI. members and position come
     * straight from the caller; the only caller passes the table's playerMax and position 0. A
     * launch error such as a missing activity is caught and shown as a toast.
     */
    private void startGame(String pkg, String offlineKey, boolean isHost, int members, int position) {
        Intent intent = new Intent("com.torvator.game.action.launch.com.qunl.dpdz.offline");
        Uri uri = new Uri.Builder()
                .scheme("data")
                .authority("")
                .appendQueryParameter("key", offlineKey)
                .appendQueryParameter("isHost", String.valueOf(isHost))
                .appendQueryParameter("num", String.valueOf(members))
                .appendQueryParameter("username", Me.getInstance().getUsername())
                .appendQueryParameter("password", Me.getInstance().getPassword())
                .appendQueryParameter("position", String.valueOf(position))
                .appendQueryParameter("prefix", "xxp")
                .appendQueryParameter("tableId",mTableId)
                .build();
        intent.setData(uri);
        intent.setPackage(pkg);
        // the uri carries the password, so only the table id is logged
        L.e("启动游戏tableId=" + mTableId);
        try {
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            L.e("启动游戏失败:" + e);
            Utils.toast("启动失败:" + e);
        }
    }

    /**
     * Returns true when the package is not installed and the install dialog was shown, and callers
     * then skip starting. The dialog is built once, but its buttons are rebound on every call so
     * download opens the game selector for the package given this time.
     */
    public boolean showInstallApplicationDialog(final String pkg) {
        boolean isShow = false;
        if (!Utils.checkApplicationIsInstalled(this, pkg)) {
            isShow = true;
            if (mInstallApplicationDialog == null) {
                mInstallApplicationDialog = new Dialog(this);
                Window window = mInstallApplicationDialog.getWindow();
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.BOTTOM);
                window.setWindowAnimations(R.style.Animation_Invite_Dialog);
                // requestFeature must run before the content view is set, because Android rejects
                // feature requests once content has been added.
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.setContentView(R.layout.dialog_install_application);
            }
            mInstallApplicationDialog.findViewById(R.id.tv_down).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mInstallApplicationDialog.dismiss();
                    Intent intent = new Intent(WaitStartActivity.this, GameSelectorActivity.class);
                    intent.setAction(GameSelectorActivity.ACTION_INSTALL);
                    intent.putExtra(KEY_GAME_PACKAGE, pkg);
                    startActivity(intent);
                }
            });
            mInstallApplicationDialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mInstallApplicationDialog.dismiss();
                }
            });
            mInstallApplicationDialog.show();
        }
        return isShow;
    }

    /**
     * Handles every HTTP reply, split by the tag set on its wrapper.
     */
    @Override
    public void onSuccess(RequestWrapper requestWrapper, ResponseInfo<String> responseInfo) {
        L.e("请求成功:Tag=" + requestWrapper.getTag() + ",result:" + responseInfo.result);
        switch (requestWrapper.getTag()) {
            // Create reply: the new table becomes mTable and its id becomes mTableId. Each roster
            // member is then invited, with inviteUser skipping the local user, and details are
            // requested 1000 ms later. A server refusal toasts its result code and shows a notice
            // dialog that closes the screen on confirm. A body that parses to null closes the
            // screen at once.
            case TAG_CREATE:
                Response<TableBean> response = new Gson().fromJson(responseInfo.result, new TypeToken<Response<TableBean>>() {
                }.getType());
                if (response != null && response.isSuccess() && response.hasRecord()) {
                    mTable = response.getRecord();
                    mTableId = mTable.getTableId();
                    for (Player player : mPlayers) {
                        inviteUser(mTableId, player.getUserName());
                    }
                    if (mPlayers.size() > 0) {
                        getWindow().getDecorView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestTableDetail(mTableId);
                            }
                        }, 1000);
                    }
                } else if (response != null && !response.isSuccess()) {
                    Utils.toast(response.getResultCode());
                    NoticeDialog dialog = new NoticeDialog(this, new NoticeDialog.INoticeDialog() {
                        @Override
                        public void sureTask() {
                            WaitStartActivity.this.finish();
                        }
                    });
                    dialog.show();
                } else {
                    Utils.toast("创建失败!");
                    finish();
                }
                break;
            // A successful join seats the user, records the joined state globally, requests
            // details and enables launch and the talk button. A server refusal closes the screen.
            // A null parse changes nothing, so confirm stays disabled from the click.
            case TAG_JOIN:
                Response responseJoin = new Gson().fromJson(responseInfo.result, Response.class);
                if (responseJoin != null) {
                    if (responseJoin.isSuccess()) {
                        mIsJoin = true;
                        Me.getInstance().setHasJoinedTable(true);
                        requestTableDetail(mTableId);
                        L.e("请求详情:" + mTableId);
                        btn_launch.setEnabled(true);
                        btn_launch.setText("启动游戏 >>");
                        tv_confirm.setText("按住说话");
                        tv_confirm.setEnabled(true);
                    } else {
                        Utils.toast(responseJoin.getResultCode());
                        finish();
                    }
                }
                break;
            // Details replace mTable. Only a seated user's table is stored as the app's current
            // table, which ACTION_COME_BACK later reuses without a request.
            case TAG_DETAILS:
                Response<TableBean> responseDetails = new Gson().fromJson(responseInfo.result, new TypeToken<Response<TableBean>>() {
                }.getType());
                if (responseDetails != null && responseDetails.isSuccess()) {
                    mTable = responseDetails.getRecord();
                    if (mTable != null) {
                        mTableId = mTable.getTableId();
                    }
                    if (mIsJoin) {
                        App.getInstance().setCurrentTable(mTable);
                    }
                    updateWithTableInfo(mTable);
                } else if (responseDetails != null) {
                    Utils.toast(responseDetails.getResultCode());
                } else {
                    Utils.toast("获取数据失败!");
                }

                break;
            // Buttons are restored from the tags saved when quit was tapped, before the body is
            // read. On success the table deletion is broadcast and the screen closes 100 ms later
            // with the progress dialog hidden. On a server error the result code is shown and the
            // screen closes at once.
            case TAG_QUIT:
                tv_cancel.setText("取消");
                tv_cancel.setEnabled(true);
                btn_launch.setEnabled(Objects.equals(true, btn_launch.getTag()));
                tv_confirm.setEnabled(Objects.equals(true, tv_confirm.getTag()));
                Response responseQuit = new Gson().fromJson(responseInfo.result, Response.class);
                if (responseQuit.isSuccess()) {
                    Me.getInstance().setHasJoinedTable(false);
                    TableReceiver.sendBroadcast(this, TableReceiver.ACTION_ON_TABLE_DELETE, mTableId, TableReceiver.TABLE_TYPE_FRIEND);
                    mIsJoin = false;
                    Utils.toast("退出桌子成功");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideProcessDialog();
                            finish();
                        }
                    }, 100);
                } else{
                    Utils.toast(responseQuit.getResultCode());
                    finish();
                }
                break;
            // On a successful start the install check runs again before launch, and the game
            // starts with the owner as host.
            case TAG_START:
                L.e("请求开始游戏:" + responseInfo.result);
                Response responseStart = new Gson().fromJson(responseInfo.result, Response.class);
                if (responseStart != null) {
                    if (responseStart.isSuccess()) {
                        if (!showInstallApplicationDialog(mTable.getPackageName())) {
                            startGame(mTable.getPackageName(), mTable.getOfflinekey(), mIsOwner, mTable.getPlayerMax(), 0);
                        }
                    } else {
                        Utils.toast(responseStart.getResultCode());
                    }
                }
                break;
        }
    }

    /**
     * Only create, join and quit failures change state; failed detail or start requests are only
     * logged.
     */
    @Override
    public void onFailure(RequestWrapper requestWrapper, HttpException e, String s) {
        int tag = requestWrapper.getTag();
        L.e("请求失败:" + s + ",tag=" + tag);
        switch (tag) {
            case TAG_CREATE:
                Utils.toast("创建失败!");
                finish();
                break;
            case TAG_JOIN:
                tv_confirm.setEnabled(true);
                break;
            case TAG_QUIT:
                hideProcessDialog();
                btn_launch.setEnabled(Objects.equals(true, btn_launch.getTag()));
                tv_confirm.setEnabled(Objects.equals(true, tv_confirm.getTag()));
                tv_cancel.setText("取消");
                tv_cancel.setEnabled(true);
                L.i("退出失败==msg==" + s);
                Utils.toast("退出失败");
                break;
        }
    }

    /**
     * Back does not finish the activity: the task moves to the background, so this instance, its
     * socket listener and its counter stay alive.
     */
    @Override
    public void onBackPressed() {
        overridePendingTransition(R.anim.staystill, R.anim.slide_out_to_top);

        moveTaskToBack(true);
    }

    /**
     * The exit slide is also set here, so leaving by any route animates upward.
     */
    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.staystill, R.anim.slide_out_to_top);
        super.onPause();
    }

    /**
     * Holds one row's views and the player currently drawn in it; setPlayerView rewrites the
     * player field on every redraw.
     */
    private class ViewHolder {
        public View root;
        public AsyncRoundedImageView iv_avatar;
        public TextView tv_wait;
        public ImageView iv_mark;
        public ImageView iv_disinvite;
        public ImageView iv_play_mark;
        public TextView tv_name;
        public Player player;

        public ViewHolder(View view) {
            this.root = view;
            iv_avatar = (AsyncRoundedImageView) root.findViewById(R.id.iv_avatar);
            tv_wait = (TextView) root.findViewById(R.id.tv_wait);
            iv_mark = (ImageView) root.findViewById(R.id.iv_mark);
            iv_disinvite = (ImageView) root.findViewById(R.id.iv_disinvite);
            iv_play_mark = (ImageView) root.findViewById(R.id.iv_play_mark);
            tv_name = (TextView) root.findViewById(R.id.tv_name);
            // The holder is stored as the remove icon's tag so onClick can reach the row's player.
            iv_disinvite.setTag(this);
        }
    }

    /**
     * Local roster entry. Beyond the values noted on the field, joining 2 to 4 are drawn offline,
     * 5 is hidden after entering the game, and -1 marks a new entry whose state is unset.
     */
    private class Player {
        String nick;
        String photoUrl;
        int joining = -1;//加入状态,0:加入成功,1:邀请中
        int userstate = -1;//用户状态,3:游戏中
        String userName;

        public Player() {
        }

        public Player(String userName) {
            this.userName = userName;
        }

        public int getUserstate() {
            return userstate;
        }

        public void setUserstate(int userstate) {
            this.userstate = userstate;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public int getJoining() {
            return joining;
        }

        public void setJoining(int joining) {
            this.joining = joining;
        }

        public String getPhotoUrl() {
            return photoUrl;
        }

        public void setPhotoUrl(String photoUrl) {
            this.photoUrl = photoUrl;
        }

        /**
         * Falls back to the username, so entries created from socket events without a nick still
         * show a name.
         */
        public String getNick() {
            return nick == null ? getUserName() : nick;
        }

        public void setNick(String nick) {
            this.nick = nick;
        }
    }

    /**
     * CountDownTimer used as an endless one-second ticker; with Long.MAX_VALUE as its length,
     * onFinish is not reached in practice. The pause flag starts set, and only resume, called from
     * updateUsers, clears it.
     */
    private class TimeCounter extends CountDownTimer {
        private boolean mIsPause = true;

        public TimeCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public TimeCounter() {
            this(Long.MAX_VALUE, 1000L);
        }

        public void pause() {
            mIsPause = true;
        }

        public void resume() {
            mIsPause = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks are skipped only while paused and seated, so a seated user sees no timer
            // before a table is loaded. A user not yet seated gets updates even while paused,
            // possibly with mStartTime still 0.
            if (mIsPause && mIsJoin) return;
            // The timer replaces the tip text only when at least two roster entries are joined
            // (joining 0); the loop stops counting at 2.
            int joinNum = 0;
            for (Player player : mPlayers) {
                if (player.getJoining() == 0) {
                    joinNum++;
                }
                if (joinNum > 1) break;
            }
            if (joinNum > 1) {
                String startTime = "";
                try {
                    // The difference is shown as the minutes and seconds of a Date in the default
                    // time zone. With a whole-hour offset, 125,000 ms shows as 02:05, and whole
                    // hours of waiting do not appear in the text.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
                    Date date = new Date(System.currentTimeMillis() - mStartTime);
                    startTime = dateFormat.format(date);
                } catch (Exception e) {

                }
                tv_tips.setText(startTime);
            }
        }

        @Override
        public void onFinish() {

        }

        public boolean isPause() {
            return mIsPause;
        }
    }
}
