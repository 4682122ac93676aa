// Stand-in for the QQ SDK's Tencent, written from the app's callers. QQ sign-in and sharing are
// outside services that are not rebuilt: login() answers, on the main thread, the account named in
// the settings file stubs/qq-account.properties (read from the working directory) with no real
// sign-in; shareToQQ() shares nothing and reports completion.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

public class Tencent {

	public static final String ACCOUNT_FILE = "stubs/qq-account.properties";

	private final QQToken token = new QQToken();

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/** The account of the settings file, its keys as given. */
	public static Properties readAccount() throws IOException {
		Properties account = new Properties();
		Reader in = new InputStreamReader(new FileInputStream(ACCOUNT_FILE), "UTF-8");
		try {
			account.load(in);
		} finally {
			in.close();
		}
		return account;
	}

	/** Answers JSON {openid, access_token, expires_in} of the account in the settings file. */
	public int login(Activity activity, String scope, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> {
			try {
				Properties account = readAccount();
				JSONObject answer = new JSONObject();
				for (String key : new String[]{"openid", "access_token", "expires_in"}) {
					answer.put(key, account.getProperty(key));
				}
				listener.onComplete(answer);
			} catch (Exception e) {
				listener.onError(new UiError(-1, "no QQ account", e.toString()));
			}
		});
		return 0;
	}

	public boolean isSessionValid() {
		return token.isSessionValid();
	}

	public void logout(Context context) {
		token.setOpenId(null);
		token.setAccessToken(null, null);
	}

	public void setOpenId(String openId) {
		token.setOpenId(openId);
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		token.setAccessToken(accessToken, expiresIn);
	}

	public QQToken getQQToken() {
		return token;
	}

	/** Nothing is shared; the listener hears onComplete, with an empty answer, as after a share. */
	public int shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(new JSONObject()));
		return 0;
	}

	/** Answers are reported to the listeners directly, so there is nothing to hand on. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
