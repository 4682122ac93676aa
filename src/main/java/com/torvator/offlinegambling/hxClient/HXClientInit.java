/*
 * Wraps a static helper (HXClientSDKhepler) so other code can start the chat SDK, read and change
 * the contact list held in memory and in storage, keep the login id and password, and log out. The
 * context and the helper are static, so all instances share them and each new instance replaces
 * the stored context. Call init first, which turns on auto-login and then initialises the helper.
 * logout clears the in-memory contact list before passing the callback to the helper's logout.
 */
package com.torvator.offlinegambling.hxClient;

import android.app.Application;
import android.content.Context;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.torvator.offlinegambling.model.bean.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 *封装了一个帮助类，方便外部直接使用该类对环信进行操作。
 */


public class HXClientInit {

	
	
	private static    Context applicationContext ;
	private static    HXClientSDKhepler hxHelper = new HXClientSDKhepler(); 
	/**
	 * Set only when the helper reports that initialisation succeeded; unlike the helper it belongs
	 * to each instance.
	 */
	private boolean hxclientisInit = false;
	//默认构造方法
	public HXClientInit(Application context) {
		applicationContext = context;
	}
	
	/**
	 * 开启自动登录，调用onInit初始化环信SDK
	 * **/
	public void init(){
		
		
		EMChat.getInstance().setAutoLogin(true);
		hxHelper.onInit(applicationContext);
		if(hxHelper.onInit(applicationContext)){
			hxclientisInit =true;
	
		}

	}
	
	/**
	 *获得好友列表
	 ***/
	public Map<String, User> getUserContactListMap(){
		return hxHelper.getUserContactListMap();

	}
	
	/***
	 * 该方法获得好友列表中与之对应的一个User
	 * */
	public  User getUser(String username){
		return hxHelper.getUser(username);
	}
	
	
	/*
	 将RAM中的User集合以用户名为key放入一个Map，RAM中没有列表时返回null
	*/
	public Map<String, User> getUsersMap(){
		Map<String, User> users = new HashMap<String, User>();
		if(getUsersFromRAM() == null){
			users = null ;
		}else{
		for(User user :getUsersFromRAM()){
			users.put(user.getUsername(), user);
		}
		 }
		return users;
	}
	
	/***
	 * 该方法获得好友列表
	 * ***/
	
	public  List<User> getUserContactList(){
	
		return hxHelper.getUserContactList();
	}

	public List<User> getUserContactListbyPage(int pagesize){
		
		return hxHelper.getUserContactList();
		
	}
	
	//该方法获得获得RAM中的联系人列表
	public List<User> getUsersFromRAM(){
		return hxHelper.getUsersFromRAM();
	}
	
	public void removeUserInRAM(String username){
		hxHelper.removeUsersFromRAM(username);
	}
	
	/**
	 * 设置联系人列表
	 * */
	
	public void setUserContactList(List<User> userContactList) {
		
		hxHelper.setUserContactList(userContactList);

	}
	
	//保存联系人列表
	   public  void saveUserContactsList(List<User> userContactsList){
		   
		   hxHelper.saveUserContactsList(userContactsList);
		}
	
	/**
	 * 清除RAM中user 的方法
	 * **/
	public void clearUsers()
	{
		hxHelper.clearUserRAM();
	}
	
	/**
	 * 存储单个的USER的方法
	 */

	public void saveUserContact(User user){
		hxHelper.saveUserContact(user);
	}

	public void setUserInRAMAndSave(String username ,int state){
		hxHelper.setUserInRAMAndSave(username,state);
	}
	
	
	/*
	 * 获取HXUser 信息方法获取信息
	 * */
	public String getUserName (){
		return hxHelper.getHXId();
	}
	
	public String getPassword(){
		return  hxHelper.getPassword();
	}
	
	public void setUserName(String username){
		hxHelper.setHXId(username);
		
	}
	public void setPassword(String pwd){
		hxHelper.setPassword( pwd);
		
	}
	
	/***
	 * Hxsdk的退出方法
	 ***/
	public void logout(EMCallBack emCallBack) {
		// The contact list is set to null first, and only then is the helper's logout called with
		// the callback unchanged.
		hxHelper.setUserContactList(null);
		hxHelper.logout(emCallBack);
	}

}
