/*
 * Base class for the app's screens. It fixes portrait orientation, adds each instance to App on
 * create and removes it on destroy. It also provides view lookup, a header back-button hookup and
 * a reusable progress dialog. From onResume to onPause it listens on three channels: a
 * SocketManager message listener, a GameReceiver broadcast receiver and Easemob chat events.
 * onPause drops all three, so a screen reacts only while it is resumed. A table-join notice for
 * the current user opens WaitStartActivity. A game-start broadcast shows a dialog whose confirm
 * button launches the external game activity named in the message. New chat messages go to the HX
 * notifier.
 */
package com.torvator.offlinegambling.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.google.gson.Gson;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.hxClient.Constant;
import com.torvator.offlinegambling.hxClient.HXClientSDKhepler;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.MessageBean;
import com.torvator.offlinegambling.net.SocketManager;
import com.torvator.offlinegambling.receiver.GameReceiver;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.widget.HeaderView;

public class BaseActivity extends FragmentActivity implements EMEventListener {
    /**
     * Takes the runtime subclass's simple name, so each screen logs under its own name.
     * AddFriendsActivity declares its own static TAG, which hides this field inside that class.
     */
    public final String TAG = this.getClass().getSimpleName();
    private ProgressDialog mProcessDialog;
    private AlertDialog mTipsDialog;
    private HeaderView hv_header;

    /**
     * Set to false in onResume and to true in onPause, and read through isPause.
     */
    private boolean mIsPause = false;

    /**
     * Kept in a field so onPause can remove the exact instance that onResume added.
     */
    private SocketManager.MessageListener mMessageListener = new SocketManager.MessageListener() {
        @Override
        public void onMessage(String event, String message) {
            if (SocketManager.EVENT_TABLE_JOIN_NOTICE.equals(event)) {
                // 收到房主邀请，显示等待进入游戏的界面
                L.e("接收到邀请加入牌桌的消息:" + message);
                MessageBean bean = new Gson().fromJson(message, MessageBean.class);
                // Three checks must all pass: the message parsed, its type is 0, and it names the
                // current user. Notices on this event for other players are ignored.
                if (bean != null
                        && bean.getType() == 0
                        && TextUtils.equals(bean.getUsername(), Me.getInstance().getUsername())) {
                    String tableId = bean.getTableId();
                    String inviteBy = bean.getInviteBy();
                    Intent intent = new Intent(BaseActivity.this, WaitStartActivity.class);
                    intent.setAction(WaitStartActivity.ACTION_WAS_INVITED);
                    intent.putExtra(WaitStartActivity.KEY_TABLE_ID, tableId);
                    intent.putExtra(WaitStartActivity.KEY_INVITE_BY, inviteBy);
                    BaseActivity.this.startActivity(intent);
                }
            }
        }
    };

