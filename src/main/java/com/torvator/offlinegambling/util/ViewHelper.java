/*
 * Binds arbitrary values to Android views, loads remote images through the xUtils BitmapUtils
 * loader, and offers a few bitmap crop and conversion helpers. setViewValue checks the view's type
 * first, then the value's type, to choose between setting text, check state, progress, a resource
 * or a click listener, or loading an image. Any value it treats as an image URL goes to a
 * BitmapHandler; the default one is built at class load with no failure or loading images.
 * getBitmapUtils() keeps one loader created on first use, while the parameterised overloads and
 * createBitmapHandler build a new loader on each call. The two crop methods cut a region centred
 * in the source bitmap.
 */
package com.torvator.offlinegambling.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.core.BitmapSize;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;

public class ViewHelper {
	static final String TAG = "ViewHelper";
	/**
	 * Shared loader returned by getBitmapUtils(), created on its first call.
	 */
	private static BitmapUtils sBitmapUtils = null;
	private static SparseArray<BitmapUtils> bitmapUtilsArray = new SparseArray<BitmapUtils>();
	/**
	 * Built with both resource ids 0, so its loader sets no failure or loading placeholder.
	 */
	private static BitmapHandler sDefaultBitmapHandler = createBitmapHandler(0, 0);

	/**
	 * setViewValue uses this for every value it treats as an image source.
	 */
	public static interface BitmapHandler {
		void display(View imageView, String url);
	}

	public static BitmapUtils getBitmapUtils() {
		if (sBitmapUtils == null) {
			sBitmapUtils = new BitmapUtils(App.getInstance());
			sBitmapUtils.configMemoryCacheEnabled(true);
			// Decoded images are capped at 480 by 800, and failed loads show the default avatar.
			sBitmapUtils.configDefaultBitmapMaxSize(new BitmapSize(480, 800));
			sBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_avatar);
		}

