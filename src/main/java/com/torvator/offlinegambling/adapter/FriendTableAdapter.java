/*
 * Builds a swipeable list with three kinds of row (category headers, tables started by friends,
 * and the user's own tables) from a list of FriendTableWrapper entries. Each wrapper is built once
 * from a TableBean and sorts its players into me, owner and others, and fillValues reads those to
 * pick labels, avatars and whether a row may swipe. generateView inflates one layout per type and
 * stores the matching holder in the view's tag, and fillValues casts that tag back, so both rely
 * on getItemViewType giving the same type for a position. Refusing a friend's table and deleting
 * an own table are handed to the OnDeleteListener with the row's position, view and SwipeLayout.
 */
package com.torvator.offlinegambling.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.lidroid.xutils.BitmapUtils;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.TableBean;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.Objects;
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.util.ViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友开局适配器
 */
public class FriendTableAdapter extends BaseSwipeAdapter {

    private Context mContext;
    /**
     * The caller's list is kept as given, not copied, so changes the caller makes to it show here
     * once the adapter is notified.
     */
    private List<FriendTableWrapper> mData;  //data

    /**
     * These values are also the view type indices, so they must stay within 0 to
     * getViewTypeCount() - 1.
     */
    public static final int TYPE_CATEGORY = 0;
    public static final int TYPE_FRIEND_TABLE = 1;
    public static final int TYPE_SELF_TABLE = 2;

    private BitmapUtils avatarUtils, smallAvatarUtils;
    private OnDeleteListener mDeleteListener;

    public FriendTableAdapter(Context context, List<FriendTableWrapper> infos, OnDeleteListener deleteListener) {
        this.mContext = context;
        this.mData = infos;
        this.mDeleteListener = deleteListener;
        avatarUtils = ViewHelper.getBitmapUtils(R.drawable.default_avatar);
        smallAvatarUtils = ViewHelper.getBitmapUtils(R.drawable.default_avatar);
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of TYPE_ constants, since each one gets its own recycled layout.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        int type = TYPE_CATEGORY;
        // On an empty list there is no entry to index, so the category type is returned instead of
        // calling get on the list.
        if(!mData.isEmpty()) {
            FriendTableWrapper info = mData.get(position);
            type = info.type;
        }
        return type;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row layout, category rows included, must contain a view with this id, because the
        // swipe base class finds the SwipeLayout by it for any position.
        return R.id.sl_swipeLayout;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        View v = null;

        // The holder stored as the tag must match the type, because fillValues casts the tag by
        // the wrapper's type.
        switch (getItemViewType(position)) {
            case TYPE_CATEGORY:
                v = LayoutInflater.from(mContext).inflate(R.layout.item_friend_table_category, null);
                CategoryViewHolder holder01 = new CategoryViewHolder(v);
                v.setTag(holder01);
                break;
            case TYPE_FRIEND_TABLE:
                v = LayoutInflater.from(mContext).inflate(R.layout.item_friend_table_friend, null);
                FriendTableViewHolder holder02 = new FriendTableViewHolder(v);
                v.setTag(holder02);
                break;
            case TYPE_SELF_TABLE:
                v = LayoutInflater.from(mContext).inflate(R.layout.item_friend_table_self, null);
                MyTableViewHolder holder03 = new MyTableViewHolder(v);
                v.setTag(holder03);
                break;
        }

        return v;
    }

