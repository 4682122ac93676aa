/*
 * Fills a grid of a user's frequently played games from the list passed in. Each cell loads the
 * game's icon URL and shows the game's name.
 */
package com.torvator.offlinegambling.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.model.bean.PlayGamesBean;
import com.torvator.offlinegambling.util.ViewHelper;

import java.util.List;

/**
 * Grid of the games a user often plays: icon and name of each game.
 */
public class PlayGamesAdapter extends BaseAdapter {

    private Context mContext;
    private List<PlayGamesBean> mData;
    private BitmapUtils mBitmapUtils;

    public PlayGamesAdapter(Context context, List<PlayGamesBean> data) {
        mContext = context;
        // The list is held by reference; changes to it show after notifyDataSetChanged.
        mData = data;
        // The bitmap helper is built with the picture_dpdz drawable.
        mBitmapUtils = ViewHelper.getBitmapUtils(R.drawable.picture_dpdz);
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
        // Only new cells are inflated; recycled ones get their icon and name set again below.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_play_games, null);
        }
        PlayGamesBean game = mData.get(position);
        // The icon is loaded from the game's icon URL into the recycled or new image view.
        mBitmapUtils.display(convertView.findViewById(R.id.iv_icon), game.getIcon());
        ((TextView) convertView.findViewById(R.id.tv_game)).setText(game.getGame());
        return convertView;
    }
}
