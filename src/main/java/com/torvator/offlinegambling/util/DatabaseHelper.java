/*
 * Stores users and download tasks as JSON in SQLite, one table per type, with each row keyed by
 * username or task id. All public methods are static and synchronized on the class, open the
 * database lazily through one shared helper, and choose the table from the runtime class. A save
 * with an existing key replaces that row.
 */
package com.torvator.offlinegambling.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.model.DownloadModel;
import com.torvator.offlinegambling.model.bean.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据库: 联系人(User, 以用户名为主键)和下载任务(DownloadModel, 以 id 为主键)。
 * 每个类一张表, 表名为类名, 每行保存对象的 JSON。
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "offlinegambling.db";
	/**
	 * onCreate runs only when the database file is first made at this version; onUpgrade does
	 * nothing here, so a change to the tables also needs code there.
	 */
	private static final int DB_VERSION = 1;
	private static final Gson GSON = new Gson();
	private static DatabaseHelper sInstance;

	private DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE User (id TEXT PRIMARY KEY, json TEXT)");
		db.execSQL("CREATE TABLE DownloadModel (id TEXT PRIMARY KEY, json TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Builds the helper on first use with the application object as context. This method is not
	 * synchronized itself; every public caller is.
	 */
	private static SQLiteDatabase getDb() {
		if (sInstance == null) {
			sInstance = new DatabaseHelper(App.getInstance());
		}
		return sInstance.getWritableDatabase();
	}

	/**
	 * A User is keyed by its username; any other object is cast to DownloadModel and keyed by its
	 * id.
	 */
	private static String idOf(Object entity) {
		return entity instanceof User ? ((User) entity).getUsername() : ((DownloadModel) entity).getId();
	}

	/**
	 * Also accepts subclasses of User; every class that is not a User maps to the DownloadModel
	 * table.
	 */
	private static String tableOf(Class<?> type) {
		return User.class.isAssignableFrom(type) ? "User" : "DownloadModel";
	}

	/**
	 * The id is passed through String.valueOf, so a number and its text form find the same row.
	 * Returns null when no row matches.
	 */
	public static synchronized <T> T findById(Class<T> type, Object id) {
		Cursor cursor = getDb().rawQuery("SELECT json FROM " + tableOf(type) + " WHERE id = ?",
				new String[]{String.valueOf(id)});
		try {
			// Only the first row is read; since id is the primary key, there is at most one.
			return cursor.moveToFirst() ? GSON.fromJson(cursor.getString(0), type) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns an empty list, never null, when the table has no rows; the order is whatever SQLite
	 * returns.
	 */
	public static synchronized <T> List<T> findAll(Class<T> type) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = getDb().rawQuery("SELECT json FROM " + tableOf(type), null);
		try {
			while (cursor.moveToNext()) {
				list.add(GSON.fromJson(cursor.getString(0), type));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * CONFLICT_REPLACE turns an insert with an existing id into an overwrite of that row's JSON,
	 * so saving the same user twice leaves one row.
	 */
	public static synchronized void saveOrUpdate(Object entity) {
		ContentValues values = new ContentValues();
		values.put("id", idOf(entity));
		values.put("json", GSON.toJson(entity));
		getDb().insertWithOnConflict(tableOf(entity.getClass()), null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Saves the whole list in one transaction, so a failure part way leaves none of the rows
	 * written. Calling saveOrUpdate from here is possible because synchronized locks are
	 * re-entrant.
	 */
	public static synchronized void saveOrUpdateAll(List<?> entities) {
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		try {
			for (Object entity : entities) {
				saveOrUpdate(entity);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Deletes by the same key that idOf gives on save, so the object only needs its id or username
	 * set.
	 */
	public static synchronized void delete(Object entity) {
		getDb().delete(tableOf(entity.getClass()), "id = ?", new String[]{idOf(entity)});
	}
}
