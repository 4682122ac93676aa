// Stand-in for the Easemob chat SDK's EMConnectionListener, written from the app's chat helper:
// hears the logged-in user's connection to the chat server come and go, on the chat's poll thread.
package com.easemob;

public interface EMConnectionListener {

	void onConnected();

	/** error: an EMError code. After USER_REMOVED and CONNECTION_CONFLICT the user is logged out. */
	void onDisconnected(int error);
}
