/*
 * Lists tables to join, each wrapped in ExploreTableWrapper. When built, the wrapper sorts the
 * table's players into the current user (matched by username from Me), the owner (matched by
 * getOwner) and the other players whose joining is 0. getView shows the owner's photo as the
 * avatar, the table details, and join labels chosen from the user's own joining value or from the
 * joined count against the maximum. The wrapper reads the players only in its constructor, so
 * later changes to the TableBean's players do not reach me, owner or others.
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

public class ExploreTableAdapter extends BaseAdapter {
    private Context                      mContext;
    private List<ExploreTableWrapper> mData;
    private BitmapUtils                  bitmapUtils;


    public ExploreTableAdapter(Context context, List<ExploreTableWrapper> tables) {
        mContext = context;
        mData = tables;
        // One BitmapUtils with the default avatar placeholder is shared by every row.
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
        ExploreTableWrapper data = mData.get(position);
        ExploreTableViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_explore_table, null);
            holder = new ExploreTableViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ExploreTableViewHolder) convertView.getTag();
        }

        bitmapUtils.display(holder.iv_avatar, data.getOwnerPhoto());
        holder.tv_name.setText(data.table.getTableName());
        holder.tv_game.setText(data.table.getGameName());
        holder.tv_remain.setText(data.table.getFraction());
        holder.tv_time.setText(Utils.compareTime(data.table.getCreateTime()));
        holder.tv_desc.setText(data.table.getFraction());

        // A null city shows "暂无".
        String city = data.table.getCurrCity();
        if (city != null) {
            holder.tv_location.setText(city);
        } else {
            holder.tv_location.setText("暂无");
        }

        // 已加入还是未加入
        if (data.getMe() != null && data.getMe().getJoining() == 0) {
            holder.tv_notice.setText("已加入");
            holder.tv_join.setText("通知");
        } else {
            // Full when the number of players with joining 0 reaches getPlayerMax; with a maximum
            // of 6 and 6 joined the row shows full, and with 5 it invites joining.
            if (data.table.getPlayersNumByJoining(0) >= data.table.getPlayerMax()) {
                holder.tv_join.setText("已满");
                holder.tv_notice.setText("满人");
            } else {
                holder.tv_join.setText("加入");
                holder.tv_notice.setText("就缺你");
            }
        }

        return convertView;
    }

    public static class ExploreTableWrapper {
        public  TableBean table;
        private List<TableBean.TablePlayer> others = new ArrayList<>();  // 除“牌局主人”外已加入的玩家数据
        private TableBean.TablePlayer me;
        private TableBean.TablePlayer owner;

        public ExploreTableWrapper(TableBean table) {
            this.table = table;
            // With a null player list, me and owner stay null and others stays empty.
            if (table.getPlayers() != null) {
                String userName = Me.getInstance().getUsername();
                for (TableBean.TablePlayer player : table.getPlayers()) {
                    // No else here, so the current user can also be recorded as owner or added to
                    // others in the same pass.
                    if (Objects.equals(userName, player.getUsername())) {
                        me = player;
                    }
                    // String.valueOf turns a null username into "null"; the owner is never added
                    // to others, even with joining 0.
                    if (String.valueOf(player.getUsername()).equals(table.getOwner())) {
                        owner = player;
                    } else if (player.getJoining() == 0) {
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

        /**
         * Returns null when no player matched the table owner.
         */
        public String getOwnerPhoto() {
            return getOwner() != null ? getOwner().getPhotoUrl() : null;
        }
    }

    /**
     * Caches the lookups of the views in item_explore_table so recycled rows skip findViewById.
     */
    static class ExploreTableViewHolder {
        public ImageView iv_avatar;
        public TextView  tv_name;
        public TextView  tv_location;
        public TextView  tv_time;
        public TextView  tv_game;
        public TextView  tv_join;
        public TextView  tv_remain;
        public TextView  tv_desc;
        public TextView  tv_notice;

        ExploreTableViewHolder(View v) {
            initViews(v);
        }

        private void initViews(View rootView) {
            iv_avatar = (ImageView) rootView.findViewById(R.id.iv_avatar);
            tv_name = (TextView) rootView.findViewById(R.id.tv_name);
            tv_location = (TextView) rootView.findViewById(R.id.tv_location);
            tv_time = (TextView) rootView.findViewById(R.id.tv_time);
            tv_game = (TextView) rootView.findViewById(R.id.tv_game);
            tv_join = (TextView) rootView.findViewById(R.id.tv_join);
            tv_remain = (TextView) rootView.findViewById(R.id.tv_remain);
            tv_desc = (TextView) rootView.findViewById(R.id.tv_desc);
            tv_notice = (TextView) rootView.findViewById(R.id.tv_notice);
        }
    }


}
