/*
 * Turns Chinese text into toneless lowercase pinyin for sorting, leaving other characters as they
 * are. A single shared instance creates the ICU transliterator only the first time it is needed,
 * and getSelling is synchronized so that the transliterator is not used by two threads at once.
 */
package com.torvator.offlinegambling.util;

import android.icu.text.Transliterator;
import android.os.Build;

/**
 * 汉字转拼音(小写、不带声调、不分隔), 其他字符不变; 用 ICU 的 Han-Latin 转换(Android 10 起才有,
 * 更早的系统原样返回)
 */
public class CharacterParser {
	private static CharacterParser sInstance;
	private Transliterator mHanToLatin;

	/**
	 * Synchronized so two threads calling it at the same time cannot create two instances.
	 */
	public static synchronized CharacterParser getInstance() {
		if (sInstance == null) {
			sInstance = new CharacterParser();
		}
		return sInstance;
	}

	/** 例如 "中国香港" 转为 "zhongguoxianggang" */
	public synchronized String getSelling(String chs) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return chs;
		}
		// Created on first use only, on systems where the early return above did not happen.
		if (mHanToLatin == null) {
			mHanToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
		}
		StringBuilder buffer = new StringBuilder();
		int start = 0;
		// Walks the string in runs of the same kind, Han or not, and transliterates only the Han
		// runs. For example, "中国A1" splits into "中国" and "A1", giving "zhongguo" followed by "A1",
		// so the result is "zhongguoA1".
		while (start < chs.length()) {
			boolean han = isHan(chs.charAt(start));
			int end = start + 1;
			// Extends the run while the next character is of the same kind as the first one in the
			// run.
			while (end < chs.length() && isHan(chs.charAt(end)) == han) {
				end++;
			}
			String part = chs.substring(start, end);
			// Han-Latin 在音节之间加空格, 去掉
			buffer.append(han ? mHanToLatin.transliterate(part).replace(" ", "") : part);
			start = end;
		}
		return buffer.toString();
	}

	/**
	 * Checks the Unicode script of a single char, so each half of a surrogate pair is tested on
	 * its own.
	 */
	private static boolean isHan(char c) {
		return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
	}
}
