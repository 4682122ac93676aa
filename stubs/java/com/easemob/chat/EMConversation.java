// Stand-in for the Easemob chat SDK's EMConversation, written from the app's callers: the messages
// the logged-in user exchanged with one user or in one group. All of them (the SDK's local store;
// here loaded from the chat server at login and grown by sending and receiving) are counted by
// getAllMsgCount; the newest are in memory (getAllMessages), and loadMore...FromDB brings older
// pages into memory.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMConversation {

	public enum EMConversationType {
		Chat, GroupChat, ChatRoom
	}

	/** Messages of a conversation held in memory once it is loaded. */
	static final int PAGE = 20;

	private final String userName;
	private final EMConversationType type;
	private final List<EMMessage> stored = new ArrayList<EMMessage>();
	private final List<EMMessage> messages = new CopyOnWriteArrayList<EMMessage>();
	private int unreadMsgCount;

	EMConversation(String userName, EMConversationType type) {
		this.userName = userName;
		this.type = type;
	}

	/** The other user's name, or the group id. */
	public String getUserName() {
		return userName;
	}

	public EMConversationType getType() {
		return type;
	}

	public boolean isGroup() {
		return type != EMConversationType.Chat;
	}

	public synchronized int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	public synchronized void resetUnreadMsgCount() {
		unreadMsgCount = 0;
	}

	public void markAllMessagesAsRead() {
		resetUnreadMsgCount();
	}

	/** Messages in memory. */
	public int getMsgCount() {
		return messages.size();
	}

	/** All messages of the conversation. */
	public synchronized int getAllMsgCount() {
		return stored.size();
	}

	public EMMessage getLastMessage() {
		List<EMMessage> list = new ArrayList<EMMessage>(messages);
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	/** The messages in memory, oldest first; the list follows later changes. */
	public List<EMMessage> getAllMessages() {
		return messages;
	}

	public synchronized void addMessage(EMMessage message) {
		for (EMMessage m : stored) {
			if (m.getMsgId().equals(message.getMsgId())) {
				return;
			}
		}
		stored.add(message);
		messages.add(message);
	}

	/**
	 * Brings the pageSize messages before startMsgId (before the oldest one in memory when null)
	 * into memory and answers them, oldest first; none when startMsgId is unknown.
	 */
	public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
		int end = stored.size() - messages.size();
		if (startMsgId != null) {
			end = -1;
			for (int i = 0; i < stored.size(); i++) {
				if (stored.get(i).getMsgId().equals(startMsgId)) {
					end = i;
				}
			}
		}
		List<EMMessage> page = new ArrayList<EMMessage>();
		if (end >= 0) {
			page.addAll(stored.subList(Math.max(0, end - pageSize), end));
			page.removeAll(messages);
			messages.addAll(0, page);
		}
		return page;
	}

	public List<EMMessage> loadMoreGroupMsgFromDB(String startMsgId, int pageSize) {
		return loadMoreMsgFromDB(startMsgId, pageSize);
	}

	/** A message that arrived from the server: it counts as unread unless the user sent it. */
	synchronized void receive(EMMessage message) {
		int before = stored.size();
		addMessage(message);
		if (stored.size() > before && message.direct == EMMessage.Direct.RECEIVE) {
			unreadMsgCount++;
		}
	}

	/** Messages the server keeps for the user: stored in time order, the newest PAGE in memory. */
	synchronized void load(Collection<EMMessage> list) {
		int inMemory = messages.size();
		for (EMMessage m : list) {
			addMessage(m);
		}
		Collections.sort(stored, new Comparator<EMMessage>() {
			@Override
			public int compare(EMMessage a, EMMessage b) {
				return Long.compare(a.getMsgTime(), b.getMsgTime());
			}
		});
		int keep = Math.min(stored.size(), Math.max(PAGE, inMemory));
		messages.clear();
		messages.addAll(stored.subList(stored.size() - keep, stored.size()));
	}

	synchronized void clear() {
		stored.clear();
		messages.clear();
		unreadMsgCount = 0;
	}
}
