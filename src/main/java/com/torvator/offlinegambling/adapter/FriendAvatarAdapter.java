/*
 * Fills the friend grid of the invite dialog from UserWrapper items. Each cell shows the avatar
 * and the nickname, or the user name when there is no nickname. The checkbox state comes from the
 * wrapper, and its visibility comes from the wrapper together with the dialog's isShowCheckBox.
 */
package com.torvator.offlinegambling.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.util.ViewHelper;
import com.torvator.offlinegambling.widget.InviteFriendDialog;

import java.util.List;

/**
 * Friend avatars of the invite dialog. A checkbox shows on picked friends, and on the others only
 * while the dialog still takes picks.
 */
public class FriendAvatarAdapter extends BaseAdapter {

    /**
     * The dialog supplies the context used to inflate cells, and also the isShowCheckBox switch.
     */
    private InviteFriendDialog mDialog;
    /**
     * Held by reference: the picks made in these wrappers show after notifyDataSetChanged.
     */
    private List<UserWrapper> mData;
    private BitmapUtils mBitmapUtils;

    public FriendAvatarAdapter(InviteFriendDialog dialog, List<UserWrapper> data) {
        mDialog = dialog;
        mData = data;
        mBitmapUtils = ViewHelper.getBitmapUtils(R.drawable.default_avatar);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mDialog.getContext()).inflate(R.layout.item_friend_avatar, null);
        }
        UserWrapper wrapper = mData.get(position);
        User user = wrapper.user;
        mBitmapUtils.display(convertView.findViewById(R.id.iv_avatar), user.getPhotoUrl());
        ((TextView) convertView.findViewById(R.id.tv_name))
                .setText(user.getNick() != null ? user.getNick() : user.getUsername());
        CheckBox cb_checkbox = (CheckBox) convertView.findViewById(R.id.cb_checkbox);
        // The checked state is set on every bind because cells are recycled and would otherwise
        // keep another friend's state.
        cb_checkbox.setChecked(wrapper.isChecked);
        // For example, a picked friend always shows its checkbox, while an unpicked one shows it
        // only when isShowCheckBox is true. INVISIBLE keeps the box's space, so cells stay the
        // same size.
        cb_checkbox.setVisibility(wrapper.isChecked || mDialog.isShowCheckBox() ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    /**
     * A friend with its picked state in the dialog.
     */
    public static class UserWrapper {
        public User user;
        /**
         * Starts as false, so a new wrapper is unpicked.
         */
        public boolean isChecked;

        public UserWrapper(User user) {
            this.user = user;
        }
    }
}
