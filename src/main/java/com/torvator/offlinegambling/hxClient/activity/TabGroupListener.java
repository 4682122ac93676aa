/*
 * Acts like GroupListener. When the user is removed from a group, or a group is destroyed, it
 * posts to the activity's UI thread and shows a toast only if the group id matches toChatUsername.
 */
package com.torvator.offlinegambling.hxClient.activity;

import android.app.Activity;
import android.widget.Toast;

import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.model.GroupRemoveListener;

public class TabGroupListener extends GroupRemoveListener {
    private String toChatUsername;
    private Activity activity;

    public TabGroupListener(String toChatUsername, Activity activity) {
        this.toChatUsername = toChatUsername;
        this.activity = activity;
    }

    @Override
    public void onUserRemoved(final String groupId, String groupName) {
        activity.runOnUiThread(new Runnable() {
            String youAreGroupText = activity.getResources().getString(R.string.you_are_group);

            @Override
            public void run() {
                // toChatUsername is dereferenced here, so it must not be null when a group event
                // arrives. A group id that does not match shows nothing.
                if (toChatUsername.equals(groupId)) {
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
                if (toChatUsername.equals(groupId)) {
                    Toast.makeText(activity, currentGroupText, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
