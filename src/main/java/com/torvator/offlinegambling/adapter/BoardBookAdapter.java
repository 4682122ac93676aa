/*
 * Shows a game record one round per list item, where each item is a list of BoardBookItemBean
 * entries for that round's players. getView picks out the entry whose owner matches the current
 * user's name from Me, builds a one-line summary of the other players' results, and shows the
 * user's result, the round number, two hand cards and five public cards. Public cards come from a
 * pipe-separated string, and missing or unparsable slots are given 0. Rounds with no entry for the
 * current user are only logged, so that row's views are left unchanged.
 */
package com.torvator.offlinegambling.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.BoardBookItemBean;
import com.torvator.offlinegambling.widget.PokerView;

import java.util.List;

/**
 * 牌局详情（总账）的适配器
 *
 */
public class BoardBookAdapter extends BaseAdapter {
    private Context                        mContext;
    private List<List<BoardBookItemBean>> mData;


    /**
     * The list is stored as given, not copied, and getCount reads its size directly.
     */
    public BoardBookAdapter(Context context, List<List<BoardBookItemBean>> data) {
        mContext = context;
        mData = data;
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

    /**
     * 每个item对应一局中多名玩家的数据
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        List<BoardBookItemBean> list = mData.get(position);
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_board_book, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 处理集合----------------------------------------------------

        String desc = "";   //所有输赢简述
        // String.valueOf below turns a null username into "null", which then matches only an owner
        // equal to that text.
        String userName = Me.getInstance().getUsername();
        BoardBookItemBean myItem = null; // 暂存“我”的数据

        // If several entries belong to the current user, the last one is kept as myItem.
        for (BoardBookItemBean bookItem : list) {
            double w = bookItem.getWincoin();
            String owner = bookItem.getOwner();
            if (String.valueOf(userName).equals(owner)) {
                myItem = bookItem;
            } else if (w > 0) {
                // Amounts are divided by 100.0 for display, so 1500 shows as 15.0 and -250 as
                // -2.5; each player's text ends with a space as a separator.
                desc = desc + "玩家" + bookItem.getNick() + "赢了" + w / 100.0 + " ";
            } else {
                desc = desc + "玩家" + bookItem.getNick() + "输了" + w / 100.0 + " ";
            }
        }

        // 渲染----------------------------------------------------------

        if (myItem == null) {
            // Nothing is written to the holder in this case, so a recycled row keeps the previous
            // round's text and cards.
            Log.e("BookListAdapter", "错误的数据");
        } else {
            holder.tv_desc.setText(desc);

            if (myItem.getWincoin() > 0) {
                holder.tv_winnings.setText("赢了" + myItem.getWincoin() / 100.0);
            }else {
                holder.tv_winnings.setText("输了" + myItem.getWincoin() / 100.0);
            }

            // Round numbers are 1-based, so position 0 shows "1".
            holder.tv_num.setText(String.valueOf(position + 1));

            holder.pv_hand1.setPoker(myItem.getPai1());
            holder.pv_hand2.setPoker(myItem.getPai2());

            String paigg = myItem.getPaigg();
            // A null paigg becomes "null", which fails to parse, so all five public slots get 0.
            String[] pPokers = String.valueOf(paigg).split("\\|");
            // Always fills five slots; "12|25|3" sets 12, 25, 3, 0, 0.
            for(int i = 0; i < 5; i++) {
                // Reset to 0 per slot so a failed parse does not carry over the previous card.
                short poker = 0;
                if (pPokers.length > i) {
                    String sp = pPokers[i];
                    try {
                        // Trimming accepts entries like " 25"; text that is not a number or lies
                        // outside -32768..32767 throws and is caught below.
                        poker = Short.parseShort(sp.trim());
                    } catch (NumberFormatException e) {
                        Log.e("BookListAdapter", "转换错误:" + e);
                    }
                }
                switch (i) {
                    case 0: {
                        holder.pv_public1.setPoker(poker);
                        break;
                    }
                    case 1: {
                        holder.pv_public2.setPoker(poker);
                        break;
                    }
                    case 2: {
                        holder.pv_public3.setPoker(poker);
                        break;
                    }
                    case 3: {
                        holder.pv_public4.setPoker(poker);
                        break;
                    }
                    case 4: {
                        holder.pv_public5.setPoker(poker);
                        break;
                    }
                }
            }
        }

        return convertView;
    }

    /**
     * Caches the view lookups once per inflated row, and initViews must run before getView reads
     * any field.
     */
    private static class ViewHolder {
        private TextView   tv_winnings;
        private TextView   tv_patterns;
        private TextView   tv_desc;
        private TextView   tv_num;
        private PokerView  pv_hand1;
        private PokerView  pv_hand2;
        private LinearLayout ll_hand_pokers;
        private PokerView  pv_public1;
        private PokerView  pv_public2;
        private PokerView  pv_public3;
        private PokerView  pv_public4;
        private PokerView  pv_public5;
        private LinearLayout ll_public_pokers;

        ViewHolder(View v) {
            initViews(v);
        }

        private void initViews(View rootView) {
            tv_winnings = (TextView) rootView.findViewById(R.id.tv_winnings);
            tv_patterns = (TextView) rootView.findViewById(R.id.tv_patterns);
            tv_desc = (TextView) rootView.findViewById(R.id.tv_desc);
            tv_num = (TextView) rootView.findViewById(R.id.tv_num);
            pv_hand1 = (PokerView) rootView.findViewById(R.id.pv_hand1);
            pv_hand2 = (PokerView) rootView.findViewById(R.id.pv_hand2);
            ll_hand_pokers = (LinearLayout) rootView.findViewById(R.id.ll_hand_pokers);
            pv_public1 = (PokerView) rootView.findViewById(R.id.pv_public1);
            pv_public2 = (PokerView) rootView.findViewById(R.id.pv_public2);
            pv_public3 = (PokerView) rootView.findViewById(R.id.pv_public3);
            pv_public4 = (PokerView) rootView.findViewById(R.id.pv_public4);
            pv_public5 = (PokerView) rootView.findViewById(R.id.pv_public5);
            ll_public_pokers = (LinearLayout) rootView.findViewById(R.id.ll_public_pokers);
        }
    }

}
