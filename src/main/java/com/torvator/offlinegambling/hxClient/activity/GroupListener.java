/*
 * Shows a toast on the given activity when the user is removed from the group being chatted with,
 * or when that group is destroyed. Each callback posts to runOnUiThread and compares the group id
 * with toChatUsername there, so other groups produce no toast.
 */
package com.torvator.offlinegambling.hxClient.activity;

import android.app.Activity;
import android.widget.Toast;

import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.model.GroupRemoveListener;

/**
 * 群组change listener
 * 
 */
public class GroupListener extends GroupRemoveListener {
	private String toChatUsername;
	private Activity activity;

	public GroupListener(String toChatUsername, Activity activity){
		this.toChatUsername = toChatUsername;
		this.activity = activity;
	}
	
	@Override
	public void onUserRemoved(final String groupId, String groupName) {
		activity.runOnUiThread(new Runnable() {
			// The text is read when the Runnable is built, on the calling thread, before run
			// executes.
			String youAreGroupText = activity.getResources().getString(R.string.you_are_group);
			
			@Override
			public void run() {
				if(toChatUsername.equals(groupId)){
					Toast.makeText(activity, youAreGroupText, Toast.LENGTH_SHORT).show();
				}
				
			}
		});
	}

	@Override
	public void onGroupDestroy(final String groupId, String groupName) {
		activity.runOnUiThread(new Runnable() {
			String currentGroupText = activity.getResources().getString(R.string.the_current_group);

			@Override
			public void run() {
				if(toChatUsername.equals(groupId)){
					Toast.makeText(activity, currentGroupText, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

}
