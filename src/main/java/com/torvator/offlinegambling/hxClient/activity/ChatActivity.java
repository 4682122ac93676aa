/*
 * Shows one conversation and sends text into it. onCreate picks the partner or group id from the
 * intent and opens the SDK conversation of the matching type, which MessageAdapter also looks up
 * and reloads whole on every refresh. Sending goes through ChatFunctionSendMsg, pulling down asks
 * ManaChatRec for one older page, and incoming SDK events either refresh this list or, for other
 * chats, go to the notifier.
 */
package com.torvator.offlinegambling.hxClient.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.activity.BaseActivity;
import com.torvator.offlinegambling.hxClient.HXClientSDKhepler;
import com.torvator.offlinegambling.hxClient.adapter.MessageAdapter;
import com.torvator.offlinegambling.hxClient.model.ChatFunctionSendMsg;
import com.torvator.offlinegambling.hxClient.model.GroupChatFinishedSend;
import com.torvator.offlinegambling.hxClient.model.ManaChatRec;
import com.torvator.offlinegambling.widget.HeaderView;

import java.util.List;

/**
 * 聊天界面: the messages of one conversation (older ones on pull) and a text input. Extras:
 * chatType (1 one-to-one, the default; 2 group; 3 chat room), userId or groupId, nick.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {
	public static final int CHATTYPE_SINGLE = 1;
	public static final int CHATTYPE_GROUP = 2;
	public static final int CHATTYPE_CHATROOM = 3;

	protected HeaderView top_bar;
	protected View root_layout;
	protected EditText mEditTextContent;
	protected SwipeRefreshLayout swipeRefreshLayout;
	/** Opened as the table's group sheet (GroupChatActivity). */
	protected boolean isgroupChat = false;

	private ListView listView;
	private MessageAdapter adapter;
	private EMConversation conversation;
	private int chatType;
	private String toChatUsername;
	private GroupListener groupListener;
	private GroupChatFinishedSend finishedSendListener;
	private boolean haveMoreData = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		top_bar = find(R.id.top_bar);
		root_layout = find(R.id.root_layout);
		mEditTextContent = find(R.id.et_sendmessage);
		swipeRefreshLayout = find(R.id.swipe_layout);
		listView = find(R.id.list);
		top_bar.setOnHeaderClickListener(this);
		find(R.id.btn_send).setOnClickListener(this);

		// Any value other than 1 takes the group branch below. Only 2 adds the group listener, and
		// the conversation type falls to ChatRoom for 3 or any other value.
		chatType = getIntent().getIntExtra("chatType", CHATTYPE_SINGLE);
		if (chatType == CHATTYPE_SINGLE) {
			toChatUsername = getIntent().getStringExtra("userId");
			String nick = getIntent().getStringExtra("nick");
			top_bar.setTitle(nick != null ? nick : toChatUsername);
		} else {
			toChatUsername = getIntent().getStringExtra("groupId");
			top_bar.setTitle(toChatUsername);
			if (chatType == CHATTYPE_GROUP) {
				groupListener = new GroupListener(toChatUsername, this);
				EMGroupManager.getInstance().addGroupChangeListener(groupListener);
			}
		}
		// The type must match the one MessageAdapter picks, since both look up the conversation by
		// this id; for 1, 2 and 3 the two agree.
		conversation = EMChatManager.getInstance().getConversationByType(toChatUsername,
				chatType == CHATTYPE_SINGLE ? EMConversation.EMConversationType.Chat
						: chatType == CHATTYPE_GROUP ? EMConversation.EMConversationType.GroupChat
						: EMConversation.EMConversationType.ChatRoom);
		adapter = new MessageAdapter(this, toChatUsername, chatType);
		listView.setAdapter(adapter);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadMoreMessages();
				swipeRefreshLayout.setRefreshing(false);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Messages that came while the screen was away count as read once it shows again, and the
		// reload ends the list on the newest one.
		conversation.markAllMessagesAsRead();
		adapter.refreshSelectLast();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EMChatManager.getInstance().unregisterEventListener(this);
		if (groupListener != null) {
			EMGroupManager.getInstance().removeGroupChangeListener(groupListener);
		}
	}

	/** Called after a message is sent. */
	public void setGroupChatFinishListener(GroupChatFinishedSend listener) {
		finishedSendListener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_header_left:
				onBackPressed();
				break;
			case R.id.btn_send:
				sendText(mEditTextContent.getText().toString());
				break;
		}
	}

	private void sendText(String content) {
		// An empty field sends nothing, keeps the text and does not call the listener.
		if (TextUtils.isEmpty(content)) {
			return;
		}
		ChatFunctionSendMsg.getInstance().sendText(HXClientSDKhepler.getInstance().getHXId(), toChatUsername, content,
				chatType == CHATTYPE_SINGLE ? EMMessage.ChatType.Chat
						: chatType == CHATTYPE_GROUP ? EMMessage.ChatType.GroupChat : EMMessage.ChatType.ChatRoom);
		// Cleared only after the text is handed on; the reload then shows the new message at the
		// bottom, and the listener runs last.
		mEditTextContent.setText("");
		adapter.refreshSelectLast();
		if (finishedSendListener != null) {
			finishedSendListener.finishedSendMsg();
		}
	}

	/** One page of messages older than the first one shown. */
	private void loadMoreMessages() {
		List<EMMessage> messages = null;
		// Nothing is queried when paging has ended or the list is empty, and both fall to the
		// toast; nothing else sets the flag back to true, so an empty list ends paging for good.
		if (haveMoreData && adapter.getCount() > 0) {
			messages = new ManaChatRec().getChatRecordMsg(toChatUsername, adapter.getItem(0).getMsgId(),
					chatType != CHATTYPE_SINGLE);
		}
		if (messages != null && messages.size() > 0) {
			// Selects the last row of the loaded page in the reloaded list, so with 20 older
			// messages that is position 19. A page as long as ManaChatRec.PAGESIZE keeps paging
			// on, and a shorter one ends it.
			adapter.refreshSeekTo(messages.size() - 1);
			haveMoreData = messages.size() == ManaChatRec.PAGESIZE;
		} else {
			haveMoreData = false;
			Toast.makeText(this, R.string.no_more_messages, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		switch (event.getEvent()) {
			case EventNewMessage: {
				EMMessage message = (EMMessage) event.getData();
				// A one-to-one message belongs to the conversation of its sender; group and room
				// messages belong to their target, the group or room id.
				String username = message.getChatType() == EMMessage.ChatType.Chat ? message.getFrom() : message.getTo();
				// A message of this chat is marked read and gets only tone and vibration; any
				// other chat gets the status-bar notice through onNewMsg.
				if (toChatUsername.equals(username)) {
					conversation.markAllMessagesAsRead();
					refreshUI();
					HXClientSDKhepler.getInstance().getNotifier().viberateAndPlayTone(message);
				} else {
					HXClientSDKhepler.getInstance().getNotifier().onNewMsg(message);
				}
				break;
			}
			case EventOfflineMessage:
				refreshUI();
				break;
			default:
				break;
		}
	}

	private void refreshUI() {
		// The adapter's refresh is meant for the UI thread, so the event callback posts it there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.refreshSelectLast();
			}
		});
	}
}
