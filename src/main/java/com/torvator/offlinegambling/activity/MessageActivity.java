/*
 * Builds the message history screen as one list that mixes chat conversations from EMChatManager
 * with a single combined row for all invite messages read through InviteMessgeDao. refresh empties
 * the shared myNewMessageBeanList and refills it from loadAllMessageNew, which gets its data from
 * loadConversationsWithRecentChat and loadInviteMsgWhitRecent, then posts an adapter redraw. It
 * runs once from initData during creation and again on every onResume, so returning from another
 * screen always rebuilds the list. A tap on a row opens a chat, shows a toast or opens
 * SystemMsgsActivity, depending on what the row holds.
 */
package com.torvator.offlinegambling.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.hxClient.Constant;
import com.torvator.offlinegambling.hxClient.HXClientInit;
import com.torvator.offlinegambling.hxClient.activity.ChatActivity;
import com.torvator.offlinegambling.hxClient.adapter.ChatNewAllHistoryAdapter;
import com.torvator.offlinegambling.hxClient.db.InviteMessgeDao;
import com.torvator.offlinegambling.hxClient.domain.InviteMessage;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.util.DatabaseHelper;
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.util.ViewHelper;
import com.torvator.offlinegambling.widget.AsyncRoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class MessageActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = MessageActivity.class.getSimpleName();
    /**
     * Set to this activity in onCreate and back to null in onDestroy, so code reading it from
     * outside has to check for null.
     */
    public static MessageActivity sInstance = null;
    /**
     * 总消息列表
     */
    private List<MyMessageBean> myMessageBeanList;
    /**
     * 总消息列表
     */
    private List<MyNewMessageBean> myNewMessageBeanList;
    /**
     * listview
     */
    private ListView listView;
    /**
     * 适配器
     */
    private ChatNewAllHistoryAdapter newAdapter;

    /**
     * invite message dao
     */
    private InviteMessgeDao inviteMessgeDao;
    private AsyncRoundedImageView ari_avatar;
    /**
     * Starts at 0, so the first back press is always more than 2000 ms later and only shows the
     * toast.
     */
    private long mExitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView has to run before initData, because initData attaches the adapter and the click
        // listener to views that initView looks up.
        super.onCreate(savedInstanceState);
        sInstance = this;
        setContentView(R.layout.activity_message_history);
        initView();
        initData();
        setListener();
    }

    private void setListener() {
        listView.setOnItemClickListener(this);
    }

    private void initData() {
        inviteMessgeDao = new InviteMessgeDao(this);
        myMessageBeanList = new ArrayList<MyMessageBean>();
        myNewMessageBeanList = new ArrayList<MyNewMessageBean>();
        // The adapter keeps this exact list object, so refresh only clears and refills it and
        // never assigns a new list.
        newAdapter = new ChatNewAllHistoryAdapter(this, myNewMessageBeanList);
        listView.setAdapter(newAdapter);
        ari_avatar.setOnClickListener(this);
        refresh();
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.list);
        ari_avatar = (AsyncRoundedImageView) find(R.id.ari_avatar);
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        sInstance = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The avatar is loaded again on each resume because MyCenterActivity can change the photo
        // URL in Me while this screen is hidden.
        ViewHelper.getBitmapUtils(R.drawable.default_avatar).display(ari_avatar, Me.getInstance().getPhotoUrl());
        // On first start refresh runs twice, once from initData in onCreate and once here.
        refresh();
    }

    /*
    加载所有的消息：会话按最后消息时间，邀请消息合并为一项
     */
    private List<MyNewMessageBean> loadAllMessageNew() {
        List<EMConversation> conversations = loadConversationsWithRecentChat();
        List<InviteMessage> inviteMessages = loadInviteMsgWhitRecent();
        List<MyNewMessageBean> myList = new ArrayList<>();
        for (EMConversation emConversation : conversations) {
            MyNewMessageBean myNewMessageBean = new MyNewMessageBean();
            myNewMessageBean.conversation = emConversation;
            myNewMessageBean.inviteMessages = null;
            // Only conversations with at least one message reach this loop, so there is always a
            // last message whose time can be read.
            myNewMessageBean.time = emConversation.getLastMessage().getMsgTime();
            myList.add(myNewMessageBean);
        }

        //降序排列
        Collections.sort(inviteMessages, new Comparator<InviteMessage>() {
            @Override
            public int compare(InviteMessage inviteMessage, InviteMessage inviteMessage2) {
                // Sorts newest first: with times 5 and 9, compare(5, 9) returns 1, so 9 comes
                // before 5.
                return inviteMessage.getTime() == inviteMessage2.getTime() ? 0 :
                        inviteMessage2.getTime() > inviteMessage.getTime() ? 1 : -1;
            }
        });
        // All invites become one row whose time is the newest invite's time (index 0 after the
        // descending sort), and whose null conversation marks it as the invite row for
        // onItemClick.
        if (inviteMessages != null && inviteMessages.size() > 0) {
            MyNewMessageBean myNewMessageBean = new MyNewMessageBean();
            myNewMessageBean.conversation = null;
            myNewMessageBean.time = inviteMessages.get(0).getTime();
            myNewMessageBean.inviteMessages = inviteMessages;
            myList.add(myNewMessageBean);
        }


        //降序排列
        Collections.sort(myList, new Comparator<MyNewMessageBean>() {
            @Override
            public int compare(MyNewMessageBean myNewMsgBean1, MyNewMessageBean myNewMsgBean2) {
                // Merges both kinds of row newest first. A conversation at 100 and the invite row
                // at 150 sort as invite row, then conversation. Collections.sort is stable, so on
                // equal times conversations stay ahead of the invite row, which was added last.
                return myNewMsgBean1.time == myNewMsgBean2.time ? 0 :
                        myNewMsgBean1.time > myNewMsgBean2.time ? -1 : 1;
            }
        });


        return myList;
    }

    /**
     * 请查询邀请列表List<InviteMessage>
     */
    private List<InviteMessage> loadInviteMsgWhitRecent() {
        // The list from the DAO is sorted in place here and again in loadAllMessageNew.
        List<InviteMessage> inviteMessageDaoList = inviteMessgeDao.getMessagesList();
        //降序排列
        sortInviteByLastTime(inviteMessageDaoList);
        return inviteMessageDaoList;
    }

    /**
     * 获取所有会话List<EMConversation>
     */
    private List<EMConversation> loadConversationsWithRecentChat() {
        // 获取所有会话
        Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
        // 过滤掉messages size为0的conversation
        List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
        // Hashtable methods lock on the table itself, so holding that lock stops other threads
        // from changing it while its values are iterated.
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                if (conversation.getAllMessages().size() != 0) {
                    // The last-message time is captured once per conversation, so the sort key
                    // cannot change while the list is being sorted.
                    sortList.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
                }
            }
        }
        // If sorting throws, the stack trace is printed and the list is still returned in whatever
        // order it is in.
        try {
            sortConversationByLastChatTime(sortList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<EMConversation> list = new ArrayList<EMConversation>();
        for (Pair<Long, EMConversation> sortItem : sortList) {
            list.add(sortItem.second);
        }
        return list;
    }


    /**
     * 根据最后一条消息的时间排序
     *
     * @param inviteMessgeDaoList
     */
    private void sortInviteByLastTime(List<InviteMessage> inviteMessgeDaoList) {
        Collections.sort(inviteMessgeDaoList, new Comparator<InviteMessage>() {
            @Override
            public int compare(InviteMessage inviteMessage, InviteMessage inviteMessage2) {
                return inviteMessage.getTime() == inviteMessage2.getTime() ? 0 :
                        inviteMessage2.getTime() > inviteMessage.getTime() ? 1 : -1;
            }
        });
    }

    /**
     * 根据最后一条消息的时间排序
     *
     * @param conversationList
     */
    private void sortConversationByLastChatTime(List<Pair<Long, EMConversation>> conversationList) {
        Collections.sort(conversationList, new Comparator<Pair<Long, EMConversation>>() {
            @Override
            public int compare(final Pair<Long, EMConversation> con1, final Pair<Long, EMConversation> con2) {

                // longValue is needed because == on two Long objects compares references. The >
                // below unboxes, so it compares the numbers.
                if (con1.first.longValue() == con2.first.longValue()) {
                    return 0;
                } else if (con2.first > con1.first) {
                    return 1;
                } else {
                    return -1;
                }
            }

        });
    }

    /**
     * 点击跳转chat界面
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // position indexes the same list the adapter displays.
        MyNewMessageBean myNewMessageBean = myNewMessageBeanList.get(position);
        EMConversation conversation = myNewMessageBean.conversation;
        HXClientInit hxSDKHelper = new HXClientInit(App.getInstance());
        String username;
        // A null conversation means the combined invite row, which opens SystemMsgsActivity.
        if (conversation != null) {
            username = conversation.getUserName();
            // A conversation with the logged-in account only shows a toast and opens nothing.
            if (username.equals(hxSDKHelper.getUserName())) {
                Toast.makeText(this, R.string.cant_chat_with_yourself, Toast.LENGTH_SHORT).show();
            }else if(username.equals(Constant.NEW_FRIENDS_USERNAME)){//申请或者通知
                Toast.makeText(this,"这是个申请或者通知",Toast.LENGTH_SHORT).show();
            }else {
                Intent intent = new Intent(this, ChatActivity.class);
                // A chat room sends chatType 3 and any other group sends chatType 2. Both pass the
                // conversation's user name as groupId.
                if (conversation.isGroup()) {
                    if (conversation.getType() == EMConversation.EMConversationType.ChatRoom) {
                        intent.putExtra("chatType", 3);
                        intent.putExtra("groupId", username);
                    } else {
                        intent.putExtra("chatType", 2);
                        intent.putExtra("groupId", username);
                    }
                } else {
                    // For one-to-one chats the nick is added only when the local database has a
                    // User row for that name. userId is always sent.
                    User user = DatabaseHelper.findById(User.class, username);
                    if (user != null) {
                        intent.putExtra("nick", user.getNick());
                    }
                    intent.putExtra("userId", username);
                }
                startActivity(intent);
            }
        } else {
            startActivity(new Intent(this, SystemMsgsActivity.class));
        }
    }

    /**
     * 刷新
     */
    public void refresh() {
        // The list is cleared and refilled instead of replaced, so the adapter's reference to it
        // stays valid.
        myNewMessageBeanList.clear();
        myNewMessageBeanList.addAll(loadAllMessageNew());
        // The list is rebuilt on the calling thread. Only notifying the adapter is posted to the
        // UI thread; the list keeps its scroll position.
        Runnable uiRunnable = new Runnable() {
            @Override
            public void run() {
                if (newAdapter != null) {
                    newAdapter.notifyDataSetChanged();
                }
            }
        };
        //在UI线程中更新列表
        runOnUiThread(uiRunnable);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // After MyCenterActivity closes, onResume here shows any new avatar.
            case R.id.ari_avatar:
                startActivity(new Intent(this, MyCenterActivity.class));
                break;
        }
    }

    //连续按两次back键退出程序
    @Override
    public void onBackPressed() {
        // Example: a press at 10000 ms with mExitTime 0 stores 10000 and shows the toast. A press
        // at 11500 is 1500 ms later and exits. A press at 12500 would instead be 2500 ms later and
        // show the toast again.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            mExitTime = System.currentTimeMillis();
            Utils.toast("再按一次返回键退出");
        } else {
            super.onBackPressed();
        }
    }

    public class MyMessageBean {
        public EMConversation conversation;
        public InviteMessage InviteMessage;
        public long time;
    }

    /**
     * Row model built by loadAllMessageNew: a row has either a conversation or the invite list,
     * never both, and time is the key the rows are sorted by.
     */
    public class MyNewMessageBean {
        public EMConversation conversation;
        public List<InviteMessage> inviteMessages;
        public long time;
    }
}
