/*
 * Drives a game picker list built from maps, where the "Type" entry marks each row as either a
 * category header or a game row. Game rows show the name, a count, an icon and one action label
 * whose text follows the state of the row's DownloadModel, or the "Installed" flag when no
 * download is in progress. The adapter itself listens to every action label. Each label carries
 * its row position as a tag, so onClick can find the map and then start or resume a download,
 * pause it, or install the finished file. The keys read are Type, Category, Name, Num, Icon,
 * Installed and DownloadModel.
 */
package com.torvator.offlinegambling.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.model.DownloadModel;
import com.torvator.offlinegambling.service.DownloadService;
import com.torvator.offlinegambling.util.DatabaseHelper;
import com.torvator.offlinegambling.util.Tag;
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.util.ViewHelper;

import java.io.File;
import java.util.List;
import java.util.Map;

public class GameSelectorAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * These are the values of the "Type" key. getViewTypeCount returns 2 and Android expects view
     * types from 0 to count − 1, so these values must stay 0 and 1.
     */
    public static final int TYPE_GAME_PRODUCT = 0;
    public static final int TYPE_GAME_CATEGORY = 1;

    private Context mContext;
    private List<Map<String, Object>> mDatas;

    public GameSelectorAdapter(Context context, List<Map<String, Object>> datas) {
        mContext = context;
        mDatas = datas;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public int getItemViewType(int position) {
        Map<String, Object> map = (Map<String, Object>) getItem(position);
        // Every map must hold an Integer under "Type", because unboxing a missing value throws.
        return (Integer) map.get("Type");
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String, Object> data = mDatas.get(position);
        // The row type decides which layout is inflated. Because getItemViewType separates the
        // types, a recycled convertView always comes from the same layout, and its tag holds a
        // matching holder.
        if (getItemViewType(position) == TYPE_GAME_CATEGORY) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_game_selector_type, null);
                holder = new ViewHolder();
                holder.tv_category = (TextView) convertView.findViewById(R.id.tv_category);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // String.valueOf turns a missing entry into the text "null" instead of throwing.
            String category = String.valueOf(data.get("Category"));
            holder.tv_category.setText(category);
        } else {
            DownloadModel model = (DownloadModel) data.get("DownloadModel");
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_game_selector_product, null);
                holder = new ViewHolder();
                holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_num = (TextView) convertView.findViewById(R.id.tv_num);
                holder.tv_down = (TextView) convertView.findViewById(R.id.tv_down);
                holder.tv_left_arrow = (TextView) convertView.findViewById(R.id.tv_left_arrow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String name = String.valueOf(data.get("Name"));
            String num = String.valueOf(data.get("Num"));
            Boolean isInstalled = (Boolean) data.get("Installed");
            holder.tv_name.setText(name);
            holder.tv_num.setText(num);
            ViewHelper.setViewValue(holder.iv_icon, data.get("Icon"));
            // The download state takes priority. Success shows "install", failure shows "download
            // again", loading shows the rounded progress percentage, and stop shows "continue".
            // Any other state falls to the Installed flag: true shows only the arrow, false shows
            // "download", and a missing flag shows the progress percentage.
            if (model.getState() == DownloadService.STATE_SUCCESS) {
                holder.tv_down.setVisibility(View.VISIBLE);
                holder.tv_left_arrow.setVisibility(View.GONE);
                holder.tv_down.setText("安装");
            } else if (model.getState() == DownloadService.STATE_FAILED) {
                holder.tv_down.setVisibility(View.VISIBLE);
                holder.tv_left_arrow.setVisibility(View.GONE);
                holder.tv_down.setText("重新下载");
            } else if (model.getState() == DownloadService.STATE_LOADING) {
                holder.tv_down.setVisibility(View.VISIBLE);
                holder.tv_left_arrow.setVisibility(View.GONE);
                holder.tv_down.setText(Utils.roundFloat(model.getProgress()) + "%");
            } else if (model.getState() == DownloadService.STATE_STOP) {
                holder.tv_down.setVisibility(View.VISIBLE);
                holder.tv_left_arrow.setVisibility(View.GONE);
                holder.tv_down.setText("继续");
            } else {
                if (isInstalled != null) {
                    if (isInstalled) {
                        holder.tv_left_arrow.setVisibility(View.VISIBLE);
                        holder.tv_down.setVisibility(View.GONE);
                    } else {
                        holder.tv_left_arrow.setVisibility(View.GONE);
                        holder.tv_down.setVisibility(View.VISIBLE);
                        holder.tv_down.setText("下载");
                    }
                } else {
                    holder.tv_down.setVisibility(View.VISIBLE);
                    holder.tv_left_arrow.setVisibility(View.GONE);
                    holder.tv_down.setText(Utils.roundFloat(model.getProgress()) + "%");
                }
            }
            // The position is set on every bind because a recycled label moves between rows;
            // onClick reads it back to find the map.
            holder.tv_down.setTag(Integer.valueOf(position));
            holder.tv_down.setOnClickListener(this);
        }
        return convertView;
    }


    @Override
    public void onClick(View v) {
        // Only tv_down gets this listener, so the view is always the label. The text set here is
        // immediate feedback only, and the next getView replaces it according to the model's
        // state.
        TextView tv_down = (TextView) v;
        int position = (Integer) v.getTag();
        Map<String, Object> data = mDatas.get(position);
        DownloadModel model = (DownloadModel) data.get("DownloadModel");

        switch (model.getState()) {
            // Idle, stopped and failed downloads all start through DownloadService. Tag.create
            // receives 0 and the row position.
            case DownloadService.STATE_NORMAL:
            case DownloadService.STATE_STOP:
            case DownloadService.STATE_FAILED:
                DownloadService.download(mContext, model, Tag.create(0, position));
                tv_down.setText("正在下载");
                break;
            // A download that is starting or loading is stopped on the same tap, so the label
            // works as a pause toggle.
            case DownloadService.STATE_START:
            case DownloadService.STATE_LOADING:
                DownloadService.stop(mContext, model);
                tv_down.setText("暂停");
                break;
            case DownloadService.STATE_SUCCESS:
                // A finished file is installed only if Utils.checkApkIntegrity accepts it.
                // Otherwise the file is deleted if it exists, a toast asks for a new download, and
                // the model is reset to normal and saved. The next bind then shows the row
                // according to its Installed flag. Any state not listed in the cases does nothing.
                if (Utils.checkApkIntegrity(mContext, model.getPath())) {
                    Utils.install(mContext, model.getPath());
                } else {
                    File file = new File(model.getPath());
                    if (file.exists()) {
                        file.delete();
                        Utils.toast("文件损坏,请重新下载");
                    } else {
                        Utils.toast("文件不存在,请重新下载");
                    }
                    //重新置为下载状态
                    model.setState(DownloadService.STATE_NORMAL);
                    DatabaseHelper.saveOrUpdate(model);
                }
                break;
        }
    }

    /**
     * One holder serves both layouts: category rows fill only tv_category, and game rows fill the
     * other five fields.
     */
    private class ViewHolder {
        TextView tv_category;

        TextView tv_name;
        TextView tv_num;
        TextView tv_down;
        TextView tv_left_arrow;
        ImageView iv_icon;
    }
}
