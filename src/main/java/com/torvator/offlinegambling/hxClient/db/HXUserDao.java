/*
 * Stores and reads chat contacts as User rows through DatabaseHelper, and keeps the lists of
 * disabled groups and disabled ids through the DemoDBManager singleton. The constructor passes its
 * Context to that singleton's onInit, so this happens before any method can be called on the new
 * instance. Contact reads come back either as a list or as a map keyed by username.
 */
package com.torvator.offlinegambling.hxClient.db;

import android.content.Context;

import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.util.DatabaseHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HXUserDao {
	public static final String PREF_TABLE_NAME = "pref";
	
	public static final String TABLE_NAME = "hxuser";
	public static final String COLUMN_NAME_ID = "username";
	public static final String COLUMN_NAME_NICK = "nick";
	public static final String COLUMN_NAME_AVATAR = "avatar";
	public static final String COLUMN_NAME_SORTKEY = "sortkey";
	
	public static final String COLUMN_NAME_DISABLED_IDS = "disabled_ids";
	public static final String COLUMN_NAME_DISABLED_GROUPS = "disabled_groups";
	
	
	
	public HXUserDao(Context context) {
		// Runs on every construction, so each new HXUserDao repeats onInit with the context it is
		// given.
		DemoDBManager.getInstance().onInit(context);
	}
	/**
	 * get contact list as a map keyed by username
	 * 
	 * @return
	 */
	public Map<String, User> getUserContactListMap() {
		// Keyed by username: if two Users in the findAll list share a username, the later one
		// replaces the earlier, so the map can hold fewer entries than the list.
		Map<String, User> users=new HashMap<String, User>();
		List<User> list=DatabaseHelper.findAll(User.class);
		for (User user : list) {
			users.put(user.getUsername(), user);
		}
		return users;
	}
	
	/**
	 * get a contact
	 * 
	 * @param username
	 * @return
	 */
	public User  getUser(String username){
		// The username is passed as the id value for the lookup.
		return  DatabaseHelper.findById(User.class, username);
	}

	public List<User> getUserContactList(){
		return  DatabaseHelper.findAll(User.class);
	}
	/**
	 * save contact list
	 * 
	 * @param userlist
	 */
	public void saveUserContactList(List<User> userlist) {
		DatabaseHelper.saveOrUpdateAll(userlist);

	}
	/***
	 * 
	 *添加联系人 
	 *
	 * @param user
	 */
	public void saveUserContact(User user) {
		DatabaseHelper.saveOrUpdate(user);
	}
	/**
	 * delete a contact
	 * 
	 * @param user
	 */
	public void deleteUserContact(User user) {
		DatabaseHelper.delete(user);
	}
	
	/**
	 * Disabled groups and ids go to DemoDBManager rather than DatabaseHelper, so they are kept
	 * apart from the contact rows.
	 */
	public void setDisabledGroups(List<String> groups){
		DemoDBManager.getInstance().setDisabledGroups(groups);
	}
	
	public List<String> getDisabledGroups(){
		return DemoDBManager.getInstance().getDisabledGroups();
	}
	
	public void setDisabledIds(List<String> ids){
		DemoDBManager.getInstance().setDisabledIds(ids);
	}
	
	public List<String> getDisabledIds(){
		return DemoDBManager.getInstance().getDisabledIds();
	}

}
