/*
 * Writes messages under one fixed tag at error, info or debug level, and appends the current call
 * stack to each one while the full-stack flag is set.
 */
package com.torvator.offlinegambling.util;

import android.util.Log;

/**
 * 日志
 */
public class L {
	private static final String TAG = "offlinegambling";
	/** 为true时每条日志后面附上调用栈 */
	private static boolean sShowFullStack = false;

	public static void setShowFullStack(boolean show) {
		sShowFullStack = show;
	}

	public static void e(String msg) {
		Log.e(TAG, text(msg));
	}

	public static void i(String msg) {
		Log.i(TAG, text(msg));
	}

	public static void d(String msg) {
		Log.d(TAG, text(msg));
	}

	/** msg 可以为 null */
	private static String text(String msg) {
		String text = String.valueOf(msg);
		// The Throwable only captures the stack and is never thrown, so the trace starts in this
		// helper and includes the log method that called it.
		return sShowFullStack ? text + "\n" + Log.getStackTraceString(new Throwable()) : text;
	}
}