		return sBitmapUtils;
	}

	public static BitmapUtils getBitmapUtils(int failedResId) {
		return getBitmapUtils(failedResId, 0);
	}

	public static BitmapUtils getBitmapUtils(int failedResId, int loadingResId) {
		BitmapUtils bitmapUtils = null;
		int key = 0;
		if (key == 0) {
			// Each call creates a separate loader whose cache directory sits under the app's
			// private data folder.
			bitmapUtils = new BitmapUtils(App.getInstance(), "/data/data/" + App.getInstance().getPackageName()
					+ "/cache");
			bitmapUtils.configMemoryCacheEnabled(true);
			// A resource id of 0 or less leaves that placeholder unset.
			if (failedResId > 0) {
				bitmapUtils.configDefaultLoadFailedImage(failedResId);
			}
			if (loadingResId > 0) {
				bitmapUtils.configDefaultLoadingImage(loadingResId);
			}
			// RGB_565 uses two bytes per pixel, half of ARGB_8888, but drops alpha.
			bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		}
		return bitmapUtils;
	}

	/**
	 * 创建使用指定加载失败图片和加载中图片的BitmapHandler
	 * 
	 * @param failedResId
	 * @param loadingResId
	 */
	public static BitmapHandler createBitmapHandler(final int failedResId, final int loadingResId) {
		// The loader is created once here and captured, so every display call through the returned
		// handler shares it.
		final BitmapUtils utils = getBitmapUtils(failedResId, loadingResId);
		return new BitmapHandler() {
			@Override
			public void display(View imageView, String url) {
				utils.display(imageView, url);
			}
		};
	}

	public static void setBitmapHandler(BitmapHandler handler) {
		// Affects only later calls to the two-argument setViewValue.
		sDefaultBitmapHandler = handler;
	}

	/**
	 * 设置view的值,value类型可能是Integer int Long String或CharSequence
	 * 
	 * @param v
	 * @param value
	 * @return 无法设置返回false
	 */
	public static boolean setViewValue(View v, Object value) {
		return setViewValue(v, value, sDefaultBitmapHandler);
	}

	public static boolean setViewValue(View v, Object value, BitmapHandler bitmapHandler) {
		// Becomes false only for a null view or an unsupported view type. It stays true even when
		// a supported view ignores the value, such as a ProgressBar given a String.
		boolean handle = true;
		if (v == null) {
			handle = false;
		} else if (value instanceof View.OnClickListener) {
			// A click-listener value is attached to any view, before any check on the view's type.
			v.setOnClickListener((View.OnClickListener) value);
		} else {
			// str is the text form used as a fallback; a null value becomes an empty string.
			String str = (value == null ? "" : value.toString());

			// Checkable views are tested first. A CheckBox takes a Boolean as its checked state
			// and anything else as text, and never reaches the URL handling below.
			if (v instanceof Checkable) {
				if (value instanceof Boolean) {
					((Checkable) v).setChecked((Boolean) value);
				} else if (v instanceof TextView) {
					if (value instanceof CharSequence) {
						((TextView) v).setText((CharSequence) value);
					} else {
						((TextView) v).setText(str);
					}
				}
			} else if (v instanceof TextView) {
				final TextView tv = (TextView) v;
				if (value instanceof CharSequence) {
					final CharSequence cs = (CharSequence) value;
					// A TextView whose value is a URL is passed to the image loader instead of
					// being shown as text.
					if (matchesUrl(cs.toString().trim())) {
						bitmapHandler.display(tv, str);
					} else {
						tv.setText((CharSequence) value);
					}
				} else if (value instanceof Integer) {
					Integer resId = (Integer) value;
					// An Integer is first tried as a string resource, then as a background
					// drawable if that throws, and finally shown as text, so 42 displays as "42".
					try {
						tv.setText(resId);
					} catch (Exception e) {
						try {
							tv.setBackgroundResource(resId);
						} catch (Exception e1) {
							tv.setText(str);
						}
					}
				} else {
					tv.setText(str);
				}
			} else if (v instanceof ImageView) {
				final ImageView img = (ImageView) v;
				if (value instanceof Integer) {
					Integer resId = (Integer) value;
					// An Integer sets the background resource, not the image content.
					img.setBackgroundResource(resId);
				} else if (matchesUrl(str.trim())) {
					bitmapHandler.display(img, str);
				} else {
					if (value instanceof Uri) {
						img.setImageURI((Uri) value);
					} else {
						try {
							// A numeric string is used as an image resource id. Any other text,
							// including "" from a null value, fails to parse and goes to the image
							// loader unchanged.
							img.setImageResource(Integer.parseInt(str));
						} catch (NumberFormatException e) {
							bitmapHandler.display(img, str);
						}
					}
				}
			} else if (v instanceof ProgressBar) {
				final ProgressBar progress = (ProgressBar) v;
				if (value instanceof Number) {
					Number number = (Number) value;
					// RatingBar extends ProgressBar, so it is checked inside this branch and gets
					// the float, such as 3.5 stars; a plain ProgressBar gets the truncated int.
					if (v instanceof RatingBar) {
						((RatingBar) v).setRating(number.floatValue());
					} else {
						progress.setProgress(number.intValue());
					}

				}
			} else {
				handle = false;
				Log.e(TAG, String.valueOf(v.getClass()) + " 该类型不被支持,value=" + value);
			}
		}
		return handle;
	}

	/**
	 * 创建指定最小高度的分隔View
	 * 
	 * @param context
	 * @param height
	 *            高度
	 * @return
	 */
	public static View buildDividerView(Context context, int height) {
		View view = new View(context);
		view.setMinimumHeight(height);
		return view;
	}

	/**
	 * 从中心将图片裁剪为指定的大小
	 * 
	 * @param srcBmap
	 * @param w
	 *            新宽度
	 * @param h
	 *            新高度
	 * @return
	 */
	public static Bitmap clipCenterBitmap(Bitmap srcBmap, int w, int h) {
		int sw = srcBmap.getWidth();
		int sh = srcBmap.getHeight();
		// The offsets centre the crop: a 200x100 source cut to 100x100 gives offsetX 50 and
		// offsetY 0. w and h must not exceed the source size, because createBitmap rejects a
		// region that runs past the edges.
		int offsetX = Math.abs((sw - w) / 2);
		int offsetY = Math.abs((sh - h) / 2);
		Log.e(TAG, "src宽度:" + sw + ",src高度:" + sh + ",偏移x:" + offsetX + ",偏移y:" + offsetY);
		return Bitmap.createBitmap(srcBmap, offsetX, offsetY, w, h, null, false);
	}

	/**
	 * 按比例从中心裁剪图片
	 * 
	 * @param xScale
	 *            宽度的比例
	 * @param yScale
	 *            高度的比例
	 * @return
	 */
	public static Bitmap clipScaleAndClipBitmap(Bitmap srcBmap, float xScale, float yScale) {
		// A 1:1 scale returns the same bitmap object, not a copy.
		if (xScale == 1 && yScale == 1) {
			return srcBmap;
		}
		int sw = srcBmap.getWidth();
		int sh = srcBmap.getHeight();
		// For a 400x300 source with xScale 0.5 and yScale 1, the crop keeps 200x300 starting at x
		// 100, y 0. Scales above 1 ask for a region larger than the source, which createBitmap
		// rejects.
		int useWidth = (int) (sw * xScale);
		int useHeight = (int) (sh * yScale);
		int offsetX = Math.abs((sw - useWidth) / 2);
		int offsetY = Math.abs((sh - useHeight) / 2);
		return Bitmap.createBitmap(srcBmap, offsetX, offsetY, useWidth, useHeight, null, false);
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			// Returns the drawable's own bitmap, which stays shared with the drawable and is not
			// copied.
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// Other drawables are drawn at their intrinsic size. A drawable that reports no
			// intrinsic size (-1) makes createBitmap throw.
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * 测试该字符串是否匹配web url
	 * 
	 * @param text
	 *            要匹配的字符串
	 * @return true 为匹配成功，否则失败
	 */
	public static boolean matchesUrl(CharSequence text) {
		boolean flag = false;
		try {
			java.util.regex.Pattern pat = Patterns.WEB_URL;
			java.util.regex.Matcher mc = pat.matcher(text);
			// matches() needs the whole text to be a web URL, so text that only contains a link
			// returns false. A null text throws inside the try and also gives false.
			flag = mc.matches();
		} catch (Exception e) {
		}
		return flag;
	}

}
