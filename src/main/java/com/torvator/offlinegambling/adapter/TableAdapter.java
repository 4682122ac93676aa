/*
 * Shows game tables as swipeable list rows with a name, a creation time and a coloured status
 * label. generateView inflates a row and caches its views in a ViewHolder tag; fillValues binds
 * one TableBean, choosing the label from the current user's player entry and the table's joining
 * counts. A delete tap is passed, with the row position, row view and SwipeLayout, to the listener
 * set through setOnDeleteListener, and the caller decides how to remove the item. Swiping is on by
 * default and can be turned off through the three-argument constructor.
 */
package com.torvator.offlinegambling.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.TableBean;

import java.util.List;

/**
 * 牌局适配器
 */
public class TableAdapter extends BaseSwipeAdapter {

    private List<TableBean> mData;
    private Context mContext;
    private OnDeleteListener mListener;
    /**
     * Both constructors overwrite this value; the two-argument one sets it to true.
     */
    private boolean mEnableSwipe = false;

    public TableAdapter(Context context, List<TableBean> data, boolean enableSwipe) {

        this.mContext = context;
        this.mData = data;
        this.mEnableSwipe = enableSwipe;
    }

    public TableAdapter(Context context, List<TableBean> data) {
        this(context, data, true);
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {

        return R.id.sl_swipeLayout;
    }

    @Override
    public View generateView(int i, ViewGroup viewGroup) {

        View v = LayoutInflater.from(mContext).inflate(R.layout.item_table, null);
        ViewHolder holder = new ViewHolder(v);
        v.setTag(holder);
        return v;
    }

    @Override
    public void fillValues(final int position, final View view) {
        final TableBean bean = mData.get(position);
        final ViewHolder holder = (ViewHolder) view.getTag();
        holder.tv_name.setText(bean.getTableName());
        holder.tv_time.setText(bean.getCreateTime());

        // With no listener registered, tapping delete does nothing.
        holder.tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDelete(position, view, holder.sl_swipeLayout);
                }
            }
        });

        // This is set on every bind because the rows are reused.
        holder.sl_swipeLayout.setSwipeEnabled(mEnableSwipe);
        // The arrow is restored on every bind because the refused branch removes it, and without
        // this a reused row would keep the missing arrow.
        holder.tv_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right, 0);
        // This is null when the current user is not a player at the table.
        TableBean.TablePlayer p = bean.getPlayerByUserName(Me.getInstance().getUsername());
        // 自己的牌局
        if (p != null && p.getJoining() == 0) {
            holder.tv_desc.setText("我的牌局");
            holder.tv_desc.setTextColor(mContext.getResources().getColor(R.color.light_green));
        }
        // 判断是否是被拒绝的牌局
        else if (p != null && p.getJoining() == 6) {
            holder.tv_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.tv_desc.setTextColor(mContext.getResources().getColor(R.color.light_red));
            holder.tv_desc.setText("拒绝牌桌");
        }
        // 有玩家加入的牌局
        else if (bean.getPlayersNumByJoining(0) > 0) {
            holder.tv_desc.setText("开局中");
            holder.tv_desc.setTextColor(mContext.getResources().getColor(R.color.light_green));
        }
        // 其他需要显示游戏类型的
        else {
            holder.tv_desc.setText(bean.getGameName());
            holder.tv_desc.setTextColor(mContext.getResources().getColor(R.color.dark_gray));
        }
    }

    @Override
    public int getCount() {

        return mData.size();
    }

    @Override
    public Object getItem(int i) {

        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {

        return i;
    }

    /**
     * 点击删除按钮的回调接口
     */
    public interface OnDeleteListener {

        /**
         * view is the whole row and swipeLayout is the one to close once the deletion is handled.
         */
        public void onDelete(int position, View view, SwipeLayout swipeLayout);
    }

    /**
     * Only one listener is kept, so a later call replaces the earlier one.
     */
    public void setOnDeleteListener(OnDeleteListener l) {
        this.mListener = l;
    }

    private static class ViewHolder {

        public SwipeLayout sl_swipeLayout;
        public TextView tv_delete;
        public TextView tv_name;
        public TextView tv_desc;
        public TextView tv_time;

        public ViewHolder(View v) {

            this.sl_swipeLayout = (SwipeLayout)v.findViewById(R.id.sl_swipeLayout);
            this.tv_delete = (TextView)v.findViewById(R.id.tv_delete);
            this.tv_name = (TextView)v.findViewById(R.id.tv_name);
            this.tv_desc = (TextView)v.findViewById(R.id.tv_desc);
            this.tv_time = (TextView)v.findViewById(R.id.tv_time);
        }
    }
}
