/*
 * Shows another user's profile, fetched from the server, and lets the logged-in user chat with
 * that user, befriend them, or invite them to a table. onCreate binds the views, reads the
 * username, tag and statue extras, and starts querryUserInfo. The query callback fills the views,
 * stores nick, photoUrl and isFriends, and sets the labels and visibility of both buttons. A later
 * tap on the confirm button reads isFriends: true opens ChatActivity, and false goes to
 * addFriendsOrAcepteInvite. That method either accepts a pending invitation through the server and
 * the chat SDK, or sends a new contact request, depending on tag. Cancelling the loading dialog
 * calls cancleTask, which aborts the profile query.
 */
package com.torvator.offlinegambling.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.exceptions.EaseMobException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.adapter.PlayGamesAdapter;
import com.torvator.offlinegambling.hxClient.Constant;
import com.torvator.offlinegambling.hxClient.HXClientInit;
import com.torvator.offlinegambling.hxClient.activity.ChatActivity;
import com.torvator.offlinegambling.hxClient.db.InviteMessgeDao;
import com.torvator.offlinegambling.hxClient.domain.InviteMessage;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.PlayGamesBean;
import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.model.bean.UserDetailBean;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.util.DownLoadImageView;
import com.torvator.offlinegambling.util.GetContactsAndSave;
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.widget.HeaderView;
import com.torvator.offlinegambling.widget.LoadingDialog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for both buttons and the header. It is also the loading dialog's
 * callback, so cancelling the dialog reaches cancleTask.
 */
public class UserDetailActivity extends BaseActivity implements View.OnClickListener, LoadingDialog.ILoadingDialog {

    private HeaderView headerview;
    private String username;
    private TextView username_tv;
    private TextView user_name_tv;
    private TextView user_sex_tv;
    private ImageView user_head_im;
    private TextView user_nick_tv;
    private TextView recent_load_tv;
    private TextView adress_tv;
    private TextView register_data_tv;
    private GridView playgame_gv;
    private Button makesure_bt;
    private InviteMessgeDao inviteMessgeDao;
    private Button makesure_inivit;
    private LoadingDialog loadingDialog;
    private TextView user_played_tx;

