/*
 * Shows an avatar from an address in an ImageView through a shared bitmap loader that uses the
 * default avatar image.
 */
package com.torvator.offlinegambling.util;

import android.content.Context;
import android.widget.ImageView;

import com.torvator.offlinegambling.R;

/**
 * 加载头像
 */
public class DownLoadImageView {
	/** 异步加载 url 的图片到 imageView, 没有或加载失败时显示默认头像 */
	public static void showImageView(Context context, ImageView imageView, String url) {
		// The context argument is not used; the loader comes from ViewHelper with the default
		// avatar passed as its placeholder.
		ViewHelper.getBitmapUtils(R.drawable.default_avatar).display(imageView, url);
	}
}
