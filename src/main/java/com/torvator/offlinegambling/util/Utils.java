/*
 * Static helpers for toasts, password hashing, invite links, key-value parsing, local IP lookup,
 * server time formatting, APK checks and install, and image download. An invite link takes the
 * current user's name and an optional table id: each value is URL-encoded, the key=value pairs are
 * joined with &, Base64-encoded and URI-encoded as the data query parameter. getDataValue reads
 * pairs in that same key=value&key=value form. Failures to find UTF-8 or MD5 are rethrown as
 * IllegalStateException, while network, parse and package failures give null, 0, an empty string
 * or false.
 */
package com.torvator.offlinegambling.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.model.Me;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * 工具类
 */
public class Utils {
	/**
	 * 邀请链接的地址; 链接的 data 参数是 Base64 编码的 "userName=xx&tableId=xx"(值经过 URL 编码)
	 */
	private static final String INVITE_URL = "http://api.example:8088/invite";
	/** 服务器时间的格式 */
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static void toast(CharSequence text) {
		// Uses the application instance from App, so no Activity is needed; Toast still requires a
		// thread with a Looper.
		Toast.makeText(App.getInstance(), text, Toast.LENGTH_SHORT).show();
	}

	/** 密码的 MD5, 32位小写十六进制 */
	public static String passwordMd5(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a negative byte such as -1 into 255, so it prints as ff.
				// Each of the 16 bytes gives exactly two digits, 32 in all.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 邀请使用本应用的链接 */
	public static String createInviteUrl() {
		// encode passes the name through String.valueOf, so a null username is sent as the text
		// null.
		return createInviteLink("userName=" + encode(Me.getInstance().getUsername()));
	}

	/** 邀请加入牌桌的链接 */
	public static String createInviteJoinTableUrl(String tableId) {
		// Example: user "a b" and table 7 give userName=a+b&tableId=7 before Base64, since
		// URLEncoder turns spaces into plus signs.
		return createInviteLink("userName=" + encode(Me.getInstance().getUsername()) + "&tableId=" + encode(tableId));
	}

	private static String createInviteLink(String data) {
		try {
			// NO_WRAP keeps the Base64 on one line. Uri.encode then escapes the +, / and = that
			// Base64 can contain, so they survive as a query value.
			String value = Base64.encodeToString(data.getBytes("UTF-8"), Base64.NO_WRAP);
			return INVITE_URL + "?data=" + Uri.encode(value);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 取 "key1=value1&key2=value2" 中 key 的值, 没有时为 null
	 *
	 * @param decode 值是否需要 URL 解码
	 */
	public static String getDataValue(String data, String key, boolean decode) {
		for (String pair : data.split("&")) {
			int index = pair.indexOf('=');
			// index > 0 skips pairs with no '=' and pairs with an empty key. The first matching
			// pair wins, and the value is everything after its first '='. Example: "a=1&b=x%20y"
			// with key b and decode true gives "x y".
			if (index > 0 && pair.substring(0, index).equals(key)) {
				String value = pair.substring(index + 1);
				if (decode) {
					try {
						value = URLDecoder.decode(value, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						throw new IllegalStateException(e);
					}
				}
				return value;
			}
		}
		return null;
	}

	/** 本机网卡的IP地址, 没有时为空字符串 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					// Returns the first non-loopback address of the wanted family, in interface
					// enumeration order; with useIPv4 false, any address that is not IPv4
					// qualifies.
					if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
						String host = address.getHostAddress();
						// An IPv6 address may carry a scope after '%', as in fe80::1%wlan0; the
						// scope is cut off, leaving fe80::1.
						int zone = host.indexOf('%');
						return zone < 0 ? host : host.substring(0, zone);
					}
				}
			}
		} catch (Exception e) {
			// Covers the SocketException that getNetworkInterfaces may throw. The error is logged
			// and the empty result follows.
			L.e("获取IP失败:" + e);
		}
		return "";
	}

	public static String getFormatedDateTime(String pattern, long time) {
		// A new SimpleDateFormat is made on every call because the class is not thread-safe and
		// must not be shared between threads.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}

	/** 服务器时间(yyyy-MM-dd HH:mm:ss)的毫秒数, 格式不对时为0 */
	public static long dateTimeToMillis(String dateTime) {
		try {
			// Parsed in the device's default time zone. A string that fails to parse gives 0,
			// which compareTime takes as the cue to show the string as it is.
			return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault()).parse(dateTime).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/** 服务器时间距现在多久, 如 "5分钟前"; 超过30天显示日期 */
	public static String compareTime(String dateTime) {
		long time = dateTimeToMillis(dateTime);
		// An unparseable time is shown unchanged.
		if (time == 0) {
			return dateTime;
		}
		// Integer division truncates: 119 seconds ago gives 1 minute, 150 minutes gives 2 hours,
		// and 2999 minutes gives 2 days. A time in the future gives a negative count, which is
		// below 1 and shows as just now.
		long minutes = (System.currentTimeMillis() - time) / 60000;
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes < 60 * 24) {
			return minutes / 60 + "小时前";
		} else if (minutes < 60 * 24 * 30) {
			return minutes / (60 * 24) + "天前";
		}
		// From 43200 minutes, which is 30 days, on, only the date is shown, in the default time
		// zone.
		return getFormatedDateTime("yyyy-MM-dd", time);
	}

	/** 保留一位小数 */
	public static float roundFloat(float value) {
		// Math.round rounds halves toward positive infinity: 2.34f gives 23.4 then 23 then 2.3,
		// and -1.25f gives -12.5 then -12 then -1.2.
		return Math.round(value * 10) / 10f;
	}

	public static boolean checkApplicationIsInstalled(Context context, String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which maps to false.
			return context.getPackageManager().getPackageInfo(packageName, 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** 安装包是否完整(能被解析) */
	public static boolean checkApkIntegrity(Context context, String apkPath) {
		return getApplicationPackageName(context, apkPath) != null;
	}

	/** 安装包的包名, 不是有效的安装包时为 null */
	public static String getApplicationPackageName(Context context, String apkPath) {
		if (apkPath == null) {
			return null;
		}
		// getPackageArchiveInfo returns null when the file is missing or cannot be parsed as a
		// package; checkApkIntegrity relies on that.
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
		return info != null ? info.packageName : null;
	}

	public static void install(Context context, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		// NEW_TASK lets a context that is not an Activity, such as the application, start the
		// installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static boolean hasSdCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** 下载图片, 失败时为 null */
	public static Bitmap getBitmap(String url) {
		try {
			// This is a blocking network read, so it must run off the main thread, where Android
			// forbids network access.
			InputStream in = new URL(url).openStream();
			try {
				// decodeStream returns null for data that is not an image, and that null is passed
				// on. The finally closes the stream on both paths.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			L.e("下载图片失败:" + url + "," + e);
			return null;
		}
	}
}
