/*
 * Shows friend-invitation messages as swipeable list rows, with an accept button whose look
 * follows each message's status and a swipe-revealed delete button. generateView inflates a row
 * and caches its subviews in a ViewHolder tag, and fillValues binds one InviteMessage into them.
 * Accept taps go to the listener supplied by the caller, which gets the sender's username from a
 * tag on the button. Delete taps refuse the invitation and remove the stored message on a worker
 * thread, then refresh the list through the static SystemMsgsActivity.instance on the UI thread,
 * so that activity must be alive while rows are deleted.
 */
package com.torvator.offlinegambling.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.DateUtils;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.activity.SystemMsgsActivity;
import com.torvator.offlinegambling.hxClient.Constant;
import com.torvator.offlinegambling.hxClient.HXClientInit;
import com.torvator.offlinegambling.hxClient.db.InviteMessgeDao;
import com.torvator.offlinegambling.hxClient.domain.InviteMessage;
import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.util.DownLoadImageView;

import java.util.Date;
import java.util.List;

public class SystemMsgAdapter extends BaseSwipeAdapter
{
    private List<InviteMessage> dataList;
    private Activity activity;
    private View.OnClickListener myOnClickListener;
    private boolean isJustMsg=true;

    /**
     * The list is kept by reference, so changes the caller makes to it show up on the next
     * binding.
     */
    public SystemMsgAdapter(Activity activity, List<InviteMessage> dataList, View.OnClickListener myOnClickListener)
    {
        this.dataList = dataList;
        this.activity = activity;
        this.myOnClickListener=myOnClickListener;
    }

    @Override
    public int getCount()
    {
        return dataList.size() > 0 ? dataList.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getSwipeLayoutResourceId(int position)
    {
        // Every row uses the same id, which the swipe base adapter uses to find the SwipeLayout
        // inside each row.
        return R.id.sl_swipeLayout;
    }

    @Override
    public View generateView(final int position, ViewGroup parent)
    {
        ViewHolder	 viewHolder = new ViewHolder();
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.item_sys_msgs, null);
        viewHolder.swipeLayout=(SwipeLayout)viewGroup.findViewById(R.id.sl_swipeLayout);
        viewHolder.invite_photourl_im = (ImageView) viewGroup.findViewById(R.id.invite_photourl_im);
        viewHolder.invite_usernick_tv = (TextView) viewGroup.findViewById(R.id.invite_usernick_tv);
        viewHolder.invite_reason_tv = (TextView) viewGroup.findViewById(R.id.invite_reason_tv);
        viewHolder.msg_time_tv = (TextView) viewGroup.findViewById(R.id.msg_time_tv);
        viewHolder. accept_invit_tv= (TextView) viewGroup.findViewById(R.id.accept_invit_tv);
        viewHolder. delet_msg_tv= (TextView) viewGroup.findViewById(R.id.delet_msg_tv);
        viewGroup.setTag(viewHolder);
        return viewGroup;
    }