    @Override
    public void fillValues(final int position, final View view) {
        // For category rows table is null; it is only read in the two table branches.
        final FriendTableWrapper info = mData.get(position);
        final TableBean table = info.table;

        switch (info.type) {
            case TYPE_CATEGORY:
                CategoryViewHolder holder01 = (CategoryViewHolder) view.getTag();
                holder01.tv_name.setText(info.categoryName);

                // Category headers are never swipeable, so no refuse or delete action shows under
                // them.
                holder01.swipeLayout.setSwipeEnabled(false);
                break;
            case TYPE_FRIEND_TABLE:
                final FriendTableViewHolder holder02 = (FriendTableViewHolder) view.getTag();
                // Refusing is only offered when the user is one of the table's players with a
                // nonzero joining value; if the user is not a player (me is null) or joining is 0
                // the row cannot swipe.
                boolean canRefused = info.getMe() != null && info.getMe().getJoining() != 0;
                holder02.swipeLayout.setSwipeEnabled(canRefused);
                L.e("朋友桌子是否可以拒绝:" + canRefused);

                // The listener is set again on every fill so that a recycled row reports its
                // current position and view, not those of the row it was first built for.
                holder02.tv_refused.setOnClickListener(v -> {
                    Utils.toast("拒绝邀请");
                    if(mDeleteListener != null) {
                        mDeleteListener.onRefused(position, view, holder02.swipeLayout);
                    }
                });

                holder02.tv_name.setText(table.getTableName());
                // Counts all players whatever their joining value: 1 gives "还缺2人", 2 gives "就缺你",
                // and 0 or 3 and more give an empty text.
                if(table.getPlayers().size() == 1) {
                    holder02.tv_remain.setText("还缺2人");
                } else if(table.getPlayers().size() == 2) {
                    holder02.tv_remain.setText("就缺你");
                } else {
                    holder02.tv_remain.setText("");
                }
                holder02.tv_time.setText(Utils.compareTime(table.getCreateTime()));
                holder02.tv_desc.setText(table.getFraction());
                if(info.getOwner() != null) {
                    avatarUtils.display(holder02.iv_avatar, info.getOwner().getPhotoUrl());
                }
                holder02.tv_game.setText(table.getGameName());
                // Checked in order: a user already seated with joining 0 gets "通知"; otherwise,
                // once the players with joining 0 reach getPlayerMax() the table shows "已满", e.g.
                // 3 such players with a maximum of 3; else "加入".
                if(info.getMe() != null && info.getMe().getJoining() == 0) {
                    holder02.tv_join.setText("通知");
                } else if (info.table.getPlayersNumByJoining(0) >= info.table.getPlayerMax()) {
                    holder02.tv_join.setText("已满");
                } else {
                    holder02.tv_join.setText("加入");
                }
                break;
            case TYPE_SELF_TABLE:
                final MyTableViewHolder holder03 = (MyTableViewHolder) view.getTag();

                holder03.tv_name.setText(table.getTableName());
                holder03.tv_game.setText(table.getGameName());

                // Example: 1 player gives "还缺2人开局" (3 - 1 = 2); with 3 or more players the text is
                // "返回牌局".
                int playerCount = table.getPlayers().size();
                if(playerCount < 3) {
                    holder03.tv_remain.setText("还缺" + (3 - playerCount) + "人开局");
                } else {
                    holder03.tv_remain.setText("返回牌局");
                }

                List<TableBean.TablePlayer> mems = info.getOthers();
                // The owner's picture fills the large slot; the two small slots are for the other
                // players.
                avatarUtils.display(holder03.iv_avatar, info.getOwner().getPhotoUrl());
                // An empty seat shows the empty-seat picture, so a recycled row keeps no avatar.
                holder03.iv_avatar_02.setImageResource(R.drawable.picture_cha);
                holder03.iv_avatar_03.setImageResource(R.drawable.picture_cha);
                // Others holds only non-owner players whose joining value is 0; one fills the
                // second slot, two fill both, and 0 or more than two leave both as empty-seat
                // pictures.
                switch (mems.size()) {
                    case 1:
                        smallAvatarUtils.display(holder03.iv_avatar_02,
                                mems.get(0).getPhotoUrl());
                        break;
                    case 2:
                        smallAvatarUtils.display(holder03.iv_avatar_02,
                                mems.get(0).getPhotoUrl());
                        smallAvatarUtils.display(holder03.iv_avatar_03,
                                mems.get(1).getPhotoUrl());
                        break;
                    default: break;
                }
                // Like the refuse listener, this one is rebound on every fill so a recycled row
                // passes its current position.
                holder03.tv_delete.setOnClickListener((v -> {
                    if(mDeleteListener != null) {
                        mDeleteListener.onDelete(position, view, holder03.swipeLayout);
                    }
                }));
                break;
        }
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
        // The position doubles as the row id, so ids change when entries are inserted or removed.
        return position;
    }

    /**
     * Holder for friend-table rows, filled once from the inflated layout and kept as the view's
     * tag for reuse.
     */
    static class FriendTableViewHolder {
        public SwipeLayout swipeLayout;
        public ImageView iv_avatar;
        public TextView tv_name, tv_location, tv_time, tv_game, tv_join, tv_remain, tv_desc, tv_refused;

        FriendTableViewHolder(View view) {
            initViews(view);
        }

        private void initViews(View layout) {
            this.swipeLayout = (SwipeLayout)layout.findViewById(R.id.sl_swipeLayout);
            this.iv_avatar = (ImageView) layout.findViewById(R.id.iv_avatar);
            this.tv_name = (TextView) layout.findViewById(R.id.tv_name);
            this.tv_location = (TextView) layout.findViewById(R.id.tv_location);
            this.tv_time = (TextView) layout.findViewById(R.id.tv_time);
            this.tv_game = (TextView) layout.findViewById(R.id.tv_game);
            this.tv_join = (TextView) layout.findViewById(R.id.tv_join);
            this.tv_remain = (TextView) layout.findViewById(R.id.tv_remain);
            this.tv_desc = (TextView) layout.findViewById(R.id.tv_desc);
            this.tv_refused = (TextView) layout.findViewById(R.id.tv_refused);
        }
    }

