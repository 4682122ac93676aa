/*
 * Shows board-book details for the key passed in the "OfflineKey" extra. onCreate sets up the
 * header, attaches an adapter over mData and requests the details through NetClient. onSuccess
 * parses the reply as a list of lists of items, replaces mData's contents and refreshes the list.
 * If the server reports failure, it shows the result code instead.
 */
package com.torvator.offlinegambling.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.adapter.BoardBookAdapter;
import com.torvator.offlinegambling.model.bean.BoardBookItemBean;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.RequestWrapper;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class BoardBookActivity extends BaseActivity implements RequestWrapper.RequestListener {

    private String mOfflineKey;
    private ListView lv_list;
    private BoardBookAdapter mAdapter;
    /**
     * Given to the adapter in onCreate. onSuccess clears and refills this same instance and does
     * not assign a new list.
     */
    private List<List<BoardBookItemBean>> mData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board_book);
        initHeader();

        lv_list = find(R.id.lv_list);
        mAdapter = new BoardBookAdapter(this, mData);
        lv_list.setAdapter(mAdapter);

        mOfflineKey = getIntent().getStringExtra("OfflineKey");

        NetClient.getInstance().boardBookDetails(mOfflineKey, new RequestWrapper(this));
    }

    @Override
    public void onSuccess(RequestWrapper wrapper, ResponseInfo<String> responseInfo) {
        Response<List<List<BoardBookItemBean>>> response = new Gson().fromJson(responseInfo.result, new TypeToken<Response<List<List<BoardBookItemBean>>>>() {
        }.getType());

        // A reply that Gson parses to null, for example an empty body, changes nothing.
        if (null != response) {
            if (response.isSuccess()) {
                mData.clear();
                // A successful reply with a null record still clears the list, so the screen shows
                // no items.
                if (null != response.getRecord()) {
                    mData.addAll(response.getRecord());
                }
                mAdapter.notifyDataSetChanged();
            } else {
                // Shows the server's result code itself as the toast text.
                Utils.toast(response.getResultCode());
            }
        }
    }

    @Override
    public void onFailure(RequestWrapper wrapper, HttpException error, String msg) {
    }
}
