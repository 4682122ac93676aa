/*
 * Lists the players of one ledger session. Each row shows the nickname and the result, with
 * wincoin divided by 100 and labelled as won when positive, or lost otherwise.
 */
package com.torvator.offlinegambling.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.model.bean.TableBookBean;

import java.util.List;

/**
 * Players of one session in the ledger, each with what he won or lost.
 */
public class BookDetailAdapter extends BaseAdapter {

    private Context mContext;
    private List<TableBookBean> mData;

    public BookDetailAdapter(Context context, List<TableBookBean> data) {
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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_book_detail, null);
        }
        // For example, wincoin 500 shows "赢了5.0" and -50 shows "输了-0.5". A result of 0 counts as
        // lost.
        TableBookBean book = mData.get(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(book.getNick());
        // wincoin is in hundredths, as in BoardBookAdapter.
        double w = book.getWincoin();
        ((TextView) convertView.findViewById(R.id.tv_winnings))
                .setText((w > 0 ? "赢了" : "输了") + w / 100.0);
        return convertView;
    }
}
