// Stand-in for xUtils 2 BitmapUtils, written from the app's callers: loads an image from an http(s)
// URL or a local file path on a background thread, decodes it with BitmapFactory and shows it in a
// view on the main thread (an ImageView's image, any other view's background).
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.core.BitmapSize;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Unlike xUtils, whose BitmapUtils also keeps decoded images in a disk cache, this stub keeps them
 * only in an 8 MB memory cache held in a static field, so every instance shares it.
 */
public class BitmapUtils {

	private static final Executor LOADER = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "BitmapUtils");
		t.setDaemon(true);
		return t;
	});
	private static final LruCache<String, Bitmap> MEMORY_CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/** The uri each view was last asked to show (touched on the main thread only), so a late answer never replaces a newer one. */
	private static final Map<View, String> WANTED = new WeakHashMap<View, String>();

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean memoryCacheEnabled = true;
	private BitmapSize maxSize;
	private int loadingImage;
	private int loadFailedImage;
	private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

	public BitmapUtils(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** Images are kept in memory only; the disk cache folder is not used. */
	public BitmapUtils(Context context, String diskCachePath) {
		this(context);
	}

	public BitmapUtils configMemoryCacheEnabled(boolean enabled) {
		memoryCacheEnabled = enabled;
		return this;
	}

	public BitmapUtils configDefaultBitmapMaxSize(BitmapSize size) {
		maxSize = size;
		return this;
	}

	public BitmapUtils configDefaultLoadingImage(int resId) {
		loadingImage = resId;
		return this;
	}

	public BitmapUtils configDefaultLoadFailedImage(int resId) {
		loadFailedImage = resId;
		return this;
	}

	public BitmapUtils configDefaultBitmapConfig(Bitmap.Config config) {
		bitmapConfig = config;
		return this;
	}

	/** A null or empty uri, or one that cannot be read or decoded, shows the failed image. */
	public <T extends View> void display(final T container, final String uri) {
		WANTED.put(container, uri);
		if (TextUtils.isEmpty(uri)) {
			show(container, null);
			return;
		}
		Bitmap cached = memoryCacheEnabled ? MEMORY_CACHE.get(uri) : null;
		if (cached != null) {
			show(container, cached);
			return;
		}
		if (loadingImage != 0) {
			setImage(container, loadingImage);
		}
		LOADER.execute(() -> {
			final Bitmap bitmap = load(uri);
			if (bitmap != null && memoryCacheEnabled) {
				MEMORY_CACHE.put(uri, bitmap);
			}
			mainHandler.post(() -> {
				if (uri.equals(WANTED.get(container))) {
					show(container, bitmap);
				}
			});
		});
	}

	private Bitmap load(String uri) {
		try {
			byte[] data = read(uri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = 1;
			if (maxSize != null && options.outWidth > 0) {
				while (options.outWidth / (options.inSampleSize * 2) >= maxSize.getWidth()
						&& options.outHeight / (options.inSampleSize * 2) >= maxSize.getHeight()) {
					options.inSampleSize *= 2;
				}
			}
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = bitmapConfig;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] read(String uri) throws IOException {
		InputStream in;
		HttpURLConnection conn = null;
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			conn = (HttpURLConnection) new URL(uri).openConnection();
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(15 * 1000);
			int status = conn.getResponseCode();
			if (status >= 300) {
				conn.disconnect();
				throw new IOException("HTTP " + status);
			}
			in = conn.getInputStream();
		} else {
			in = new FileInputStream(uri);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void show(View container, Bitmap bitmap) {
		if (bitmap == null) {
			if (loadFailedImage != 0) {
				setImage(container, loadFailedImage);
			}
		} else if (container instanceof ImageView) {
			((ImageView) container).setImageBitmap(bitmap);
		} else {
			container.setBackground(new BitmapDrawable(context.getResources(), bitmap));
		}
	}

	private static void setImage(View container, int resId) {
		if (container instanceof ImageView) {
			((ImageView) container).setImageResource(resId);
		} else {
			container.setBackgroundResource(resId);
		}
	}
}
