/*
 * Builds a contact list grouped by the first letter of each user's sort key, with anything that is
 * not A–Z filed under "#". setUserData stores the list and records in index where each new letter
 * run starts. getView shows a letter header on the first row of each run by comparing with the
 * previous row, so groups appear once only when the list arrives sorted by sort key.
 * getSectionForPosition and getPositionForSection use index to find the first row whose letter
 * equals a given character code. Each row's status text and colours come from getUsed, the
 * all-data flag and getState.
 */
package com.torvator.offlinegambling.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllFriendsAdapter extends BaseAdapter implements SectionIndexer {
    private Context context;
    private List<User> myListData = new ArrayList<User>();
    /**
     * Maps a run's ordinal, counted from 0, to the list position of its first row; sort keys
     * "Amy", "Alan", "Bob" give {0:0, 1:2}.
     */
    private Map<Integer, Integer> index;
    /**
     * Next free ordinal in index while it is being built; it ends equal to the number of runs.
     */
    private int key;
    private boolean myisAlldata;

    public AllFriendsAdapter(Context context) {
        this.context = context;
    }

    // 当ListView数据发生变化时,调用此方法来更新ListView
    public void setUserData(List<User> listData, boolean isAlldata) {
        // index and key are rebuilt on every call, so a null list leaves index empty while the
        // previous myListData stays in place.
        index = new HashMap<Integer, Integer>();
        key = 0;
        myisAlldata = isAlldata;
        if (listData != null) {
            this.myListData = listData;
            for (int i = 0; i < myListData.size(); i++) {
                String currentStr = getAlpha(myListData.get(i).getSortkey());
                // The first row is compared with "", and getAlpha never returns "", so row 0
                // always opens a run.
                String previewStr = (i - 1) >= 0 ? getAlpha(myListData.get(i - 1).getSortkey()) : "";
                // Only neighbouring rows are compared, so an unsorted list "Amy", "Bob", "Ann"
                // yields three runs {0:0, 1:1, 2:2} with "A" appearing twice.
                if (!previewStr.equals(currentStr)) {
                    index.put(key, i);
                    key++;

                }
            }
        } else {
            Log.e("", " ======> listData is null");
        }

    }

    @Override
    public int getCount() {
        return myListData == null ? 0 : myListData.size();
    }

    @Override
    public Object getItem(int position) {
        return myListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder {
        ImageView user_avatar;
        TextView mark; // 首字IOS分组
        TextView content; // 联系人姓名显示
        TextView is_user;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Recycled rows reuse the holder stored in the tag, so every field below must be reset for
        // each position or the previous row's values would remain.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_friends_list_content, null);
            holder.mark = (TextView) convertView.findViewById(R.id.item_mark);
            holder.content = (TextView) convertView.findViewById(R.id.item_text);
            holder.is_user = (TextView) convertView.findViewById(R.id.is_user);
            holder.user_avatar = (ImageView)convertView.findViewById(R.id.user_avatar);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        User data = myListData.get(position);
        // The contact name is preferred, and the username is used only when the contact name is
        // null.
        if (data.getContcName() == null) {
            holder.content.setText(data.getUsername());
        } else {
            holder.content.setText(data.getContcName());
        }

        // getUsed of 1 picks status text: in all-data mode it is always "installed"; otherwise
        // state 0 is online, 3 is playing, and 4 or any other value is offline in grey.
        if (data.getUsed() == 1) {
            L.i("username" + data.getUsername() + "usernick==" + data.getNick());
            if (myisAlldata) {
                holder.is_user.setText(R.string.is_installed);
                ViewHelper.getBitmapUtils(R.drawable.default_avatar).display(holder.user_avatar, data.getPhotoUrl());
                holder.content.setTextColor(context.getResources().getColor(R.color.black));
                holder.is_user.setTextColor(context.getResources().getColor(R.color.light_green));
            } else {
                if (data.getState() == 0) {
                    holder.is_user.setText(R.string.is_online);
                    ViewHelper.getBitmapUtils(R.drawable.default_avatar).display(holder.user_avatar, data.getPhotoUrl());
                    holder.content.setTextColor(context.getResources().getColor(R.color.black));
                    holder.is_user.setTextColor(context.getResources().getColor(R.color.light_green));
                } else if (data.getState() == 4) {
                    holder.is_user.setText(R.string.is_offline);
                    ViewHelper.getBitmapUtils(R.drawable.default_avatar).display(holder.user_avatar, data.getPhotoUrl());
                    holder.content.setTextColor(context.getResources().getColor(R.color.text_gray));
                    holder.is_user.setTextColor(context.getResources().getColor(R.color.text_gray));
                } else if (data.getState() == 3) {
                    holder.is_user.setText(R.string.is_playing);
                    ViewHelper.getBitmapUtils(R.drawable.default_avatar).display(holder.user_avatar, data.getPhotoUrl());
                    holder.content.setTextColor(context.getResources().getColor(R.color.black));
                    holder.is_user.setTextColor(context.getResources().getColor(R.color.light_green));
                } else {
                    holder.is_user.setText(R.string.is_offline);
                    ViewHelper.getBitmapUtils(R.drawable.default_avatar).display(holder.user_avatar, data.getPhotoUrl());
                    holder.content.setTextColor(context.getResources().getColor(R.color.text_gray));
                    holder.is_user.setTextColor(context.getResources().getColor(R.color.text_gray));
                }
            }

        } else {
            // Rows with getUsed other than 1 get an empty status and grey text, but still load the
            // avatar so a recycled image is replaced.
            holder.is_user.setText("");
            ViewHelper.getBitmapUtils(R.drawable.default_avatar).display(holder.user_avatar, data.getPhotoUrl());
            holder.content.setTextColor(context.getResources().getColor(R.color.text_gray));
            holder.is_user.setTextColor(context.getResources().getColor(R.color.text_gray));
        }

        String user_currentStr = getAlpha(myListData.get(position).getSortkey());
        String user_previewStr = (position - 1) >= 0 ? getAlpha(myListData.get(position - 1).getSortkey()) : "";
        // Same neighbour rule as setUserData, so headers line up with the runs recorded in index.
        if (!user_previewStr.equals(user_currentStr)) {

            holder.mark.setVisibility(View.VISIBLE);
            holder.mark.setText(user_currentStr);

        } else {
            // GONE rather than INVISIBLE removes the header's space, and it must be set explicitly
            // because a recycled row may still show one.
            holder.mark.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Delegates directly, so the argument is treated as a character code and the result is a
        // list position.
        return getSectionForPosition(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int section) {


        // Walks runs in list order and returns the first match, so with an unsorted list a
        // repeated letter resolves to its earliest run.
        for (int i = 0; i < index.size(); i++) {

            String user_key = getAlpha(myListData.get(index.get(i)).getSortkey());

            // Compares the run letter's char code with the int argument, so 'B' (66) finds the
            // first "B" row and '#' finds the "#" run; -1 means no run has that letter.
            char first = user_key.toUpperCase().charAt(0);
            if (first == section) {
                return index.get(i);
            }
        }
        return -1;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * 取首字母用于分组,非字母归为#
     */
    private String getAlpha(String str) {
        String sortStr;
        // Null, empty or whitespace-only keys fall into the "#" group.
        if (str == null || str.trim().length() == 0) {
            sortStr = "#";
        } else {
            // Takes the first character after trimming and upper-cases it, so "  bob" gives "B",
            // "3com" gives "#", and a letter outside A–Z such as "é" also gives "#".
            sortStr = str.trim().substring(0, 1).toUpperCase();
            if (!sortStr.matches("[A-Z]")) {
                sortStr = "#";
            }
        }
        return sortStr;
    }

}
