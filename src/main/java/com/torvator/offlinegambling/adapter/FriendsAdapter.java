/*
 * Shows friends or contacts with a letter header above the first row of each initial, and lets a
 * fast scroller jump to a letter through SectionIndexer. setUserData must run before any section
 * lookup, because it builds the index of group starts that getSectionForPosition walks. getAlpha
 * reduces every sort key to one uppercase A to Z letter or "#", and both the index and the headers
 * in getView use it, so groups only come out whole if the list is already ordered by that key. The
 * status text and colours of a row come from getUsed, the all-data flag and getState.
 */
package com.torvator.offlinegambling.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendsAdapter extends BaseAdapter implements SectionIndexer{

	private List<User> myListData = new ArrayList<>();
	private Context context;
	/**
	 * Maps a group number (0, 1, 2…) to the position of that group's first row, e.g. keys "Amy",
	 * "Andy", "Bob" give {0:0, 1:2}.
	 */
	private  Map<Integer, Integer> index;
	private int key;
	/**
	 * When true, every user of the app is labelled installed, whatever their online state.
	 */
	private boolean myisAlldata;

	public FriendsAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Each call rebuilds the index from scratch; with a null list the old rows stay shown but the
	 * new index is empty, so every section lookup returns -1.
	 */
	public void setUserData(List<User> listData, boolean isAlldata) {

		index = new HashMap<>();
		key = 0;
		myisAlldata = isAlldata;
		if (listData != null) {
			myListData = listData;
			for (int i = 0; i < myListData.size(); i++) {
				String user_currentStr = getAlpha(myListData.get(i).getSortkey());
				String user_previewStr = (i-1) >= 0 ? getAlpha(myListData.get(i-1).getSortkey()) : "";
				// For i = 0 the previous letter is "", which never equals a getAlpha result, so
				// the first row always starts group 0.
				if (!user_previewStr.equals(user_currentStr)) {
					index.put(key, i);
					key++;
				}
				
			}
		} else {
			Log.e("", " ======> listData is null");
		}
	}

	@Override
	public int getCount() {
		return (myListData == null) ? 0 : myListData.size();
	}

	@Override
	public Object getItem(int position) {
		return myListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	private static class ViewHolder{
		ImageView user_avatar;
		TextView mark,content,is_user;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_friends_list_content, null);
			viewHolder.mark = (TextView) convertView.findViewById(R.id.item_mark);
			viewHolder.content = (TextView) convertView.findViewById(R.id.item_text);
			viewHolder.is_user = (TextView) convertView.findViewById(R.id.is_user);
			viewHolder.user_avatar = (ImageView) convertView.findViewById(R.id.user_avatar);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		User userobj = myListData.get(position);
		//有联系人名称时显示联系人名称，否则显示用户名
		if (userobj.getContcName() == null){
			viewHolder.content.setText(userobj.getUsername());
		} else {
			viewHolder.content.setText(userobj.getContcName());
		}
		//已使用本应用的用户
		if(userobj.getUsed() == 1){
			L.i("username"+userobj.getUsername() + "usernick==" + userobj.getNick());
			// In all-data mode the state is not looked at, so an offline user is also shown as
			// installed in green.
			if(myisAlldata){
				//全都显示，显示安装
				viewHolder.is_user.setText(R.string.is_installed);
				ViewHelper.getBitmapUtils(R.drawable.default_avatar).display(viewHolder.user_avatar, userobj.getPhotoUrl());
				viewHolder.content.setTextColor(context.getResources().getColor(R.color.black));
				viewHolder.is_user.setTextColor(context.getResources().getColor(R.color.light_green));
			} else if(userobj.getState() == 0){
				//在线
				viewHolder.is_user.setText(R.string.is_online);
				ViewHelper.getBitmapUtils(R.drawable.default_avatar).display(viewHolder.user_avatar, userobj.getPhotoUrl());
				viewHolder.content.setTextColor(context.getResources().getColor(R.color.black));
				viewHolder.is_user.setTextColor(context.getResources().getColor(R.color.light_green));
			} else if(userobj.getState() == 4){
				//离线
				viewHolder.is_user.setText(R.string.is_offline);
				ViewHelper.getBitmapUtils(R.drawable.default_avatar).display(viewHolder.user_avatar, userobj.getPhotoUrl());
				viewHolder.content.setTextColor(context.getResources().getColor(R.color.text_gray));
				viewHolder.is_user.setTextColor(context.getResources().getColor(R.color.text_gray));
			} else if(userobj.getState() == 3){
				//正在游戏
				viewHolder.is_user.setText(R.string.is_playing);
				ViewHelper.getBitmapUtils(R.drawable.default_avatar).display(viewHolder.user_avatar, userobj.getPhotoUrl());
				viewHolder.content.setTextColor(context.getResources().getColor(R.color.black));
				viewHolder.is_user.setTextColor(context.getResources().getColor(R.color.light_green));
			}else {
				//离线
				viewHolder.is_user.setText(R.string.is_offline);
				ViewHelper.getBitmapUtils(R.drawable.default_avatar).display(viewHolder.user_avatar, userobj.getPhotoUrl());
				viewHolder.content.setTextColor(context.getResources().getColor(R.color.text_gray));
				viewHolder.is_user.setTextColor(context.getResources().getColor(R.color.text_gray));
			}
		} else {
			//还未安装
			viewHolder.is_user.setText("");
			ViewHelper.getBitmapUtils(R.drawable.default_avatar).display(viewHolder.user_avatar, userobj.getPhotoUrl());
			viewHolder.content.setTextColor(context.getResources().getColor(R.color.text_gray));
			viewHolder.is_user.setTextColor(context.getResources().getColor(R.color.text_gray));
		}

		// 当前首字母与前一个首字母比较,不相同则意味着需要在该联系人栏上添加一个标识栏
		String user_currentStr = getAlpha(myListData.get(position).getSortkey());
		String user_previewStr = (position - 1) >= 0 ? getAlpha(myListData
				.get(position - 1).getSortkey()) : "";
		if (!user_previewStr.equals(user_currentStr)) {
			viewHolder.mark.setVisibility(View.VISIBLE);
			viewHolder.mark.setText(user_currentStr);
		} else {
			viewHolder.mark.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * 返回首字母与 sectionIndex 相同的分组的起始位置，没有则返回 -1
	 */
	@Override
	public int getPositionForSection(int sectionIndex) {
		// Both methods take the argument as a character code; e.g. 66 ('B') gives the first row
		// whose key starts with B.
		return getSectionForPosition(sectionIndex);
	}

	/** 
	 * 返回首字母与 section 相同的分组的起始位置，没有则返回 -1
	 */
	@Override
	public int getSectionForPosition(int section) {
		String user_key;
		int user_position = -1;
		
		// 遍历各分组的起始位置，找到首字母与 section 相同的分组
		for (int i = 0; i < index.size(); i++) {
			 user_key = getAlpha(myListData.get(index.get(i)).getSortkey());
			
			// The letter is compared with the int as a char code, so 35 ('#') finds the group of
			// keys that do not start with a letter.
			if (user_key.toUpperCase().charAt(0) == section) {
				user_position = index.get(i);
				break;
			}
		}
		
		return user_position;
	}

	// 以下是根据输入来判断首字母的具体实现

	private String getAlpha(String str) {
		// A null or blank key falls into the "#" group.
		String  user_sortKey = "#";
		if (str == null || str.trim() == null) {
			return user_sortKey;
		}

		if (str.trim().length() <= 0) {
			return user_sortKey;
		}

		// Only the first character after trimming counts: " bob" gives "B", while "7up" or any
		// non-Latin first character gives "#".
		user_sortKey = str.trim().substring(0, 1).toUpperCase();
		if (user_sortKey.matches("[A-Z]")){
			return user_sortKey;
		} else {
			return "#";
		}

	}

	@Override
	public Object[] getSections() {
		// No section labels are supplied; callers rely on the two position methods instead.
		return null;
	}
	

}
