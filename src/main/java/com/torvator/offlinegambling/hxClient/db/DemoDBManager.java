/*
 * Keeps the chat area's local SQLite data in one database: a single settings row with the disabled
 * group and id lists, WeChat login records keyed by openid, and invitations tagged with the chat
 * account that received them. One shared instance wraps a lazily made open helper. onInit must run
 * before any read or write, since every method goes through dbHelper, and after closeDB they throw
 * NullPointerException until onInit runs again. Lists are stored as one text joined by $, and
 * invitations are read and deleted only for the account that getHXId returns at that moment.
 */
package com.torvator.offlinegambling.hxClient.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.torvator.offlinegambling.dao.WechatDataDao;
import com.torvator.offlinegambling.entity.WechatDataEntity;
import com.torvator.offlinegambling.hxClient.contorller.HXSDKHelper;
import com.torvator.offlinegambling.hxClient.domain.InviteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SQLite store of the chat area: the pref row (disabled groups and ids), the WeChat tokens and
 * the invitations (each kept for the chat account it came to). onInit opens it once; closeDB closes
 * it until the next onInit.
 */
public class DemoDBManager {
	private static final String DATABASE_NAME = "hxclient.db";
	private static final int DATABASE_VERSION = 1;
	private static final String SEPARATOR = "$";
	private static DemoDBManager dbMgr = new DemoDBManager();

	private DbOpenHelper dbHelper;

	public static DemoDBManager getInstance() {
		return dbMgr;
	}

	public synchronized void onInit(Context context) {
		// Repeated calls keep the first helper; the application context keeps the helper from
		// holding on to an activity.
		if (dbHelper == null) {
			dbHelper = new DbOpenHelper(context.getApplicationContext());
		}
	}

	public synchronized void closeDB() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	public void setDisabledGroups(List<String> groups) {
		setList(HXUserDao.COLUMN_NAME_DISABLED_GROUPS, groups);
	}

	public List<String> getDisabledGroups() {
		return getList(HXUserDao.COLUMN_NAME_DISABLED_GROUPS);
	}

	public void setDisabledIds(List<String> ids) {
		setList(HXUserDao.COLUMN_NAME_DISABLED_IDS, ids);
	}

	public List<String> getDisabledIds() {
		return getList(HXUserDao.COLUMN_NAME_DISABLED_IDS);
	}

