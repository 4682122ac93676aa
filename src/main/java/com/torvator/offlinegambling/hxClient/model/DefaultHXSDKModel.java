/*
 * Reads and writes the chat helper's settings in private shared preferences: the remembered chat
 * id and password in one file, and the message-sound switch in another.
 */
package com.torvator.offlinegambling.hxClient.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the chat SDK helper: the stored chat account and the message-sound switch. The
 * switch lives in the same preferences file and key that SettingsActivity writes, so both agree.
 */
public class DefaultHXSDKModel {
	private static final String PREF_SOUND = "sound_effect_is_opened";
	private static final String KEY_SOUND = "cb_table_sound_effect";
	private static final String PREF_HX = "hx_login";
	private static final String KEY_HX_ID = "hx_id";
	private static final String KEY_HX_PWD = "hx_password";

	protected Context context;

	public DefaultHXSDKModel(Context ctx) {
		context = ctx;
	}

	public boolean getUseHXRoster() {
		return false;
	}

	public boolean isDebugMode() {
		return false;
	}

	/**
	 * HXSDKHelper.onInit starts the SDK only in the process with this name, the package's default
	 * process.
	 */
	public String getAppProcessName() {
		return context.getPackageName();
	}

	public void setSettingMsgSound(boolean open) {
		context.getSharedPreferences(PREF_SOUND, Context.MODE_PRIVATE).edit().putBoolean(KEY_SOUND, open).commit();
	}

	public boolean getSettingMsgSound() {
		// Off until something sets it, so a fresh install plays no tone or vibration.
		return context.getSharedPreferences(PREF_SOUND, Context.MODE_PRIVATE).getBoolean(KEY_SOUND, false);
	}

	public void setHXId(String hxId) {
		// commit writes before it returns. A null id removes the key, so getHXId then gives null
		// and isLogined false.
		pref().edit().putString(KEY_HX_ID, hxId).commit();
	}

	public String getHXId() {
		return pref().getString(KEY_HX_ID, null);
	}

	public void setPassword(String pwd) {
		pref().edit().putString(KEY_HX_PWD, pwd).commit();
	}

	public String getPassword() {
		return pref().getString(KEY_HX_PWD, null);
	}

	private SharedPreferences pref() {
		return context.getSharedPreferences(PREF_HX, Context.MODE_PRIVATE);
	}
}