    /**
     * Sends game-start broadcasts to onStartGame, which subclasses may override.
     */
    private GameReceiver mGameReceiver = new GameReceiver() {
        @Override
        public void onStartGame(MessageBean msg) {
            BaseActivity.this.onStartGame(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        App.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPause = false;
        // The socket listener and the receiver are added here and removed in onPause, so the two
        // calls must stay paired. unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered.
        SocketManager.getInstance().addMessageListener(mMessageListener);
        registerReceiver(mGameReceiver, GameReceiver.getIntentFilter());
        // 注册新消息、离线消息和会话列表变化的监听
        EMChatManager.getInstance().registerEventListener(this,
                new EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventNewMessage,
                        EMNotifierEvent.Event.EventOfflineMessage, EMNotifierEvent.Event.EventConversationListChanged});
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPause = true;
        SocketManager.getInstance().removeMessageListener(mMessageListener);
        unregisterReceiver(mGameReceiver);
        EMChatManager.getInstance().unregisterEventListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any open dialogs before the activity is gone, because a dialog still showing
        // at that point leaks its window.
        if (null != mTipsDialog) {
            mTipsDialog.dismiss();
        }
        if (null != mProcessDialog) {
            mProcessDialog.dismiss();
        }
        App.getInstance().removeActivity(this);
    }

    /**
     * Closes any earlier prompt first, so repeated game-start broadcasts leave only one dialog on
     * screen.
     */
    protected void onStartGame(final MessageBean msg) {
        if (null != mTipsDialog) {
            mTipsDialog.dismiss();
        }
        mTipsDialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("游戏已开始,是否进入游戏?")
                .setPositiveButton("进入游戏", new EnterGameListener(this, msg))
                .setNegativeButton("取消", new CancelListener(this)).create();
        mTipsDialog.show();
    }

    final void startGame(MessageBean msg) {
        // Builds an explicit intent from the package and activity names in the message, so the
        // launch targets another app's component.
        ComponentName componentName = new ComponentName(msg.getPackageName(), msg.getActivityName());
        Intent intent = new Intent();
        intent.setComponent(componentName);
        intent.setAction(Constant.QUNL_ACTION_LAUNCH_GAME);

        intent.putExtra("key", msg.getOfflinekey());
        intent.putExtra("isHost", msg.ishost());
        intent.putExtra("numbers", msg.getStarted());
        // The game receives the current username with the QUNL_GAME_ACCOUNT_PREFIX added in front,
        // together with the stored password.
        intent.putExtra("username", Constant.QUNL_GAME_ACCOUNT_PREFIX + Me.getInstance().getUsername());
        intent.putExtra("password", Me.getInstance().getPassword());
        intent.putExtra("position", msg.getPosition());
        // If the target component is missing, startActivity throws ActivityNotFoundException. That
        // exception is caught here and shown as a toast instead of crashing.
        try {
            startActivity(intent);
        } catch (Exception e) {
            Utils.toast("启动失败:" + e);
        }
    }

    /**
     * An unchecked cast: asking for the wrong view type fails with ClassCastException where the
     * result is assigned.
     */
    public <T extends View> T find(int resId) {
        return (T) findViewById(resId);
    }

    protected void initHeader() {
        hv_header = (HeaderView) find(R.id.hv_header);
        // Only a header in normal style gets the back hookup. A missing header, or one in any
        // other style, is left without a listener.
        if (hv_header != null && hv_header.getHeaderStyle() == HeaderView.STYLE_NORMAL) {
            hv_header.setOnHeaderClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.tv_header_left:
                            onBackPressed();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    protected void showProcessDialog() {
        showProcessDialog("提示", "正在加载中,请稍候...");
    }

    protected void showProcessDialog(String message) {
        showProcessDialog("提示", message);
    }

    protected void showProcessDialog(String title, String message) {
        // Creates the dialog once and reuses it, resetting the title and message on each call.
        if (null == mProcessDialog) {
            mProcessDialog = new ProgressDialog(this);
        }
        mProcessDialog.setTitle(title);
        mProcessDialog.setMessage(message);
        mProcessDialog.show();
    }

    protected void hideProcessDialog() {
        if (null != mProcessDialog) {
            mProcessDialog.dismiss();
        }
    }

    @Override
    public void onEvent(EMNotifierEvent emNotifierEvent) {
        // Acts only on new messages. Offline messages and conversation-list changes are registered
        // in onResume but take no action here.
        switch (emNotifierEvent.getEvent()) {
            case EventNewMessage:
                EMMessage message = (EMMessage) emNotifierEvent.getData();
                HXClientSDKhepler.getInstance().getNotifier().onNewMsg(message);
                break;
            case EventOfflineMessage:

                break;

            case EventConversationListChanged:

                break;
            default:
                break;
        }
    }

    public boolean isPause() {
        return mIsPause;
    }

    protected HeaderView getHeader() {
        return hv_header;
    }

    /** The "进入游戏" button of the game-started dialog: closes the dialog and starts the game. */
    static class EnterGameListener implements DialogInterface.OnClickListener {
        EnterGameListener(final BaseActivity activity, final MessageBean msg) {
            this.activity = activity;
            this.msg = msg;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            activity.startGame(msg);
        }
        final BaseActivity activity;
        final MessageBean msg;
    }

    /** The "取消" button of the game-started dialog: only closes the dialog. */
    static class CancelListener implements DialogInterface.OnClickListener {
        CancelListener(final BaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        final BaseActivity activity;
    }
}
