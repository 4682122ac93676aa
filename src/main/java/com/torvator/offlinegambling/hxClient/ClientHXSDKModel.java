/*
 * Supplies the chat SDK's model settings for this app and reads contacts from the local database.
 * Roster use and debug mode are off, the process name is the package name, and each contact read
 * builds a new HXUserDao over the context inherited from DefaultHXSDKModel.
 */
package com.torvator.offlinegambling.hxClient;

import android.content.Context;

import com.torvator.offlinegambling.hxClient.db.DemoDBManager;
import com.torvator.offlinegambling.hxClient.db.HXUserDao;
import com.torvator.offlinegambling.hxClient.model.DefaultHXSDKModel;
import com.torvator.offlinegambling.model.bean.User;

import java.util.List;
import java.util.Map;

public class ClientHXSDKModel extends DefaultHXSDKModel {

	public ClientHXSDKModel(Context ctx) {
		super(ctx);
	}

	@Override
	public boolean getUseHXRoster() {
		return false;
	}
	@Override
	public boolean isDebugMode() {
		return false;
	}
	/**
	 * A new DAO is made on every call, so no DAO state carries over between calls.
	 */
	public Map<String, User> getContactListMap() {
		HXUserDao dao = new HXUserDao(context);
		return dao.getUserContactListMap();
	}
	public User getUser(String username){
		HXUserDao dao = new HXUserDao(context);
		return dao.getUser(username);
	}
	public List<User> getUserContactList(){
		HXUserDao dao = new HXUserDao(context);
		return dao.getUserContactList();
	}
	
	
	public void closeDB(){
		DemoDBManager.getInstance().closeDB();
	}
	@Override
	public String getAppProcessName() {
		return context.getPackageName();
	}
}