    // 上个页面传过来的tag
    private String tag;
    /**
     * Starts false and is set only from the profile response, so a confirm tap before that
     * response arrives takes the add-friend path.
     */
    private boolean isFriends = false;
    /**
     * Backing list shared with gamesAdapter. The profile callback appends to this same instance
     * and then notifies the adapter.
     */
    private List<PlayGamesBean> listData = new ArrayList<PlayGamesBean>();
    private PlayGamesAdapter gamesAdapter;
    /**
     * Cached from the profile response to pass to ChatActivity; it stays null until that response
     * arrives.
     */
    private String nick;
    private String photoUrl;
    /**
     * Set once in initData from the statue extra. When true, the confirm button is hidden whatever
     * the friend state is.
     */
    private boolean isRefused = false;
    /**
     * Handle of the profile request, assigned when querryUserInfo runs from initData and used by
     * cancleTask to abort it.
     */
    private HttpHandler<String> queryHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userdetail);
        // initView must run first, because initData sets the adapter on playgame_gv and
        // querryUserInfo shows loadingDialog.
        initView();
        initData();
        setListener();

    }

    private void initView() {

        username_tv = (TextView)find(R.id.username_tv);
        user_played_tx = (TextView)find(R.id.user_played_tx);
        user_sex_tv = (TextView)find(R.id.user_sex_tv);
        user_head_im = (ImageView)find(R.id.user_head_im);
        user_name_tv = (TextView)find(R.id.user_name_tv);
        user_nick_tv = (TextView)find(R.id.user_nick_tv);
        recent_load_tv = (TextView)find(R.id.recent_load_tv);
        adress_tv = (TextView)find(R.id.adress_tv);
        register_data_tv = (TextView)find(R.id.register_data_tv);
        playgame_gv = (GridView)find(R.id.playgame_gv);
        headerview = (HeaderView)find(R.id.headerview);
        makesure_bt = (Button)find(R.id.makesure_bt);
        makesure_inivit = (Button)find(R.id.makesure_inivit);
        // Passing this as the listener routes dialog cancellation to cancleTask.
        loadingDialog = new LoadingDialog(this, this);
    }

    private void setListener() {

        makesure_bt.setOnClickListener(this);
        headerview.setOnHeaderClickListener(this);
        makesure_inivit.setOnClickListener(this);

    }

    private void initData() {

        inviteMessgeDao = new InviteMessgeDao(this);
        // Target user's name. It is sent with the logged-in username in the profile query, and it
        // becomes the chat userId and the friend to add.
        username = getIntent().getStringExtra("username");
        Me.getInstance().getUsername();
        // Compared with SystemMsgsActivity.TAG and AddFriendsActivity.TAG in
        // addFriendsOrAcepteInvite to choose between accepting and sending an invitation.
        tag = getIntent().getStringExtra("tag");
        // A missing statue extra yields 0, which leaves isRefused false; only 2 or 6 set it.
        int statue = getIntent().getIntExtra("statue", 0);
        if (statue == 6 || statue == 2) {
            isRefused = true;
        }
        gamesAdapter = new PlayGamesAdapter(this, listData);
        playgame_gv.setAdapter(gamesAdapter);
        querryUserInfo();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.makesure_bt:// 确定按钮
                makesureButtonClick();
                break;
            case R.id.makesure_inivit:
                inviteJoinGame();
                break;
            // tv_header_left is the header's left view, delivered through the listener registered
            // in setListener.
            case R.id.tv_header_left:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    // 邀请加入牌桌
    private void inviteJoinGame() {

        Toast.makeText(this, "邀请加入牌桌", Toast.LENGTH_SHORT).show();
        // 跳转到游戏选择界面
        Intent intent = new Intent(this, GameSelectorActivity.class);
        // Opens game selection without passing the target username along.
        startActivity(intent);

    }

    private void makesureButtonClick() {
        /*
         * 如果不是好友,就添加好友或接受邀请 如果是好友,就跳转到ChatActivity里面
         */
        if (!isFriends) {
            addFriendsOrAcepteInvite();
        } else {
            // 跳转到聊天界面
            Intent intent = new Intent(this, ChatActivity.class);
            // ChatActivity receives the target as userId, plus the nick and photoUrl cached from
            // the profile response.
            intent.putExtra("userId", username);
            intent.putExtra("nick", nick);
            intent.putExtra("photoUrl", photoUrl);
            intent.putExtra("chatType", 1);
            startActivity(intent);

        }

    }

    /**
     * 请求网络请求用户信息
     */
    private void querryUserInfo() {
        // 提示框
        loadingDialog.show();
        // The returned handler is kept in queryHandler so that cancelling the dialog can abort the
        // request.
        queryHandler = NetClient.getInstance().querryUserDetail(Me.getInstance().getUsername(), username, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // The dialog is dismissed before parsing, so it is closed even if the response is
                // not usable.
                loadingDialog.cancel();
                // The anonymous TypeToken subclass keeps the full generic type
                // Response<UserDetailBean>, so Gson can build the nested record.
                Type jasonType = new TypeToken<Response<UserDetailBean>>() {
                }.getType();
                Response<UserDetailBean> response = new Gson().fromJson(responseInfo.result, jasonType);

                /**
                 * 返回结果 情况
                 */
                if (response.isSuccess()) {
                    // A successful response with no record is reported as "no user detail" rather
                    // than as a failed search.
                    if (response.getRecord() != null) {
                        UserDetailBean userDetailBean = response.getRecord();
                        photoUrl = userDetailBean.getPhotoUrl();
                        // 图像数据
                        DownLoadImageView.showImageView(UserDetailActivity.this, user_head_im, userDetailBean.getPhotoUrl());
                        nick = userDetailBean.getNick();
                        user_nick_tv.setText(userDetailBean.getNick());
                        user_name_tv.setText(userDetailBean.getUsername());
                        username_tv.setText(userDetailBean.getUsername());
                        // 性别
                        if (userDetailBean.getSex() == 1) {
                            user_sex_tv.setText("女");
                            user_played_tx.setText("她常玩的游戏：");
                        } else {
                            user_sex_tv.setText("男");
                            user_played_tx.setText("他常玩的游戏：");
                        }
                        // 注册时间
                        register_data_tv.setText(userDetailBean.getRegisterTime());
                        // 所在城市
                        adress_tv.setText(userDetailBean.getAttribution());
                        // 上次登录时间
                        recent_load_tv.setText(Utils.getFormatedDateTime("yy-MM-dd", userDetailBean.getLoginTime()));
                        isFriends = userDetailBean.isFriend();

                        // When not refused, a non-friend sees the invite label. A friend also gets
                        // the invite-to-table button and the chat label.
                        if (!isRefused) {
                            if (!isFriends) {
                                makesure_bt.setText(getResources().getString(R.string.invite_user));
                            } else {
                                makesure_inivit.setVisibility(View.VISIBLE);
                                makesure_bt.setText(getResources().getString(R.string.chat_whit_friend));
                            }
                        } else {
                            // 其他情况直接隐藏按钮
                            makesure_bt.setVisibility(View.GONE);
                        }

                        // 游戏记录
                        listData.addAll(userDetailBean.getGameRecord());
                        gamesAdapter.notifyDataSetChanged();

                        // 设置确定按钮的可见性
                        makesure_bt.setVisibility(isRefused ? View.GONE : View.VISIBLE);
                        // The button stays hidden for a refused request; it is also hidden when
                        // there is no target username or the profile is the logged-in user's own.
                        if (username == null || username.equals(Me.getInstance().getUsername())) {
                            makesure_bt.setVisibility(View.GONE);
                        }

                    } else {
                        Toast.makeText(UserDetailActivity.this, R.string.no_user_detail, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(UserDetailActivity.this, R.string.failed_search_user_detail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // A network failure shows a toast and closes the dialog; the views keep their
                // layout defaults.
                Toast.makeText(UserDetailActivity.this, R.string.net_failed, Toast.LENGTH_SHORT).show();
                loadingDialog.cancel();
            }
        });

    }

    /***
     * 增加好友或者是接受好友邀请
     */
    private void addFriendsOrAcepteInvite() {

        final String friendUsername = username;
        final String myUsername = Me.getInstance().getUsername();
        // type "1" is sent unchanged to addFriend on the accept path; the send-request path does
        // not use it.
        final String type = "1";

        // A null or empty target username ends here with a toast.
        if (!TextUtils.isEmpty(friendUsername) && !TextUtils.isEmpty(username)) {
            // 从系统消息那个界面跳到了UserDetailActivity
            if (tag.equals(SystemMsgsActivity.TAG)) {
                addFriendByLoacal(myUsername, friendUsername, type);
            } else if (tag.equals(AddFriendsActivity.TAG)) {
                // 给陌生人发送信息，直接通过环信的方法给对方发送好友邀请
                new Thread(new Runnable() {
                    public void run() {

                        try {
                            EMContactManager.getInstance().addContact(friendUsername, Me.getInstance().getNick());
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Utils.toast("邀请成功，等待对方验证");
                                    // 请求按钮变成不可点击
                                    makesure_bt.setBackgroundResource(R.color.gray);
                                    makesure_bt.setClickable(false);
                                }
                            });
                        } catch (final EaseMobException e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Utils.toast("邀请失败");
                                }
                            });
                        }
                    }
                }).start();
            }

        } else {
            Utils.toast("好友或者用户不能为空");
            return;
        }

    }

    /**
     * 根据服务器返回，更新本地添加好友的数据
     *
     * @param myUsername
     *            登录用户名
     * @param friendUsername
     *            待添加好友
     */
    private void addFriendByLoacal(final String myUsername, final String friendUsername, String type) {

        // Server acceptance comes first. Only on success are the local invite records, the contact
        // list and the chat-SDK acceptance updated.
        NetClient.getInstance().addFriend(myUsername, friendUsername, type, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Type jsonType = new TypeToken<Response<ArrayList<String>>>() {
                }.getType();
                Response<String> response = new Gson().fromJson(responseInfo.result, jsonType);
                if (response.isSuccess()) {
                    // 本地重新更新接受好友
                    Toast.makeText(UserDetailActivity.this, R.string.add_friend_success, Toast.LENGTH_SHORT).show();
                    // 此处修改了本地数据库里面的好友请求的状态。
                    List<InviteMessage> list = inviteMessgeDao.getMessagesList();
                    // Every stored invite from this username is updated, and each one decrements
                    // the new-friends unread count once. For example, two invites with an unread
                    // count of 1 take it to 0 and then leave it at 0.
                    for (InviteMessage inviteMessage : list) {
                        if (username.equals(inviteMessage.getFromUser())) {
                            // 修改为已经加为好友的状态
                            // 注意状态值
                            inviteMessage.setStatus(5);
                            inviteMessgeDao.newUpdateMessage(inviteMessage);

                            // 重新更新本地的好友列表
                            GetContactsAndSave getContactsAndSave = new GetContactsAndSave(UserDetailActivity.this);
                            getContactsAndSave.getContactAndSave(friendUsername);
                            // 获取自己的好友列表，并且刷新未读消息数
                            HXClientInit hxClientInit = new HXClientInit(App.getInstance());
                            // The entry stored under Constant.NEW_FRIENDS_USERNAME carries the
                            // unread count that this loop lowers.
                            User user = hxClientInit.getUserContactListMap().get(Constant.NEW_FRIENDS_USERNAME);
                            if (user != null) {
                                // 新朋友未读数减一
                                if (user.getUnreadMsgCount() != 0) {
                                    user.setUnreadMsgCount(user.getUnreadMsgCount() - 1);
                                }
                                // 保存该user到本地
                                hxClientInit.saveUserContact(user);
                            }
                        }
                    }

                    // 接受对方的好友邀请
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                EMChatManager.getInstance().acceptInvitation(username);
                            } catch (EaseMobException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();

                    // 完成后请求按钮不可用
                    makesure_bt.setBackgroundResource(R.color.gray);
                    makesure_bt.setClickable(false);

                } else {
                    // The server's result code is shown as the toast text.
                    Utils.toast(response.getResultCode());
                }

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Toast.makeText(UserDetailActivity.this, R.string.net_failed, Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void cancleTask() {

        // 取消用户信息的任务
        queryHandler.cancel();

    }

}
