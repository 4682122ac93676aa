/*
 * Lists games from a list of GameBean, one row each, showing the game's icon, its name, its
 * winnings or losses and its number of records. Rows are reused through a ViewHolder kept in the
 * view's tag, and icons load through one BitmapUtils set up with picture_dpdz.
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
import com.torvator.offlinegambling.model.bean.GameBean;
import com.torvator.offlinegambling.util.ViewHelper;

import java.util.List;

public class GameBookSelectorAdapter extends BaseAdapter {

    private Context mContext;
    private List<GameBean> mData;

    private BitmapUtils mBitmapUtils;

    public GameBookSelectorAdapter(Context context, List<GameBean> games) {
        mContext = context;
        mData = games;

        // Built once for the adapter so every row loads its icon through the same configured
        // loader.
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
        GameBean game = mData.get(position);

        ViewHolder viewHolder = null;
        if(convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_game_book_selector, null);
            viewHolder = new ViewHolder(convertView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        mBitmapUtils.display(viewHolder.iv_icon, game.getIcon());

        // Appending "" turns the value from getGame() into text whatever its type.
        viewHolder.tv_game.setText(game.getGame() + "" );
        // A win of exactly 0 counts as winnings; both branches divide the stored value by 100 and
        // neither takes its absolute value.
        if(game.getWin() >= 0) {
            viewHolder.tv_winnings.setText("赢得+" + String.valueOf(
                    game.getWin() / 100
            ));
        } else {
            viewHolder.tv_winnings.setText("输掉" + String.valueOf(
                    game.getWin() / 100
            ));
        }
        // The record count is shown followed by "条记录".
        viewHolder.tv_record.setText(String.valueOf(game.getRecordcount()) + "条记录");

        return convertView;
    }

    /**
     * Holds the four views of a row, looked up once when the row is inflated.
     */
    static class ViewHolder {
        private ImageView iv_icon;
        private TextView tv_game, tv_winnings, tv_record;

        ViewHolder(View view) {
            initViews(view);
        }

        private void initViews(View root) {
            this.iv_icon = (ImageView)root.findViewById(R.id.iv_icon);
            this.tv_game = (TextView)root.findViewById(R.id.tv_game);
            this.tv_winnings = (TextView)root.findViewById(R.id.tv_winnings);
            this.tv_record = (TextView)root.findViewById(R.id.tv_record);
        }
    }
}
