/*
 * Lists the messages of one chat conversation, one row per message, from a snapshot array taken at
 * each refresh. The constructor looks up the SDK conversation; refresh copies its messages and
 * notifies the list, and the two refresh-and-select methods then scroll the host's ListView. Each
 * row shows the sender's nickname or id and a text form of the body, and a file row opens the file
 * on tap.
 */
package com.torvator.offlinegambling.hxClient.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.FileUtils;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.hxClient.activity.ChatActivity;
import com.torvator.offlinegambling.hxClient.activity.ShowNormalFileActivity;
import com.torvator.offlinegambling.hxClient.utils.SmileUtils;
import com.torvator.offlinegambling.hxClient.utils.UserUtils;

import java.io.File;

/**
 * The messages of one conversation, oldest first, as they were at the last refresh. The host
 * activity's ListView with the id list shows them. Tapping a file opens it, downloading it first
 * when it is not here yet.
 */
public class MessageAdapter extends BaseAdapter {
	private Context context;
	private EMConversation conversation;
	/**
	 * Empty until the first refresh, so the list shows nothing before it; later changes to the
	 * conversation show only after the next refresh.
	 */
	private EMMessage[] messages = new EMMessage[0];

	/** chatType: 1 one-to-one, 2 group, 3 chat room. */
	public MessageAdapter(Context context, String username, int chatType) {
		this.context = context;
		// 2 maps to GroupChat, 3 to ChatRoom and any other value to Chat.
		EMConversation.EMConversationType type = chatType == ChatActivity.CHATTYPE_GROUP ? EMConversation.EMConversationType.GroupChat
				: chatType == ChatActivity.CHATTYPE_CHATROOM ? EMConversation.EMConversationType.ChatRoom : EMConversation.EMConversationType.Chat;
		conversation = EMChatManager.getInstance().getConversationByType(username, type);
	}

	/** Reloads the messages; on the UI thread. */
	public void refresh() {
		messages = conversation.getAllMessages().toArray(new EMMessage[0]);
		notifyDataSetChanged();
	}

	/** Reloads and shows the last message. */
	public void refreshSelectLast() {
		refresh();
		// On an empty conversation this asks for position -1, which select ignores.
		select(messages.length - 1);
	}

	/** Reloads and shows the message at position. */
	public void refreshSeekTo(int position) {
		refresh();
		select(position);
	}

	private void select(int position) {
		// The context must be an Activity, or the cast throws; without a view with id list nothing
		// is scrolled.
		ListView listView = (ListView) ((Activity) context).findViewById(R.id.list);
		if (listView != null && position >= 0) {
			listView.setSelection(position);
		}
	}

	@Override
	public int getCount() {
		return messages.length;
	}

	@Override
	public EMMessage getItem(int position) {
		return messages[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Received messages are type 1 and sent ones 0, so a recycled view always carries the
		// layout of its own direction.
		return getItem(position).direct == EMMessage.Direct.RECEIVE ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final EMMessage message = getItem(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(getItemViewType(position) == 1
					? R.layout.row_received_message : R.layout.row_sent_message, parent, false);
		}
		TextView tv_userid = (TextView) convertView.findViewById(R.id.tv_userid);
		TextView tv_chatcontent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
		String nick = UserUtils.getUserNickname(message.getFrom());
		tv_userid.setText(nick != null ? nick : message.getFrom());
		tv_chatcontent.setText(getContent(message), TextView.BufferType.SPANNABLE);
		if (message.getType() == EMMessage.Type.FILE) {
			tv_chatcontent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openFile((FileMessageBody) message.getBody());
				}
			});
		} else {
			// Clears a listener that a recycled row may still carry from a file message.
			tv_chatcontent.setOnClickListener(null);
		}
		return convertView;
	}

	private CharSequence getContent(EMMessage message) {
		switch (message.getType()) {
			case TXT:
				return SmileUtils.getSmiledText(context, ((TextMessageBody) message.getBody()).getMessage());
			case IMAGE:
				return context.getString(R.string.picture) + ((FileMessageBody) message.getBody()).getFileName();
			case FILE:
				return context.getString(R.string.file) + ((FileMessageBody) message.getBody()).getFileName();
			case VOICE:
				return context.getString(R.string.voice);
			case VIDEO:
				return context.getString(R.string.video);
			// LOCATION and any type not listed above show the location prefix.
			default:
				return context.getString(R.string.location_prefix);
		}
	}

	private void openFile(FileMessageBody body) {
		// A file already at its local path opens directly; otherwise ShowNormalFileActivity gets
		// the body under the extra msgbody.
		File file = new File(body.getLocalUrl());
		if (file.exists()) {
			FileUtils.openFile(file, (Activity) context);
		} else {
			Intent intent = new Intent(context, ShowNormalFileActivity.class);
			intent.putExtra("msgbody", body);
			context.startActivity(intent);
		}
	}
}
