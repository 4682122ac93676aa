// Stand-in for the Easemob chat SDK's EMChat, written from the app's callers: starts the chat
// client. It remembers the user who logged in last (in the app's SharedPreferences "easemob_chat")
// until logout; with auto-login on, init resumes that user's session.
package com.easemob.chat;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class EMChat {
	private static final EMChat INSTANCE = new EMChat();

	private boolean autoLogin;
	private Context context;

	public static EMChat getInstance() {
		return INSTANCE;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
		SharedPreferences prefs = prefs();
		if (autoLogin && prefs.contains("user")) {
			EMChatManager.getInstance().resume(prefs.getString("user", null), prefs.getString("password", null));
		}
	}

	void remember(String user, String password) {
		if (context != null) {
			prefs().edit().putString("user", user).putString("password", password).apply();
		}
	}

	void forget() {
		if (context != null) {
			prefs().edit().clear().apply();
		}
	}

	/** Where the files that user receives are kept. */
	File fileDir(String user) {
		File root = context != null ? context.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
		return new File(root, "easemob/" + user);
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("easemob_chat", Context.MODE_PRIVATE);
	}
}
