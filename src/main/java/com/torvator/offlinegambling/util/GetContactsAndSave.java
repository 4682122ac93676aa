/*
 * Builds contact entries for friends by combining server data with names from the phone's address
 * book. getContactAndSave queries one user and saves the result; withPhoneContacts merges the
 * friend list with the phone's remaining numbers. Every entry passes through fill, which sets the
 * display name, the used flag and the pinyin sort fields. Address book reads return null instead
 * of throwing when permission is missing.
 */
package com.torvator.offlinegambling.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.activity.MyMainActivity;
import com.torvator.offlinegambling.hxClient.HXClientInit;
import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.Response;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 拉取好友信息并保存为本地联系人
 */
public class GetContactsAndSave {
	private Context mContext;

	public GetContactsAndSave(Context context) {
		// Keeps the application context so this object does not hold on to a screen.
		mContext = context.getApplicationContext();
	}

	/**
	 * 从服务器查询该用户, 加上手机通讯录中该号码的名字, 保存为联系人(本地数据库和内存)
	 */
	public void getContactAndSave(String username) {
		// The result arrives asynchronously; failures are only logged, so the caller gets no
		// callback.
		NetClient.getInstance().searchUser(username, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Response<User> response = new Gson().fromJson(responseInfo.result,
						new TypeToken<Response<User>>() {}.getType());
				// Saves only when the reply parsed, reports success and carries a user; anything
				// else is logged with the raw reply.
				if (response != null && response.isSuccess() && response.getRecord() != null) {
					save(response.getRecord());
				} else {
					L.e("查询好友失败:" + responseInfo.result);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				L.e("查询好友失败:" + msg);
			}
		});
	}

	/**
	 * Fills the fields, passes the user to saveUserContact, and then asks the main screen, if it
	 * exists, to refresh its friends list.
	 */
	private void save(User user) {
		fill(user, getContactName(phoneOf(user)), 1);
		new HXClientInit(App.getInstance()).saveUserContact(user);
		if (MyMainActivity.sInstance != null) {
			MyMainActivity.sInstance.notifyFriendsChange();
		}
	}

	/**
	 * 服务器返回的好友, 加上手机通讯录中其余的号码(未使用本应用的联系人, used 为 0, 可短信邀请), 都填好排序用的字段
	 */
	public List<User> withPhoneContacts(List<User> friends) {
		// Friends come first in their original order, followed by the address book numbers in
		// cursor order.
		List<User> users = new ArrayList<User>();
		// Holds every number already used, so an address book entry matching a friend's phone or
		// username is skipped.
		Set<String> numbers = new HashSet<String>();
		for (User friend : friends) {
			fill(friend, getContactName(phoneOf(friend)), 1);
			numbers.add(phoneOf(friend));
			numbers.add(friend.getUsername());
			users.add(friend);
		}
		Cursor cursor = query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
				ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME});
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					// Only spaces are removed, so "138 0000 0000" compares equal to a friend whose
					// number is "13800000000".
					String number = cursor.getString(0) == null ? "" : cursor.getString(0).replace(" ", "");
					// Set.add returns false for a number already seen, so each number is added at
					// most once and empty numbers are skipped.
					if (!number.isEmpty() && numbers.add(number)) {
						User user = new User();
						user.setId(number);
						user.setUsername(number);
						user.setNick(cursor.getString(1));
						// The address book name is used for both the nick and the contact name,
						// and used is 0 for these entries.
						fill(user, cursor.getString(1), 0);
						users.add(user);
					}
				}
			} finally {
				cursor.close();
			}
		}
		return users;
	}

	/**
	 * Falls back to the username when the phone number is null or empty.
	 */
	private static String phoneOf(User user) {
		return TextUtils.isEmpty(user.getTelphone()) ? user.getUsername() : user.getTelphone();
	}

	/** 通讯录中的名字(没有时用昵称)、是否使用本应用, 和按昵称拼音的排序字段 */
	private void fill(User user, String contactName, int used) {
		// Uses the nick when the address book has no name for this number.
		user.setContcName(contactName != null ? contactName : user.getNick());
		user.setUsed(used);
		// For example, the nick "张三" gives "zhangsan", which becomes "ZHANGSAN"; on systems where
		// CharacterParser leaves Chinese unchanged, the sort key keeps the Chinese characters.
		String sortkey = CharacterParser.getInstance().getSelling(user.getNick()).toUpperCase();
		user.setSortkey(sortkey);
		// "ZHANGSAN" gives the header "Z"; a key starting with a digit or a Chinese character,
		// such as "123", gives "#".
		user.setHeader(sortkey.matches("[A-Z].*") ? sortkey.substring(0, 1) : "#");
	}

	/** 手机通讯录中该号码的名字, 没有或不能读取通讯录时为 null */
	private String getContactName(String phone) {
		// PhoneLookup matches the number and the phone's own number formats; Uri.encode keeps
		// characters such as "+" intact in the path.
		Cursor cursor = query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone)),
				new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** 查询通讯录, 没有读取通讯录的权限时为 null */
	private Cursor query(Uri uri, String[] projection) {
		// A missing address book permission throws SecurityException, which is turned into null
		// here so that every caller can just check for null.
		try {
			return mContext.getContentResolver().query(uri, projection, null, null, null);
		} catch (SecurityException e) {
			L.e("没有读取通讯录的权限:" + e);
			return null;
		}
	}
}