    @Override
    public void fillValues(final int position, final View convertView)
    {
        // The holder comes from the tag set in generateView, so rows must always be created there.
        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        final InviteMessage data = dataList.get(position);
        final String username=data.getFromUser();
        viewHolder.invite_usernick_tv.setText(data.getNickname());
        // A null or empty reason falls back to the default invite_reason text.
        if(data.getReason()!=null && !data.getReason().equals(""))
        {
            viewHolder.invite_reason_tv.setText(data.getReason());
        }
        else
            viewHolder.invite_reason_tv.setText(R.string.invite_reason);
        // status 5/3: already agreed; 1/4: pending invitation; 6/2: refused
        if (data.getStatus() == 5 || data.getStatus() == 3)
        {
            // The listener is cleared and clicks are disabled because a reused row may still hold
            // the accept listener from an earlier pending message.
            viewHolder.accept_invit_tv.setPressed(true);
			viewHolder.accept_invit_tv.setText(R.string.invite_agreed);
			viewHolder.accept_invit_tv.setBackgroundResource(R.drawable.shape_text_accept_invite);
			viewHolder.accept_invit_tv.setTextColor(activity.getResources().getColor(R.color.grey));
			viewHolder.accept_invit_tv.setOnClickListener(null);
			viewHolder.accept_invit_tv.setClickable(false);
            isJustMsg=true;
        }
        else if (data.getStatus() == 1 || data.getStatus() == 4)
        {
			isJustMsg=false;
			viewHolder.accept_invit_tv.setPressed(false);
			viewHolder.accept_invit_tv.setText(R.string.invite_agree);
			viewHolder.accept_invit_tv.setBackgroundResource(R.drawable.selector_button_bg);
			viewHolder.accept_invit_tv.setTextColor(activity.getResources().getColor(R.color.white));
			viewHolder.accept_invit_tv.setClickable(true);
			// The tag is keyed by the button's own id, so the shared listener has to read
			// getTag(R.id.accept_invit_tv) to learn whose invitation was tapped.
			viewHolder.accept_invit_tv.setTag(R.id.accept_invit_tv,username);
            viewHolder.accept_invit_tv.setOnClickListener(myOnClickListener);
        }
        else if (data.getStatus() == 6 || data.getStatus() == 2)
        {
            isJustMsg=true;
            viewHolder.accept_invit_tv.setPressed(true);
            viewHolder.accept_invit_tv.setText(R.string.invite_refuzed);
            viewHolder.accept_invit_tv.setBackgroundResource(R.drawable.shape_text_accept_invite);
            viewHolder.accept_invit_tv.setTextColor(activity.getResources().getColor(R.color.grey));
            viewHolder.accept_invit_tv.setOnClickListener(null);
            viewHolder.accept_invit_tv.setClickable(false);
        }
        // A new listener is made on each bind so it captures this row's username and holder rather
        // than those of the row's earlier contents.
        viewHolder.delet_msg_tv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The refusal and deletion run in the background, so the swipe closes at once
                // without waiting for them to finish.
                deleteMsgAndRefused(username,activity);
                viewHolder.swipeLayout.close(false);
                // The new-friends entry's unread count goes down by one but never below zero (3
                // becomes 2, 0 stays 0) and is then saved.
                HXClientInit hxClientInit=new HXClientInit(App.getInstance());
                User user=hxClientInit.getUserContactListMap().get(Constant.NEW_FRIENDS_USERNAME);
                if(user!=null)
                {
                    if(user.getUnreadMsgCount()!=0)
                        user.setUnreadMsgCount(user.getUnreadMsgCount()-1);
                    hxClientInit.saveUserContact(user);
                }
            }
        });
        // getTime is read as epoch milliseconds and formatted by the chat SDK's DateUtils.
        viewHolder.msg_time_tv.setText(DateUtils.getTimestampString(new Date(data.getTime())));
        DownLoadImageView.showImageView(activity, viewHolder.invite_photourl_im, data.getUserhead());
    }

    private class ViewHolder
    {
        SwipeLayout swipeLayout;
        ImageView invite_photourl_im;
        TextView invite_usernick_tv;
        TextView invite_reason_tv;
        TextView msg_time_tv;
        TextView accept_invit_tv;
        TextView delet_msg_tv;
    }

    /**
     * Refusing comes first; if refuseInvitation throws EaseMobException, deleteMsg is skipped, so
     * the message stays stored and the list is not refreshed.
     */
    private void deleteMsgAndRefused(final String from, final Context context)
    {
        new Thread(new Runnable() {

            public void run() {
                try {
                    EMChatManager.getInstance().refuseInvitation(from);
                    deleteMsg(from,context);
                } catch (EaseMobException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Runs on the worker thread started by deleteMsgAndRefused: it deletes every stored message
     * from this sender, lowers the in-memory unread count of the new-friends entry, then hands the
     * UI refresh to the main thread.
     */
    private void deleteMsg(String from, Context context){
        InviteMessgeDao dao = new InviteMessgeDao(context);
        dao.deleteMessage(from);
        HXClientInit hxClientInit=new HXClientInit(App.getInstance());
        User myuser=hxClientInit.getUserContactListMap().get(Constant.NEW_FRIENDS_USERNAME);
        if(myuser!=null){
            if(myuser.getUnreadMsgCount()!=0)
                myuser.setUnreadMsgCount(myuser.getUnreadMsgCount() - 1);
        }
        // refreshUI updates views, so it is posted to the UI thread; it needs
        // SystemMsgsActivity.instance to be set.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SystemMsgsActivity.instance.refreshUI();
            }
        });
    }
}