    /**
     * Holder for category rows; only the header name and the SwipeLayout, whose swiping fillValues
     * turns off, are looked up.
     */
    private class CategoryViewHolder {
        public SwipeLayout swipeLayout;
        public TextView tv_name;

        CategoryViewHolder(View view) {
            initViews(view);
        }

        private void initViews(View layout) {
            this.swipeLayout = (SwipeLayout)layout.findViewById(R.id.sl_swipeLayout);
            this.tv_name = (TextView)layout.findViewById(R.id.tv_name);
        }
    }

    /**
     * Holder for the user's own tables, with one large owner avatar and two small seat avatars.
     */
    private static class MyTableViewHolder {
        public SwipeLayout swipeLayout;
        public ImageView iv_avatar, iv_avatar_02, iv_avatar_03;
        public TextView tv_name, tv_game, tv_time, tv_remain, tv_delete;

        MyTableViewHolder(View view) {
            initViews(view);
        }

        private void initViews(View layout) {
            this.swipeLayout = (SwipeLayout)layout.findViewById(R.id.sl_swipeLayout);
            this.tv_delete = (TextView)layout.findViewById(R.id.tv_delete);
            this.iv_avatar = (ImageView)layout.findViewById(R.id.iv_avatar);
            this.tv_name = (TextView)layout.findViewById(R.id.tv_name);
            this.tv_time = (TextView)layout.findViewById(R.id.tv_time);
            this.iv_avatar_02 = (ImageView) layout.findViewById(R.id.iv_avatar_02);
            this.iv_avatar_03 = (ImageView) layout.findViewById(R.id.iv_avatar_03);
            this.tv_remain = (TextView) layout.findViewById(R.id.tv_remain);
            this.tv_game = (TextView)layout.findViewById(R.id.tv_game);
        }
    }

    /**
     * 类别包装
     * 包括：分类名称，牌桌基本信息，牌桌里包括的用户信息
     */
    public static class FriendTableWrapper {

        /**
         * Must be one of the TYPE_ constants; fillValues and getItemViewType both switch on it.
         */
        public int type;

        /**
         * Set only for category rows.
         */
        public String categoryName;

        /**
         * Null for category rows; the table rows read it in fillValues.
         */
        public TableBean table;

        private TableBean.TablePlayer me;  //自己
        private TableBean.TablePlayer owner;  // 房主
        /**
         * Starts empty, so getOthers never returns null even when the table has no players.
         */
        private List<TableBean.TablePlayer> others = new ArrayList<>();  //其他用户

        public FriendTableWrapper(int type) {
            this.type = type;
        }

        public FriendTableWrapper(int type, String categoryName) {
            this.type = type;
            this.categoryName = categoryName;
        }

        /**
         * One pass over the players fills all three roles: me by matching the current username,
         * owner by matching table.getOwner(), and others with every non-owner whose joining is 0.
         * Me is checked on its own, so the user can also be the owner or in others. Example: A
         * owner, B the user with joining 0, C with joining 1 gives owner A, me B, others [B]. If
         * the same name matches more than once, the last match wins.
         */
        public FriendTableWrapper(int type, TableBean table) {
            this.type = type;
            this.table = table;
            if(table.getPlayers() != null) {
                // The username is read once here, so a wrapper does not follow a later change of
                // the logged-in user.
                String username = Me.getInstance().getUsername();
                for(TableBean.TablePlayer player : table.getPlayers()) {
                    if(Objects.equals(username, player.getUsername())) {
                        this.me = player;
                    }
                    // String.valueOf turns a null username into the text "null", so equals can be
                    // called without a null check.
                    if(String.valueOf(player.getUsername()).equals(table.getOwner())){
                        this.owner = player;
                    } else if(player.getJoining() == 0){
                        this.others.add(player);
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
            // Returns the live list, so changes made through it alter what fillValues shows.
            return others;
        }
    }

    /* when deleting */
    public interface OnDeleteListener {
        /**
         * Called when the delete action of an own-table row is tapped.
         */
        void onDelete(int position, View view, SwipeLayout swipeLayout);
        /**
         * Called when the refuse action of a friend-table row is tapped.
         */
        void onRefused(int position, View view, SwipeLayout swipeLayout);
    }
}