	private synchronized void setList(String column, List<String> list) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// A list is stored as one text: [a, b] becomes a$b, and null clears the column. Entries
		// must not contain $, or they split apart on reading.
		values.put(column, list == null ? null : TextUtils.join(SEPARATOR, list));
		// With no where clause the update changes every row. Only when the table is still empty is
		// a row inserted, so the table keeps a single row shared by both columns, and setting one
		// column leaves the other as it was.
		if (db.update(HXUserDao.PREF_TABLE_NAME, values, null, null) == 0) {
			db.insert(HXUserDao.PREF_TABLE_NAME, null, values);
		}
	}

	private synchronized List<String> getList(String column) {
		Cursor cursor = dbHelper.getReadableDatabase().query(HXUserDao.PREF_TABLE_NAME, new String[]{column},
				null, null, null, null, null);
		try {
			// Only the first row is read. A missing row, null or empty text all return null, so an
			// empty list comes back as null.
			if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
				// split takes a regular expression, so the $ is escaped: a$b gives [a, b]. Copying
				// into an ArrayList makes the result changeable.
				return new ArrayList<String>(Arrays.asList(TextUtils.split(cursor.getString(0), "\\" + SEPARATOR)));
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	public synchronized void saveWechatUser(WechatDataEntity wechat) {
		ContentValues values = new ContentValues();
		values.put(WechatDataDao.COLUMN_NAME_OEPEN_ID, wechat.getOpenid());
		values.put(WechatDataDao.COLUMN_NAME_UNIONID, wechat.getUnionid());
		values.put(WechatDataDao.COLUMN_NAME_ACCESS_TOKEN, wechat.getAccess_token());
		values.put(WechatDataDao.COLUMN_NAME_REFRESH_TOKEN, wechat.getRefresh_token());
		values.put(WechatDataDao.COLUMN_NAME_OVER_TIME, wechat.getExpires_in());
		values.put(WechatDataDao.COLUMN_NAME_SCOPE, wechat.getScope());
		// openid is the primary key, so saving a record with a known openid replaces the old row
		// instead of adding one.
		dbHelper.getWritableDatabase().replace(WechatDataDao.TABLE_NAME, null, values);
	}

	public synchronized void saveWechatDataList(List<WechatDataEntity> wechatList) {
		// The lock is reentrant, so saveWechatUser can take it again for each record.
		for (WechatDataEntity wechat : wechatList) {
			saveWechatUser(wechat);
		}
	}

	public synchronized List<WechatDataEntity> getWechatDataList() {
		List<WechatDataEntity> list = new ArrayList<WechatDataEntity>();
		Cursor cursor = dbHelper.getReadableDatabase().query(WechatDataDao.TABLE_NAME, null, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				WechatDataEntity wechat = new WechatDataEntity();
				wechat.setOpenid(string(cursor, WechatDataDao.COLUMN_NAME_OEPEN_ID));
				wechat.setUnionid(string(cursor, WechatDataDao.COLUMN_NAME_UNIONID));
				wechat.setAccess_token(string(cursor, WechatDataDao.COLUMN_NAME_ACCESS_TOKEN));
				wechat.setRefresh_token(string(cursor, WechatDataDao.COLUMN_NAME_REFRESH_TOKEN));
				wechat.setExpires_in(string(cursor, WechatDataDao.COLUMN_NAME_OVER_TIME));
				wechat.setScope(string(cursor, WechatDataDao.COLUMN_NAME_SCOPE));
				list.add(wechat);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public synchronized void deleteWechatUser(String openId) {
		dbHelper.getWritableDatabase().delete(WechatDataDao.TABLE_NAME,
				WechatDataDao.COLUMN_NAME_OEPEN_ID + " = ?", new String[]{openId});
	}

	public synchronized void saveMessage(InviteMessage message) {
		ContentValues values = new ContentValues();
		values.put(InviteMessgeDao.COLUMN_NAME_FROM, message.getFromUser());
		values.put(InviteMessgeDao.COLUMN_NAME_GROUP_ID, message.getGroupId());
		values.put(InviteMessgeDao.COLUMN_NAME_TIME, message.getTime());
		values.put(InviteMessgeDao.COLUMN_NAME_REASON, message.getReason());
		values.put(InviteMessgeDao.COLUMN_NAME_STATUS, message.getStatus());
		values.put(InviteMessgeDao.COLUMN_NAME_NICKNAME, message.getNickname());
		values.put(InviteMessgeDao.COLUMN_NAME_USERHEAD, message.getUserhead());
		// Tags the row with the current chat account, so getMessagesList and deleteMessage see it
		// only under that login.
		values.put(InviteMessgeDao.COLUMN_NAME_TO, HXSDKHelper.getInstance().getHXId());
		// insert returns the new row id, or -1 if the insert failed, and that value becomes the
		// message id.
		message.setId((int) dbHelper.getWritableDatabase().insert(InviteMessgeDao.TABLE_NAME, null, values));
	}

	public synchronized void updateMessageStatus(int id, int status) {
		ContentValues values = new ContentValues();
		values.put(InviteMessgeDao.COLUMN_NAME_STATUS, status);
		// Only the status column changes; an id with no row updates nothing.
		dbHelper.getWritableDatabase().update(InviteMessgeDao.TABLE_NAME, values,
				InviteMessgeDao.COLUMN_NAME_ID + " = ?", new String[]{String.valueOf(id)});
	}

	public synchronized List<InviteMessage> getMessagesList() {
		List<InviteMessage> list = new ArrayList<InviteMessage>();
		// With no login, String.valueOf gives the text null, which matches no row saved without a
		// login, so the list is empty. The newest row id comes first.
		Cursor cursor = dbHelper.getReadableDatabase().query(InviteMessgeDao.TABLE_NAME, null,
				InviteMessgeDao.COLUMN_NAME_TO + " = ?", new String[]{String.valueOf(HXSDKHelper.getInstance().getHXId())},
				null, null, InviteMessgeDao.COLUMN_NAME_ID + " DESC");
		try {
			while (cursor.moveToNext()) {
				InviteMessage message = new InviteMessage();
				message.setId(cursor.getInt(cursor.getColumnIndex(InviteMessgeDao.COLUMN_NAME_ID)));
				message.setFromUser(string(cursor, InviteMessgeDao.COLUMN_NAME_FROM));
				message.setGroupId(string(cursor, InviteMessgeDao.COLUMN_NAME_GROUP_ID));
				message.setTime(cursor.getLong(cursor.getColumnIndex(InviteMessgeDao.COLUMN_NAME_TIME)));
				message.setReason(string(cursor, InviteMessgeDao.COLUMN_NAME_REASON));
				message.setStatus(cursor.getInt(cursor.getColumnIndex(InviteMessgeDao.COLUMN_NAME_STATUS)));
				message.setNickname(string(cursor, InviteMessgeDao.COLUMN_NAME_NICKNAME));
				message.setUserhead(string(cursor, InviteMessgeDao.COLUMN_NAME_USERHEAD));
				list.add(message);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public synchronized void deleteMessage(String from) {
		// Removes every invitation from that user to the current account, friend and group ones
		// alike.
		dbHelper.getWritableDatabase().delete(InviteMessgeDao.TABLE_NAME,
				InviteMessgeDao.COLUMN_NAME_FROM + " = ? AND " + InviteMessgeDao.COLUMN_NAME_TO + " = ?",
				new String[]{from, String.valueOf(HXSDKHelper.getInstance().getHXId())});
	}

	private static String string(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndex(column));
	}

	private static class DbOpenHelper extends SQLiteOpenHelper {

		DbOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The pref table has no key; setList keeps it to one row.
			db.execSQL("CREATE TABLE " + HXUserDao.PREF_TABLE_NAME + " ("
					+ HXUserDao.COLUMN_NAME_DISABLED_GROUPS + " TEXT, "
					+ HXUserDao.COLUMN_NAME_DISABLED_IDS + " TEXT)");
			db.execSQL("CREATE TABLE " + WechatDataDao.TABLE_NAME + " ("
					+ WechatDataDao.COLUMN_NAME_OEPEN_ID + " TEXT PRIMARY KEY, "
					+ WechatDataDao.COLUMN_NAME_UNIONID + " TEXT, "
					+ WechatDataDao.COLUMN_NAME_ACCESS_TOKEN + " TEXT, "
					+ WechatDataDao.COLUMN_NAME_REFRESH_TOKEN + " TEXT, "
					+ WechatDataDao.COLUMN_NAME_OVER_TIME + " TEXT, "
					+ WechatDataDao.COLUMN_NAME_SCOPE + " TEXT)");
			// AUTOINCREMENT keeps ids growing, so the id of a deleted invitation is not handed out
			// again.
			db.execSQL("CREATE TABLE " + InviteMessgeDao.TABLE_NAME + " ("
					+ InviteMessgeDao.COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ InviteMessgeDao.COLUMN_NAME_FROM + " TEXT, "
					+ InviteMessgeDao.COLUMN_NAME_GROUP_ID + " TEXT, "
					+ InviteMessgeDao.COLUMN_NAME_TIME + " INTEGER, "
					+ InviteMessgeDao.COLUMN_NAME_REASON + " TEXT, "
					+ InviteMessgeDao.COLUMN_NAME_STATUS + " INTEGER, "
					+ InviteMessgeDao.COLUMN_NAME_NICKNAME + " TEXT, "
					+ InviteMessgeDao.COLUMN_NAME_USERHEAD + " TEXT, "
					+ InviteMessgeDao.COLUMN_NAME_TO + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
