/*
 * Lists the ledger sessions of a month. Each row shows the play time and the result, with wincoin
 * divided by 100 and labelled as won when positive, or lost otherwise.
 */
package com.torvator.offlinegambling.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.model.bean.BookInfoBean;

import java.util.List;

/**
 * Sessions of the month in the ledger: when each was played and what the user won or lost.
 */
public class BookAdapter extends BaseAdapter {

    private Context mContext;
    private List<BookInfoBean.Item> mData;

    public BookAdapter(Context context, List<BookInfoBean.Item> data) {
        mContext = context;
        // The list is held by reference; changes to it show after notifyDataSetChanged.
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_book, null);
        }
        // For example, wincoin 1250 shows "赢了12.5" and -300 shows "输了-3.0", keeping the sign. A
        // result of 0 counts as lost and shows "输了0.0".
        BookInfoBean.Item item = mData.get(position);
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(item.getDtime());
        // wincoin is in hundredths, as in BoardBookAdapter.
        double w = item.getWincoin();
        ((TextView) convertView.findViewById(R.id.tv_winnings))
                .setText((w > 0 ? "赢了" : "输了") + w / 100.0);
        return convertView;
    }
}
