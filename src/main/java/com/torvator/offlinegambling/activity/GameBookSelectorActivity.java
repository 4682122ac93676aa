/*
 * Lists game records in a pull-to-refresh list and opens BookActivity for the tapped game. Each
 * onResume and each pull sends listGameBook through NetClient with this activity as listener.
 * onSuccess parses the reply as Response<GameBean>, refills mData with the single record it
 * carries and notifies the adapter, which shares that list. The avatar opens MyCenterActivity, and
 * back must be pressed twice within two seconds to leave.
 */
package com.torvator.offlinegambling.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.adapter.GameBookSelectorAdapter;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.GameBean;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.RequestWrapper;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.util.ViewHelper;
import com.torvator.offlinegambling.widget.AsyncRoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏记录（被选择）页面
 */
public class GameBookSelectorActivity extends BaseActivity implements AdapterView.OnItemClickListener, RequestWrapper.RequestListener, View.OnClickListener  {
    private PullToRefreshListView ptr_list;
    private GameBookSelectorAdapter mAdapter;
    /**
     * Shared with the adapter by reference, so it is cleared and refilled in place, never
     * replaced.
     */
    private List<GameBean> mData = new ArrayList<>();
    private TextView tv_empty;
    private AsyncRoundedImageView ari_avatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_book_selector);
        initViews();

        ari_avatar = (AsyncRoundedImageView) find(R.id.ari_avatar);
        ari_avatar.setOnClickListener(this);

        mAdapter = new GameBookSelectorAdapter(this, mData);
        ptr_list.setAdapter(mAdapter);
        ptr_list.setOnItemClickListener(this);

        ptr_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                NetClient.getInstance().listGameBook(new RequestWrapper(GameBookSelectorActivity.this));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ViewHelper.getBitmapUtils(R.drawable.default_avatar).display(ari_avatar, Me.getInstance().getPhotoUrl());
        NetClient.getInstance().listGameBook(new RequestWrapper(this));
        ptr_list.setRefreshing(true);
    }

    private void initViews()
    {
        ptr_list = (PullToRefreshListView)findViewById(R.id.ptr_list);
        tv_empty = (TextView)findViewById(R.id.tv_empty);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, BookActivity.class);
        intent.putExtra("GameName", mData.get(position - 1).getGame());
        intent.putExtra("GameId", mData.get(position - 1).getGameId());
        startActivity(intent);
    }

    @Override
    public void onSuccess(RequestWrapper wrapper, ResponseInfo<String> responseInfo) {
        ptr_list.onRefreshComplete();
        L.e("游戏数据:" + responseInfo.result);
        Response<GameBean> response = (new Gson()).fromJson(responseInfo.result, new TypeToken<Response<GameBean>>() {
        }.getType());
        // A successful reply without a record empties the list and shows the result code. A failed
        // reply keeps the old list and shows the code. A null parse only stops the spinner.
        if (response != null) {
            if (response.isSuccess()) {
                mData.clear();
                if (response.getRecord() != null)
                    mData.add(response.getRecord());
                else {
                    Utils.toast(response.getResultCode());
                }
                mAdapter.notifyDataSetChanged();
            }
            else {
                Utils.toast(response.getResultCode());
            }
        }
    }

    @Override
    public void onFailure(RequestWrapper wrapper, HttpException error, String msg) {
        ptr_list.onRefreshComplete();
        L.e("加载失败:" + msg);
    }

    private long mExitTime = 0;

    @Override
    public void onBackPressed() {
        // A first press, or one more than 2000 ms after the last recorded press, only records the
        // time and shows a toast.
        if ((System.currentTimeMillis() - mExitTime) > 1000 * 2)
        {
            mExitTime = System.currentTimeMillis();
            Utils.toast("再按一次返回键退出");
        }
        else
            super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ari_avatar:
                startActivity(new Intent(this, MyCenterActivity.class));
                break;
            default:
                break;
        }
    }
}
