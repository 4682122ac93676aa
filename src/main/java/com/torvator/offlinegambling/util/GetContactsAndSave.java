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

/**
 * 拉取好友信息并保存为本地联系人
 */
public class GetContactsAndSave {
	private Context mContext;

	public GetContactsAndSave(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * 从服务器查询该用户, 加上手机通讯录中该号码的名字, 保存为联系人(本地数据库和内存)
	 */
	public void getContactAndSave(String username) {
		NetClient.getInstance().searchUser(username, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Response<User> response = new Gson().fromJson(responseInfo.result,
						new TypeToken<Response<User>>() {}.getType());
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

	private void save(User user) {
		String phone = TextUtils.isEmpty(user.getTelphone()) ? user.getUsername() : user.getTelphone();
		String contactName = getContactName(phone);
		user.setContcName(contactName != null ? contactName : user.getNick());
		user.setUsed(1);
		String sortkey = CharacterParser.getInstance().getSelling(user.getNick()).toUpperCase();
		user.setSortkey(sortkey);
		user.setHeader(sortkey.matches("[A-Z].*") ? sortkey.substring(0, 1) : "#");
		new HXClientInit(App.getInstance()).saveUserContact(user);
		if (MyMainActivity.sInstance != null) {
			MyMainActivity.sInstance.notifyFriendsChange();
		}
	}

	/** 手机通讯录中该号码的名字, 没有或不能读取通讯录时为 null */
	private String getContactName(String phone) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
		Cursor cursor;
		try {
			cursor = mContext.getContentResolver().query(uri,
					new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
		} catch (SecurityException e) {
			L.e("没有读取通讯录的权限:" + e);
			return null;
		}
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
