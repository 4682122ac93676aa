// Stand-in for the Easemob chat SDK's EMEventListener, written from the app's callers: hears the
// chat events it registered for (EMChatManager.registerEventListener), on the chat's poll thread.
package com.easemob;

public interface EMEventListener {

	void onEvent(EMNotifierEvent event);
}
