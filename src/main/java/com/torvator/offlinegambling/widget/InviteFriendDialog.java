/*
 * A dialog anchored to the bottom of the screen that lists the user's friends as a checkable
 * avatar grid. When one of four buttons is clicked, it reports the chosen friends. Each show()
 * refetches the friend list through NetClient. Success and failure both rebuild mFriends from Me's
 * stored friends, leaving out those whose joining value is 0 or 1, and both clear the selection.
 * Tapping a grid cell toggles that wrapper's isChecked and adds or removes its User in
 * mInviteFriends, capped at inviteLimitMax. A button click hands the button's id and the live
 * selection list to the OnInviteListener.
 */
package com.torvator.offlinegambling.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.adapter.FriendAvatarAdapter;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class InviteFriendDialog extends Dialog {
    /**
     * These are the ids of the four button views. onInvite receives one of them as its id
     * argument.
     */
    public static final int TYPE_ADDRESS = R.id.tv_address;
    public static final int TYPE_WECHAT = R.id.tv_wechat;
    public static final int TYPE_QQ = R.id.tv_qq;
    public static final int TYPE_INVITE = R.id.tv_invite;

    private TextView tv_address, tv_wechat, tv_qq, tv_invite;
    private ProgressBar pb_progress;
    private GridView gv_grid;
    private FriendAvatarAdapter mAdapter;
    /**
     * The default is 1, and showWithLimitMax replaces it before showing. The cap limits only new
     * checks; unchecking is always allowed.
     */
    private int inviteLimitMax = 1;
    /**
     * After each tap this is set to true while the selection is still below the cap.
     */
    private boolean isLimit = false;
    private String mTableId;

    private List<FriendAvatarAdapter.UserWrapper> mFriends = new ArrayList<>();
    private List<User> mInviteFriends = new ArrayList<>();

    private OnInviteListener mInviteListener;

    public InviteFriendDialog(Context context) {
        super(context);
        init();
    }

    public InviteFriendDialog(Context context, int themeResId) {
        super(context, themeResId);
        init();
    }

    protected InviteFriendDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    public boolean isShowCheckBox() {
        // With a cap of 3, this returns true for two chosen friends and false for three.
        return mInviteFriends.size() < inviteLimitMax;
    }

    public int getInviteSize() {
        return mInviteFriends.size();
    }

    private void init() {
        // requestWindowFeature must run before setContentView; the framework throws if content has
        // already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.Animation_Invite_Dialog);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.layout_invite_friedn_dialog);
        // An ACTION_UP handled by the decor view cancels the dialog. Returning false leaves the
        // event to normal handling.
        window.getDecorView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    InviteFriendDialog.this.cancel();
                }
                return false;
            }
        });
        L.e("View的实例化对象:" + window.getDecorView() + "," + findViewById(R.id.tv_address).getRootView() + "," + window.getDecorView().getBackground());
        // Views must be looked up before updateFriends runs, because it shows pb_progress straight
        // away.
        initViews();
        tv_invite.setOnClickListener(mOnClickListener);
        tv_address.setOnClickListener(mOnClickListener);
        tv_wechat.setOnClickListener(mOnClickListener);
        tv_qq.setOnClickListener(mOnClickListener);

        // The network callback uses mAdapter, which is only assigned on the next line. So this
        // first fetch relies on its response arriving after that assignment.
        updateFriends();
        // The adapter shares mFriends by reference. Clearing and refilling that list, then calling
        // notifyDataSetChanged, is what updates the grid.
        mAdapter = new FriendAvatarAdapter(this, mFriends);
        gv_grid.setAdapter(mAdapter);
        gv_grid.setOnItemClickListener(mOnItemClickListener);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mInviteListener != null) {
                mInviteListener.onInvite(v.getId(), mInviteFriends);
            }
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes mFriends directly because the adapter was given that same list.
            FriendAvatarAdapter.UserWrapper userWrapper = mFriends.get(position);
            // A checked friend always becomes unchecked. An unchecked friend becomes checked only
            // while the selection is below the cap. With a cap of 1 and one friend already chosen,
            // tapping another gives false, so nothing is added and remove() below finds nothing to
            // take out.
            userWrapper.isChecked = !userWrapper.isChecked && mInviteFriends.size() < inviteLimitMax;
            CheckBox cb_checkbox = (CheckBox) view.findViewById(R.id.cb_checkbox);
            cb_checkbox.setChecked(userWrapper.isChecked);
            if (userWrapper.isChecked) {
                mInviteFriends.add(userWrapper.user);
            } else {
                mInviteFriends.remove(userWrapper.user);
            }
            boolean upState = mInviteFriends.size() < inviteLimitMax;
            // Every cell is redrawn, not only the tapped one, after the selection changes.
            mAdapter.notifyDataSetChanged();
            isLimit = upState;
            L.e("Click checkbox ischeck=" + userWrapper.isChecked);
        }
    };

    public void updateFriends() {//从服务器上获取好友下来
        pb_progress.setVisibility(View.VISIBLE);
        NetClient.getInstance().listFriends(new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                pb_progress.setVisibility(View.GONE);
                L.e("好友:" + responseInfo.result);
                Response<List<User>> res;
                try {
                    // The anonymous TypeToken subclass keeps the full generic type
                    // Response<List<User>> at runtime, so Gson can build the nested list of User.
                    res = new Gson().fromJson(responseInfo.result,
                            new TypeToken<Response<List<User>>>() {
                            }.getType());
                } catch (JsonSyntaxException e) {
                    // A body that is not JSON, such as an error page, counts as a failed request.
                    onFailure(new HttpException(e), e.getMessage());
                    return;
                }
                // Gson returns null for an empty body. In that case the progress bar is hidden but
                // the list and selection stay as they were.
                if (res != null) {
                    if (res.isSuccess()) {
                        List<User> users = res.getRecord();
                        if (users != null) {
                            // The stored friends are replaced only when the server sends a
                            // non-null list. Otherwise the grid below is rebuilt from what Me
                            // already holds.
                            Me.getInstance().addAllFriendsAndClearOld(users);
                            Utils.toast("获取好友列表成功");
                        } else {
                            L.e("好友列表为空");
                        }
                    } else {
                        Utils.toast("列出好友:" + res.getResultCode());
                    }
                    // The rebuild runs even when the server reports failure, and it discards any
                    // previous selection.
                    mInviteFriends.clear();
                    mFriends.clear();//更新列表
                    for (User user : Me.getInstance().getFriends()) {
                        L.e("UserJoining:" + user.getJoining());
                        // Friends whose joining value is 0 or 1 are left out of the grid. Every
                        // other value is listed.
                        if (user.getJoining() != 0 && user.getJoining() != 1) {
                            mFriends.add(new FriendAvatarAdapter.UserWrapper(user));
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // On a network failure the grid falls back to Me's stored friends, with the same
                // joining filter and a cleared selection.
                pb_progress.setVisibility(View.GONE);
                mInviteFriends.clear();
                mFriends.clear();//更新列表
                for (User user : Me.getInstance().getFriends()) {
                    if (user.getJoining() != 0 && user.getJoining() != 1) {
                        mFriends.add(new FriendAvatarAdapter.UserWrapper(user));
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void initViews() {
        tv_address = (TextView) findViewById(R.id.tv_address);
        tv_wechat = (TextView) findViewById(R.id.tv_wechat);
        tv_qq = (TextView) findViewById(R.id.tv_qq);
        gv_grid = (GridView) findViewById(R.id.gv_grid);
        tv_invite = (TextView) findViewById(R.id.tv_invite);
        pb_progress = (ProgressBar) findViewById(R.id.pb_progress);
    }

    @Override
    public void show() {
        // Fetching before super.show() means every opening clears the previous selection once the
        // response arrives.
        updateFriends();//每次打开都更新朋友列表
        super.show();
    }

    public void showWithLimitMax(int max) {
        // The cap must be set before show(). For example, showWithLimitMax(3) lets up to three
        // friends be checked.
        inviteLimitMax = max;
        show();
    }

    public void setOnInviteListener(OnInviteListener l) {
        mInviteListener = l;
    }

    public interface OnInviteListener {
        /**
         * @param id      TYPE_WECHAT 点击微信  TYPE_QQ 点击QQ  TYPE_INVITE 点击邀请  TYPE_ADDRESS 点击通讯录邀请
         * @param friends 选中的好友列表
         */
        void onInvite(int id, List<User> friends);
    }
}
