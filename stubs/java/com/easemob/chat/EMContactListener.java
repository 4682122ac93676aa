// Stand-in for the Easemob chat SDK's EMContactListener, written from the app's chat helper: hears
// what other users do about the logged-in user's contacts, on the chat's poll thread.
package com.easemob.chat;

import java.util.List;

public interface EMContactListener {

	/** username asks to become a contact (EMContactManager.addContact); answer with EMChatManager.acceptInvitation / refuseInvitation. */
	void onContactInvited(String username, String reason);

	/** username accepted the logged-in user's invitation. */
	void onContactAgreed(String username);

	/** username refused the logged-in user's invitation. */
	void onContactRefused(String username);

	/** These users became contacts (an accepted invitation, either side). */
	void onContactAdded(List<String> usernames);
}
