package com.torvator.offlinegambling.hxClient.db;

import android.content.Context;

import com.torvator.offlinegambling.hxClient.domain.InviteMessage;

import java.util.List;

/**
 * The stored invitations, kept by DemoDBManager in the table named here.
 */
public class InviteMessgeDao {
	public static final String TABLE_NAME = "new_friends_msgs";
	public static final String COLUMN_NAME_ID = "id";
	public static final String COLUMN_NAME_FROM = "username";
	public static final String COLUMN_NAME_GROUP_ID = "groupid";
	public static final String COLUMN_NAME_TIME = "time";
	public static final String COLUMN_NAME_REASON = "reason";
	public static final String COLUMN_NAME_STATUS = "status";
	public static final String COLUMN_NAME_NICKNAME = "nickname";
	public static final String COLUMN_NAME_USERHEAD = "userhead";
	/** The chat account the invitation came to; each account sees only its own. */
	public static final String COLUMN_NAME_TO = "touser";

	public InviteMessgeDao(Context context) {
		DemoDBManager.getInstance().onInit(context);
	}

	/** Stores a new invitation and gives it its id. */
	public void saveMessage(InviteMessage message) {
		DemoDBManager.getInstance().saveMessage(message);
	}

	/** Writes the message's status back. */
	public void newUpdateMessage(InviteMessage message) {
		DemoDBManager.getInstance().updateMessageStatus(message.getId(), message.getStatus());
	}

	public List<InviteMessage> getMessagesList() {
		return DemoDBManager.getInstance().getMessagesList();
	}

	/** Deletes every invitation from that user. */
	public void deleteMessage(String from) {
		DemoDBManager.getInstance().deleteMessage(from);
	}
}
