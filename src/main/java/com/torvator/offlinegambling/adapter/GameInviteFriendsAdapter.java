/*
 * Backs a friend-invite list in which each row shows a name, an online or install status and a
 * checkbox, with a letter header above the first row of each initial-letter group. setData stores
 * the users and records where each letter group starts, and getSectionForPosition later searches
 * those recorded starts. getView builds and recycles rows, and every checkbox writes into one
 * shared list of selected usernames, capped at the limit given to setData. setData must run before
 * the list is shown, because listData stays null until a non-null list is passed.
 */
package com.torvator.offlinegambling.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameInviteFriendsAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Maps each group's ordinal (0, 1, 2, …) to the list position of that group's first row; the
     * keys are always contiguous from 0.
     */
    private Map<Integer, Integer> index;
    /**
     * Counter for the next group ordinal; after setData it equals the number of groups.
     */
    private int key;
    private List<User> listData;
    private Context context;
    private int mMaxSelect = 0;
    /**
     * Usernames of the checked rows, shared by all rows. setData does not clear it, so a selection
     * made earlier carries over to a new data set.
     */
    private List<String> mSelectList = new ArrayList<String>();


    public GameInviteFriendsAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<User> list, int maxSelect) {
        // The index is rebuilt before the null check, so a null list leaves an empty index while
        // the old listData stays in place.
        index = new HashMap<>();
        key = 0;
        mMaxSelect = maxSelect;
        if (list != null) {
            listData = list;
        } else {
            L.e(" ======> listData is null");
            return;
        }
        // A new group starts wherever a row's letter differs from the letter of the row before it.
        // For example, sort keys "Amy", "alan", "Bob" and "3x" give the letters A, A, B and #, so
        // index becomes {0:0, 1:2, 2:3}. The groups only match the alphabet if the list is already
        // sorted by sort key.
        for (int i = 0; i < list.size(); i++) {
            String catalog = getAlpha(list.get(i).getSortkey());
            String pre_catalog = "";
            if (i - 1 >= 0) {
                pre_catalog = getAlpha(list.get(i - 1).getSortkey());
            }
            if (!catalog.equals(pre_catalog)) {
                index.put(key, i);
                key = key + 1;
            }
        }
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_friends_inviting, null);
            viewHolder.rll_item_container = (RelativeLayout) view.findViewById(R.id.rll_item_container);
            viewHolder.mark = (TextView) view.findViewById(R.id.item_mark);
            viewHolder.content = (TextView) view.findViewById(R.id.item_text);
            viewHolder.is_user = (TextView)view.findViewById(R.id.is_user);
            viewHolder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final User hxUser = listData.get(i);
        final String userName = hxUser.getUsername();
        // The listener is replaced before setChecked below. On a recycled view the old listener
        // still holds the previous user's name, so calling setChecked first would add or remove
        // the wrong user.
        viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking a user who is already in the list, or unchecking one who is not, leaves
                // the list unchanged. This makes the setChecked call made during binding harmless.
                if (mSelectList.contains(userName)){
                    if(!isChecked){
                        mSelectList.remove(userName);
                    }
                }else {
                    if (isChecked) {
                        // When the cap is reached, the box is unchecked again and a toast names
                        // the limit. For example, with mMaxSelect 3 and three users chosen, a
                        // fourth check reverts; with mMaxSelect 0, every check reverts. The revert
                        // runs this listener again with isChecked false, and because the name is
                        // not in the list, nothing changes.
                        if (mSelectList.size() < mMaxSelect) {
                            mSelectList.add(userName);
                        }else {
                            Utils.toast("最多只能邀请" + mMaxSelect + "人");
                            buttonView.setChecked(false);
                        }
                    }
                }
            }
        });
        // This restores the row's box from the shared list, so recycled views show the right
        // user's state.
        viewHolder.checkbox.setChecked(mSelectList.contains(hxUser.getUsername()));


        // 设置item点击监听，选择联系人
        final CheckBox checkBox = viewHolder.checkbox;
        // Tapping anywhere in the row toggles the box, which goes through the checkbox listener
        // and its cap. Rows in state 3 ignore the tap, and those rows also hide their checkbox
        // below.
        viewHolder.rll_item_container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //不可选
                if(hxUser.getState() ==3){
                    return;
                }
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                } else {
                    checkBox.setChecked(true);
                }
            }
        });

        // The contact name is shown when it is present; otherwise the row falls back to the
        // username.
        if (hxUser.getContcName() == null) {
            viewHolder.content.setText(hxUser.getUsername());
        } else {
            viewHolder.content.setText(hxUser.getContcName());
        }

        // Only users with used == 1 get a status label: state 4 shows offline in gray, state 3
        // shows playing with the checkbox hidden, and any other state shows online. Every branch
        // sets both colors and the checkbox visibility, because recycled views keep the previous
        // row's values.
        if(hxUser.getUsed()==1) {
            if (hxUser.getState() == 4) {
                //离线
                viewHolder.is_user.setText(R.string.is_offline);
                viewHolder.content.setTextColor(context.getResources().getColor(R.color.text_gray));
                viewHolder.is_user.setTextColor(context.getResources().getColor(R.color.text_gray));
                viewHolder.checkbox.setVisibility(View.VISIBLE);
            } else if (hxUser.getState() == 3) {
                //在线并游戏中
                viewHolder.is_user.setText(R.string.is_playing);
                viewHolder.content.setTextColor(context.getResources().getColor(R.color.black));
                viewHolder.is_user.setTextColor(context.getResources().getColor(R.color.light_green));
                viewHolder.checkbox.setVisibility(View.INVISIBLE);
            } else {
                //在线
                viewHolder.is_user.setText(R.string.is_online);
                viewHolder.content.setTextColor(context.getResources().getColor(R.color.black));
                viewHolder.is_user.setTextColor(context.getResources().getColor(R.color.light_green));
                viewHolder.checkbox.setVisibility(View.VISIBLE);
            }
        } else {
            //还未安装
            viewHolder.is_user.setText("");
            viewHolder.content.setTextColor(context.getResources().getColor(R.color.text_gray));
            viewHolder.is_user.setTextColor(context.getResources().getColor(R.color.text_gray));
            viewHolder.checkbox.setVisibility(View.VISIBLE);
        }
        // 获取首字母
        String currentStr = getAlpha(listData.get(i).getSortkey());
        // 获取前一项的首字母
        String previewStr;
        if (i - 1 >= 0) {
            previewStr = getAlpha(listData.get(i - 1).getSortkey());
        } else {
            previewStr = "";
        }
        // The first row always gets a header, because getAlpha never returns an empty string and
        // so never matches the "" used for the row before it.
        if (!previewStr.equals(currentStr)) {
            viewHolder.mark.setVisibility(View.VISIBLE);
            viewHolder.mark.setText(currentStr);
        } else {
            viewHolder.mark.setVisibility(View.GONE);
        }
        return view;

    }

    /**
     * Returns the adapter's own list rather than a copy, so later checks still change what the
     * caller holds.
     */
    public List<String> getSelectUsers() {
        return mSelectList;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Passes sectionIndex straight through as a character code. For example, 66 ('B') finds
        // the first row of the B group.
        return getSectionForPosition(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Walks the groups in order and returns the list position of the first group whose letter
        // equals the given character code. With the index from the setData example, 66 returns 2.
        // If no letter matches, it returns -1.
        for (int i = 0; i < index.size(); i++) {
            String user_key = getAlpha(listData.get(index.get(i)).getSortkey());
            char firstLetter = user_key.toUpperCase().charAt(0);
            if (firstLetter == position) {
                return index.get(i);
            }
        }
        return -1;
    }

    /**
     * Returns the uppercased first character after trimming, if that character is A–Z. Null,
     * blank, digit and non-Latin keys all map to "#", so " bob" gives "B" and "张" gives "#".
     */
    private String getAlpha(String str) {

        if (str == null || str.trim().length() == 0) {
            return "#";
        }

        String sortStr = str.trim().substring(0, 1).toUpperCase();
        // 正则表达式，判断首字母是否是英文字母
        if (sortStr.matches("[A-Z]")) {
            return sortStr;
        } else {
            return "#";
        }
    }

    /**
     * Holds the row's subviews; it is stored in the view's tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {

        RelativeLayout rll_item_container;
        TextView content;
        TextView mark;
        TextView is_user;
        CheckBox checkbox;
    }

}
