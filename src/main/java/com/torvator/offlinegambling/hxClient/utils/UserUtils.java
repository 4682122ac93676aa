package com.torvator.offlinegambling.hxClient.utils;

import android.content.Context;
import android.widget.ImageView;

import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.hxClient.HXClientInit;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.util.ViewHelper;

public class UserUtils {
	
	/**
	 * Looks up the user by username; returns an empty user if none is found.
	 * @param username
	 * @return
	 */
	public static User getUserInfo(String username){
		// A new HXClientInit is constructed for every lookup.
		HXClientInit hxClientInit = new HXClientInit(App.getInstance());
		User user = hxClientInit.getUser(username);
		// This method never returns null. An unknown user comes back as a blank User whose nick
		// and avatar are null.
		if(user == null){
			user = new User();
		}
			
		if(user != null){
			// getNick() falls back to the username, so an empty nick gets stored as the username
			// here.
			user.setNick(user.getNick());
			user.setAvatar(user.getAvatar());
		}
		return user;
	}
	/**
	 * Shows the user's avatar in the given image view.
	 * @param username
	 */
	public static void setUserAvatar(Context context, String username, ImageView imageView){
	    // username must not be null. The current user's avatar comes from Me's photo URL, and
	    // other users' avatars come from the stored photo URL.
	    if(username.equals(Me.getInstance().getUsername())){
	        ViewHelper.getBitmapUtils(R.drawable.default_avatar).display(imageView, Me.getInstance().getPhotoUrl());
	    }else{
	        User user = getUserInfo(username);
	        ViewHelper.getBitmapUtils(R.drawable.default_avatar).display(imageView, user.getPhotoUrl());
	    }
		
	}
	
	/**
	 * Returns the user's nickname.
	 * @param username
	 */
	public static String getUserNickname(String username){
		// For an unknown other user this ends up null, because the blank User has no nick and no
		// username.
		String nickname = username;
		User user = getUserInfo(username);
		if(username.equals(Me.getInstance().getUsername())){
		    nickname=  Me.getInstance().getNick();
		}else{
		    nickname= user.getNick();
		}
		return nickname;
	}
}
