/*
 * Wraps the platform SharedPreferences API in static helpers that read and write single typed
 * values by key. Every call opens its preferences file through get(name, mode) on the application
 * context held by App, so callers never pass a Context. The overloads without a name forward to
 * the named ones with DEFAULT_NAME, so both sets reach the same file for the same name. Writes use
 * commit(), which blocks until the change is saved and reports whether it worked. Reads fall back
 * to the caller's default when the key is absent.
 */
package com.torvator.offlinegambling.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.Constants;

import java.util.Map;
import java.util.Set;

/**
 * SharedPreferences助手类
 * 
 */
public class SharedPreferencesHelper {
	/**
	 * Name of the preferences file that every overload without a name parameter reads from and
	 * writes to.
	 */
	public static final String DEFAULT_NAME = Constants.SP.NAME_DEFAULT;

	/**
	 * 根据名称和模式获得一个SharedPreferences
	 * 
	 * @param name SharedPreferences名称
	 * @param mode 类型。有如下几种取值： Context.MODE_PRIVATE, Context.MODE_APPEND,
	 *            Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, Context.MODE_MULTI_PROCESS,
	 *            Context.MODE_PRIVATE, Context.MODE_WORLD_READABLE,
	 *            Context.MODE_WORLD_WRITEABLE
	 * @return 返回根据对应名称和类型的SharedPreferences对象
	 * 
	 * @see #get(String)
	 */
	public static SharedPreferences get(String name, int mode) {
		// App.getInstance() must already hold the application object when this runs, since every
		// helper in this class goes through here.
		return App.getInstance().getSharedPreferences(name, mode);
	}

	/**
	 * 根据名称获得一个SharedPreferences。<br>
	 * 等价于调用：<br>
	 * <b>get(name, Context.MODE_PRIVATE)</b>
	 * 
	 * @param name SharedPreferences名称
	 * @return 返回根据对应名称和类型的SharedPreferences对象
	 * 
	 * @see #get(String, int)
	 */
	public static SharedPreferences get(String name) {
		// Passing only a name always opens the file as private to this app.
		return get(name, Context.MODE_PRIVATE);
	}

	/** 保存string类型的数据 */
	public static boolean putString(String key, String value) {
		// Each unnamed put forwards to its named overload with DEFAULT_NAME, so putInt("k", 3)
		// stores 3 under "k" in the default file.
		return putString(DEFAULT_NAME, key, value);
	}

	/** 保存boolean类型的数据 */
	public static boolean putBoolean(String key, boolean value) {
		return putBoolean(DEFAULT_NAME, key, value);
	}

	/** 保存float类型的数据 */
	public static boolean putFloat(String key, float value) {
		return putFloat(DEFAULT_NAME, key, value);
	}

	/** 保存int类型的数据 */
	public static boolean putInt(String key, int value) {
		return putInt(DEFAULT_NAME, key, value);
	}

	/** 保存long类型的数据 */
	public static boolean putLong(String key, long value) {
		return putLong(DEFAULT_NAME, key, value);
	}

	public static boolean putStringSet(String key, Set<String> values) {
		return putStringSet(DEFAULT_NAME, key, values);
	}

	// get

	/** 获取string类型的数据 */
	public static String getString(String key, String defValue) {
		// Each unnamed get forwards in the same way: after the put above, getInt("k", 0) returns
		// 3, and it returns 0 if "k" was never written.
		return getString(DEFAULT_NAME, key, defValue);
	}

	/** 获取boolean类型的数据 */
	public static boolean getBoolean(String key, boolean defValue) {
		return getBoolean(DEFAULT_NAME, key, defValue);
	}

	/** 获取float类型的数据 */
	public static float getFloat(String key, float defValue) {
		return getFloat(DEFAULT_NAME, key, defValue);
	}

	/** 获取int类型的数据 */
	public static int getInt(String key, int defValue) {
		return getInt(DEFAULT_NAME, key, defValue);
	}

	/** 获取long类型的数据 */
	public static long getLong(String key, long defValue) {
		return getLong(DEFAULT_NAME, key, defValue);
	}

	public static Set<String> getStringSet(String key, Set<String> defValues) {
		return getStringSet(DEFAULT_NAME, key, defValues);
	}

	public static Map<String, ?> getAll() {
		// Returns every key and value in the default file, with each value boxed as its stored
		// type.
		return get(DEFAULT_NAME).getAll();
	}

	// name 自定义

	/** 保存string类型的数据 */
	public static boolean putString(String name, String key, String value) {
		// Each put opens a new Editor, writes one key and commits it on the calling thread. The
		// boolean is commit()'s result, which is false when saving to storage failed.
		return get(name).edit().putString(key, value).commit();
	}

	/** 保存boolean类型的数据 */
	public static boolean putBoolean(String name, String key, boolean value) {
		return get(name).edit().putBoolean(key, value).commit();
	}

	/** 保存float类型的数据 */
	public static boolean putFloat(String name, String key, float value) {
		return get(name).edit().putFloat(key, value).commit();
	}

	/** 保存int类型的数据 */
	public static boolean putInt(String name, String key, int value) {
		return get(name).edit().putInt(key, value).commit();
	}

	/** 保存long类型的数据 */
	public static boolean putLong(String name, String key, long value) {
		return get(name).edit().putLong(key, value).commit();
	}

	/**
	 * 保存可以存储多值的数据
	 * <p>
	 * 需要SDK 11+
	 * 
	 * @param name
	 * @param key
	 * @param values
	 * @return true - 保存成功，否则保存失败
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static boolean putStringSet(String name, String key, Set<String> values) {
		// Needs API 11 or later. The whole set is stored under the single key.
		return get(name).edit().putStringSet(key, values).commit();
	}

	// get

	/** 获取string类型的数据 */
	public static String getString(String name, String key, String defValue) {
		// Each get reads from the preferences object without writing. Asking for a key with a
		// different stored type, such as getInt on a key saved with putString, throws
		// ClassCastException.
		return get(name).getString(key, defValue);
	}

	/** 获取boolean类型的数据 */
	public static boolean getBoolean(String name, String key, boolean defValue) {
		return get(name).getBoolean(key, defValue);
	}

	/** 获取float类型的数据 */
	public static float getFloat(String name, String key, float defValue) {
		return get(name).getFloat(key, defValue);
	}

	/** 获取int类型的数据 */
	public static int getInt(String name, String key, int defValue) {
		return get(name).getInt(key, defValue);
	}

	/** 获取long类型的数据 */
	public static long getLong(String name, String key, long defValue) {
		return get(name).getLong(key, defValue);
	}

	/**
	 * 获取可以存储多值的数据
	 * 
	 * @param name SharedPreferences的名称
	 * @param key
	 * @param defValue 默认值，当{@code name}下不存在{@code key}时返回
	 * @return 可以存储多值的数据。
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Set<String> getStringSet(String name, String key, Set<String> defValue) {
		// defValue, which may be null, is returned only when key is absent from the named file.
		return get(name).getStringSet(key, defValue);
	}

	public static Map<String, ?> getAll(String name) {
		// Returns all entries of the named file, or an empty map if nothing has been saved yet.
		return get(name).getAll();
	}

}
