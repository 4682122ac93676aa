/*
 * Lists nearby game tables with the owner's avatar, the table and game names, the fraction text,
 * the time since creation, the city, and a pair of join and notice labels. Each NearbyTableWrapper
 * sorts its table's players once into the current user, the owner and the other joined players,
 * and getView reads the table and those results. BitmapUtils loads the owner's photo into recycled
 * rows.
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
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.TableBean;
import com.torvator.offlinegambling.util.Objects;
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.util.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class NearbyTableAdapter extends BaseAdapter {

    private Context mContext;
    private List<NearbyTableWrapper> mData;
    private BitmapUtils bitmapUtils;

    public NearbyTableAdapter(Context context, List<NearbyTableWrapper> tables) {
        mContext = context;
        this.mData = tables;
        // One BitmapUtils is created per adapter, with R.drawable.default_avatar passed to
        // ViewHelper.
        bitmapUtils = ViewHelper.getBitmapUtils(R.drawable.default_avatar);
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
        NearbyTableWrapper nearbyTable = mData.get(position);
        NearbyTableViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_nearby_table,null);
            holder = new NearbyTableViewHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (NearbyTableViewHolder)convertView.getTag();
        }
        // The photo URL is null when no player matches the table's owner.
        bitmapUtils.display(holder.iv_avatar, nearbyTable.getOwnerPhoto());
        holder.tv_name.setText(nearbyTable.table.getTableName());
        holder.tv_game.setText(nearbyTable.table.getGameName());
        // Both tv_remain and tv_desc show the same getFraction text.
        holder.tv_remain.setText(nearbyTable.table.getFraction());
        holder.tv_time.setText(Utils.compareTime(nearbyTable.table.getCreateTime()));
        holder.tv_desc.setText(nearbyTable.table.getFraction());
        String city = nearbyTable.table.getCurrCity();
        // A null city shows "暂无" (none yet); this branch also overwrites text left in a recycled
        // view.
        if(city!=null){
            holder.tv_location.setText(city);
        }else {
            holder.tv_location.setText("暂无");
        }
        // The checks run in order. If the current user is a player with joining 0, the row shows
        // "joined" and "notify". Otherwise, if the count of players with joining 0 is at least the
        // maximum, it shows "full". Otherwise it shows "join" and "just missing you". For example,
        // with a maximum of 4 and four joined players that do not include the current user, the
        // row shows full. A current user with any joining value other than 0 falls through to the
        // count check.
        if (nearbyTable.getMe()!=null && nearbyTable.getMe().getJoining() == 0){
            holder.tv_notice.setText("已加入");
            holder.tv_join.setText("通知");
        }else if (nearbyTable.table.getPlayersNumByJoining(0)
                >= nearbyTable.table.getPlayerMax()) {
            holder.tv_join.setText("已满");
            holder.tv_notice.setText("满人");
        }else {
            holder.tv_join.setText("加入");
            holder.tv_notice.setText("就缺你");
        }
        return convertView;
    }

    /**
     * Caches the nine row subviews; getView stores it in the row's tag.
     */
    static class NearbyTableViewHolder {
        public ImageView iv_avatar;
        public TextView tv_name;
        public TextView tv_location;
        public TextView tv_time;
        public TextView tv_game;
        public TextView tv_join;
        public TextView tv_remain;
        public TextView tv_desc;
        public TextView tv_notice;

        NearbyTableViewHolder(View view) {
            initViews(view);
        }


        private void initViews(View root) {
            iv_avatar = (ImageView) root.findViewById(R.id.iv_avatar);
            tv_name = (TextView) root.findViewById(R.id.tv_name);
            tv_location = (TextView) root.findViewById(R.id.tv_location);
            tv_time = (TextView) root.findViewById(R.id.tv_time);
            tv_game = (TextView) root.findViewById(R.id.tv_game);
            tv_join = (TextView) root.findViewById(R.id.tv_join);
            tv_remain = (TextView) root.findViewById(R.id.tv_remain);
            tv_desc = (TextView) root.findViewById(R.id.tv_desc);
            tv_notice = (TextView) root.findViewById(R.id.tv_notice);
        }
    }

    /**
     * Splits a table's players once at construction, so later changes to the table's player list
     * are not reflected.
     */
    public static class NearbyTableWrapper {
        public TableBean table;
        private TableBean.TablePlayer me, owner;
        /**
         * Holds players with joining 0 other than the owner; the current user is included when
         * joined and not the owner. getOthers returns this same list.
         */
        private List<TableBean.TablePlayer> others = new ArrayList<TableBean.TablePlayer>();

        public NearbyTableWrapper(TableBean table) {
            this.table = table;
            if (table.getPlayers() != null) {
                String uid = Me.getInstance().getUsername();
                // If several players match the current user or the owner, the last match wins.
                // With no players list, me and owner stay null and others stays empty.
                for (TableBean.TablePlayer player :
                        table.getPlayers()) {
                    if (Objects.equals(uid, player.getUsername())) {
                        me = player;
                    }
                    // String.valueOf turns a null username into the text "null" before comparing
                    // it with the owner. The owner is never added to others, even when joined.
                    if (String.valueOf(player.getUsername()).equals(table.getOwner())) {
                        owner = player;
                    } else if (player.getJoining()==0){
                        others.add(player);
                    }
                }
            }
        }

        public TableBean.TablePlayer getMe() {
            return me;
        }

        public TableBean.TablePlayer getOwner() {
            return owner;
        }

        public List<TableBean.TablePlayer> getOthers() {
            return others;
        }

        public String getOwnerPhoto() {
            return getOwner() != null ? getOwner().getPhotoUrl() : null;
        }

    }
}
