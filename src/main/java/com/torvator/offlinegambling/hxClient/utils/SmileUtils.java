package com.torvator.offlinegambling.hxClient.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.torvator.offlinegambling.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows the emoticon codes of a chat text as pictures.
 */
public class SmileUtils {
	private static final Map<String, Integer> emoticons = new LinkedHashMap<String, Integer>();

	static {
		emoticons.put(":)", R.drawable.ee_smile);
		emoticons.put(":(", R.drawable.ee_sad);
	}

	/** The text with an image span over every emoticon code in it. */
	public static Spannable getSmiledText(Context context, CharSequence text) {
		Spannable spannable = new SpannableString(text);
		String plain = text.toString();
		for (Map.Entry<String, Integer> entry : emoticons.entrySet()) {
			int index = plain.indexOf(entry.getKey());
			while (index >= 0) {
				spannable.setSpan(new ImageSpan(context, entry.getValue()), index, index + entry.getKey().length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				index = plain.indexOf(entry.getKey(), index + entry.getKey().length());
			}
		}
		return spannable;
	}
}
