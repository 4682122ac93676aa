package com.torvator.offlinegambling.hxClient.utils;

import com.torvator.offlinegambling.util.Utils;

public class Util {

	/** A short toast; the same as util.Utils.toast. */
	public static void toast(String text) {
		Utils.toast(text);
	}
}
