// Stand-in for the Easemob chat SDK's EMGroupManager, written from the app's callers: the groups
// the logged-in user belongs to, loaded from the chat server and kept up to date by its poll.
package com.easemob.chat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMGroupManager {
	private static final EMGroupManager INSTANCE = new EMGroupManager();

	private final Map<String, EMGroup> groups = new ConcurrentHashMap<String, EMGroup>();
	private final List<GroupChangeListener> listeners = new CopyOnWriteArrayList<GroupChangeListener>();

	public static EMGroupManager getInstance() {
		return INSTANCE;
	}

	/** One of the logged-in user's groups, or null. */
	public EMGroup getGroup(String groupId) {
		return groups.get(groupId);
	}

	public void addGroupChangeListener(GroupChangeListener listener) {
		listeners.add(listener);
	}

	public void removeGroupChangeListener(GroupChangeListener listener) {
		listeners.remove(listener);
	}

	/** Loads the logged-in user's groups from the chat server, with the conversations (see EMChatManager.loadAllConversations). */
	public void loadAllGroups() {
		EMChatManager.getInstance().loadAllConversations();
	}

	/** The answer of the route "groups": {"groups": [{groupId, owner, members}]}. */
	void load(JsonObject answer) {
		groups.clear();
		for (JsonElement g : answer.getAsJsonArray("groups")) {
			add(g);
		}
	}

	void clear() {
		groups.clear();
	}

	/** An event of the poll: joined (with the group), left, removed or destroyed (with its id in "groupId"). */
	void onEvent(JsonObject event) {
		String type = event.get("type").getAsString();
		if ("joined".equals(type)) {
			add(event.get("group"));
		} else if (event.has("groupId")) {
			String id = event.get("groupId").getAsString();
			groups.remove(id);
			for (GroupChangeListener l : listeners) {
				if ("removed".equals(type)) {
					l.onUserRemoved(id, id);
				} else if ("destroyed".equals(type)) {
					l.onGroupDestroy(id, id);
				}
			}
		}
	}

	private void add(JsonElement json) {
		EMGroup group = new Gson().fromJson(json, EMGroup.class);
		groups.put(group.groupId, group);
	}
}
