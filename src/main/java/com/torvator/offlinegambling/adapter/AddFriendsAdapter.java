/*
 * Shows the users from a friend search in a list. Each row displays the avatar from the user's
 * photo URL, the nickname and the user name, drawn from the list passed in.
 */
package com.torvator.offlinegambling.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.model.bean.UserDetailBean;
import com.torvator.offlinegambling.util.ViewHelper;

import java.util.List;

/**
 * Users found by the friend search: avatar, nickname and user name.
 */
public class AddFriendsAdapter extends BaseAdapter {

    private Context mContext;
    private List<UserDetailBean> mData;
    private BitmapUtils mBitmapUtils;

    public AddFriendsAdapter(Context context, List<UserDetailBean> data) {
        mContext = context;
        // The list is kept, not copied, so the caller changes it and then calls
        // notifyDataSetChanged to redraw.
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
        // Recycled rows are reused, and every view is bound again below, so no row keeps values
        // from an earlier user.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_add_friends, null);
        }
        UserDetailBean user = mData.get(position);
        // BitmapUtils loads the photo URL into the avatar view.
        mBitmapUtils.display(convertView.findViewById(R.id.iv_avatar), user.getPhotoUrl());
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(user.getNick());
        ((TextView) convertView.findViewById(R.id.tv_username)).setText(user.getUsername());
        return convertView;
    }
}
