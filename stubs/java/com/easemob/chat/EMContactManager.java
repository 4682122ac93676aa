// Stand-in for the Easemob chat SDK's EMContactManager, written from the app's callers: contact
// invitations through the chat server. The invited user's client hears them in its
// EMContactListener.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;
import com.google.gson.JsonObject;

import java.util.Collections;

public class EMContactManager {
	private static final EMContactManager INSTANCE = new EMContactManager();

	private volatile EMContactListener listener;

	public static EMContactManager getInstance() {
		return INSTANCE;
	}

	/** Sends username an invitation to become the logged-in user's contact. */
	public void addContact(String username, String reason) throws EaseMobException {
		JsonObject in = new JsonObject();
		in.addProperty("to", username);
		in.addProperty("reason", reason);
		EMChatManager.getInstance().call("invite", in);
	}

	public void setContactListener(EMContactListener listener) {
		this.listener = listener;
	}

	/** An event of the poll: invited, agreed, refused or added, each naming the other user in "from". */
	void onEvent(JsonObject event) {
		EMContactListener l = listener;
		String type = event.get("type").getAsString();
		if (l == null || !event.has("from")) {
			return;
		}
		String from = event.get("from").getAsString();
		if ("invited".equals(type)) {
			l.onContactInvited(from, event.has("reason") ? event.get("reason").getAsString() : null);
		} else if ("agreed".equals(type)) {
			l.onContactAgreed(from);
		} else if ("refused".equals(type)) {
			l.onContactRefused(from);
		} else if ("added".equals(type)) {
			l.onContactAdded(Collections.singletonList(from));
		}
	}
}
