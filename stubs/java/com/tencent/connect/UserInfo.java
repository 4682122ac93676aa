// Stand-in for the QQ SDK's UserInfo, written from the app's callers: answers the profile of the
// account in stubs/qq-account.properties (see Tencent) for a valid session of that account; no
// real QQ service is asked.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.util.Properties;

public class UserInfo {

	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	/** Answers JSON {nickname, gender, figureurl_qq_1} on the main thread. */
	public void getUserInfo(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> {
			try {
				Properties account = Tencent.readAccount();
				if (!token.isSessionValid() || !account.getProperty("openid").equals(token.getOpenId())) {
					listener.onError(new UiError(100030, "session not valid", null));
					return;
				}
				JSONObject answer = new JSONObject();
				for (String key : new String[]{"nickname", "gender", "figureurl_qq_1"}) {
					answer.put(key, account.getProperty(key));
				}
				listener.onComplete(answer);
			} catch (Exception e) {
				listener.onError(new UiError(-1, "no QQ account", e.toString()));
			}
		});
	}
}
