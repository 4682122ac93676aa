package com.torvator.offlinegambling.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.net.SocketManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen every login reaches: opens the four home screens (tables, records, friends,
 * messages), shows the unread message count and tells the friend lists when the contacts change.
 */
public class MyMainActivity extends BaseActivity implements View.OnClickListener {

    /** null when no main screen is alive. */
    public static MyMainActivity sInstance = null;

    private final List<IFriendsListener> mFriendsListeners = new ArrayList<IFriendsListener>();
    private TextView tv_unread;

    public interface IFriendsListener {
        void friendsChange();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_main);
        sInstance = this;
        tv_unread = find(R.id.tv_unread);
        findViewById(R.id.tab_table).setOnClickListener(this);
        findViewById(R.id.tab_book).setOnClickListener(this);
        findViewById(R.id.tab_friends).setOnClickListener(this);
        findViewById(R.id.tab_message).setOnClickListener(this);
        // the login is complete: the socket server learns the user now, not on the next heartbeat
        SocketManager.getInstance().connect();
        openInvitedTable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sInstance == this) {
            sInstance = null;
        }
    }

    /** A start from an invite link: opens the table's waiting room as an invited player. */
    private void openInvitedTable() {
        String tableId = App.getInstance().getInviteTableId();
        if (!TextUtils.isEmpty(tableId)) {
            Intent intent = new Intent(this, WaitStartActivity.class);
            intent.setAction(WaitStartActivity.ACTION_WAS_INVITED);
            intent.putExtra(WaitStartActivity.KEY_TABLE_ID, tableId);
            intent.putExtra(WaitStartActivity.KEY_INVITE_BY, App.getInstance().getInviteUserName());
            App.getInstance().setInviteTableId(null);
            App.getInstance().setInviteUserName(null);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_table:
                startActivity(new Intent(this, TableActivity.class));
                break;
            case R.id.tab_book:
                startActivity(new Intent(this, GameBookSelectorActivity.class));
                break;
            case R.id.tab_friends:
                startActivity(new Intent(this, NewFriendsActivity.class));
                break;
            case R.id.tab_message:
                startActivity(new Intent(this, MessageActivity.class));
                break;
        }
    }

    public void addFriendsListener(IFriendsListener listener) {
        if (!mFriendsListeners.contains(listener)) {
            mFriendsListeners.add(listener);
        }
    }

    public void removeFriendsListener(IFriendsListener listener) {
        mFriendsListeners.remove(listener);
    }

    /** The contact list changed: every friend list reloads. */
    public void notifyFriendsChange() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (IFriendsListener listener : new ArrayList<IFriendsListener>(mFriendsListeners)) {
                    listener.friendsChange();
                }
            }
        });
    }

    /** Refreshes the unread message count, and the message list when it is open. */
    public void refreshUI() {
        int unread = 0;
        for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
            unread += conversation.getUnreadMsgCount();
        }
        tv_unread.setText(String.valueOf(unread));
        tv_unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        if (MessageActivity.sInstance != null) {
            MessageActivity.sInstance.refresh();
        }
    }
}
