// Stand-in for the Easemob chat SDK's GroupChangeListener, written from the app's callers
// (model.GroupRemoveListener): hears changes of the logged-in user's groups, on the chat's poll
// thread. groupName is the group id (table groups have no name).
package com.easemob.chat;

public interface GroupChangeListener {

	/** The logged-in user was removed from the group. */
	void onUserRemoved(String groupId, String groupName);

	/** The group was dissolved. */
	void onGroupDestroy(String groupId, String groupName);
}
