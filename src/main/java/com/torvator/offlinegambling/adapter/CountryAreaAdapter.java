package com.torvator.offlinegambling.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.model.CountryAreaModel;

import java.util.List;

/**
 * Countries and areas grouped by the first letter of their pinyin; the letter heads the first row
 * of each group. The list must be sorted by that letter.
 */
public class CountryAreaAdapter extends BaseAdapter implements SectionIndexer {

    private List<CountryAreaModel> mData;
    private Context mContext;

    public CountryAreaAdapter(List<CountryAreaModel> data, Context context) {
        mData = data;
        mContext = context;
    }

    public void updateListView(List<CountryAreaModel> data) {
        mData = data;
        notifyDataSetChanged();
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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_country_area, null);
        }
        CountryAreaModel model = mData.get(position);
        TextView tv_letter = (TextView) convertView.findViewById(R.id.tv_letter);
        // Only the first row of a letter group shows the letter.
        if (position == getPositionForSection(getSectionForPosition(position))) {
            tv_letter.setVisibility(View.VISIBLE);
            tv_letter.setText(model.getSortLetters());
        } else {
            tv_letter.setVisibility(View.GONE);
        }
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(model.getCountry());
        ((TextView) convertView.findViewById(R.id.tv_num)).setText(model.getAreaNum());
        return convertView;
    }

    /**
     * @param section the char code of a letter
     * @return the first row of that letter, or -1 when no row has it
     */
    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < mData.size(); i++) {
            if (getSectionForPosition(i) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return mData.get(position).getSortLetters().charAt(0);
    }

    @Override
    public Object[] getSections() {
        return null;
    }
}
