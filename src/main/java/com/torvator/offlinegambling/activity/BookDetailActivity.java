/*
 * Shows the per-player records of one ledger entry, identified by an OfflineKey, and lets the user
 * step to the previous or next entry of the list that BookActivity passed in. Each load calls
 * NetClient.listTableBooks tagged TAG_LIST_BOOK. onSuccess checks the tag, parses the reply with
 * Gson, and hands the records to handleTableBooks, which refills mData (shared with
 * BookDetailAdapter) with the current user's records moved to the end. mPosition and mOfflineKey
 * are kept in step: the previous and next buttons change both before they request. Tapping any row
 * opens BoardBookActivity for the current key.
 */
package com.torvator.offlinegambling.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.adapter.BookDetailAdapter;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.BookInfoBean;
import com.torvator.offlinegambling.model.bean.TableBookBean;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.RequestWrapper;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.widget.HeaderView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class BookDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener, RequestWrapper.RequestListener, View.OnClickListener{

	private TextView tv_year;
	private TextView tv_winnings;
	private TextView tv_month;
	private TextView tv_lose;
	private TextView tv_win;
	private ImageButton ib_previous;
	private TextView tv_name;
	private ImageButton ib_next;
	private TextView tv_desc;
	private TextView tv_detail;
	private ListView lv_list;
	private HeaderView hv_header;
	
	/**
	 * Marks list requests; onSuccess ignores replies whose wrapper carries any other tag.
	 */
	public static final int TAG_LIST_BOOK = 0;
	
	private List<TableBookBean> mData = new ArrayList<TableBookBean>();
	private BookDetailAdapter mAdapter;
	/**
	 * The month's entries from BookActivity; mPosition indexes into it.
	 */
	private List<BookInfoBean.Item> mBookItems;
	private int mPosition = 0;
	private String mOfflineKey;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_detail);
		initViews();
		mAdapter = new BookDetailAdapter(this, mData);
		lv_list.setAdapter(mAdapter);
		lv_list.setOnItemClickListener(this);
		// Header clicks arrive in onClick, where tv_header_left goes back.
		hv_header.setOnHeaderClickListener(this);
		ib_previous.setOnClickListener(this);
		ib_next.setOnClickListener(this);
		
		mBookItems = getIntent().getParcelableArrayListExtra("Data");
		mPosition = getIntent().getIntExtra("Position", 0);
		mOfflineKey = getIntent().getStringExtra("OfflineKey");
		
		
		showProcessDialog("正在获取账本详情,请稍候...");
		NetClient.getInstance().listTableBooks(mOfflineKey, new RequestWrapper(this).setTag(TAG_LIST_BOOK));
	}
	private void initViews(){
		tv_year = (TextView)findViewById(R.id.tv_year);
		tv_winnings = (TextView)findViewById(R.id.tv_winnings);
		tv_month = (TextView)findViewById(R.id.tv_month);
		tv_lose = (TextView)findViewById(R.id.tv_lose);
		tv_win = (TextView)findViewById(R.id.tv_win);
		ib_previous = (ImageButton)findViewById(R.id.ib_previous);
		tv_name = (TextView)findViewById(R.id.tv_name);
		ib_next = (ImageButton)findViewById(R.id.ib_next);
		tv_desc = (TextView)findViewById(R.id.tv_desc);
		tv_detail = (TextView)findViewById(R.id.tv_detail);
		lv_list = (ListView)findViewById(R.id.lv_list);
		hv_header = (HeaderView)findViewById(R.id.hv_header);
	}
	
	/**
	 * mData is cleared even when list is null, so a null record empties the view; otherwise the
	 * records are copied into an array so Arrays.sort can reorder them.
	 */
	private void handleTableBooks(List<TableBookBean> list){
		mData.clear();
		final String userName = Me.getInstance().getUsername();
		if(list != null){
			TableBookBean[] temps = new TableBookBean[list.size()];
			for(int i = 0; i< list.size(); i++){
				temps[i] = list.get(i);
			}
			// Arrays.sort on objects is stable, so with the current user as "me", the order [me,
			// A, B] becomes [A, B, me].
			Arrays.sort(temps, new Comparator<TableBookBean>() {

				@Override
				public int compare(TableBookBean lhs, TableBookBean rhs) {
					// The current user's record sorts after the others; the others keep their order.
					return (userName.equals(lhs.getUid())?1:0) - (userName.equals(rhs.getUid())?1:0);
				}
				
			});
			mData.addAll(Arrays.asList(temps));
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked position is not used; every row opens BoardBookActivity for the entry
		// currently shown.
		startActivity(new Intent(this, BoardBookActivity.class).putExtra("OfflineKey", mOfflineKey));
	}

	@Override
	public void onSuccess(RequestWrapper wrapper, ResponseInfo<String> responseInfo) {
		hideProcessDialog();
		if(wrapper.getTag() == TAG_LIST_BOOK){
			// Logs the raw reply JSON before parsing.
			Log.e(BookDetailActivity.class.getSimpleName(), "Json:"+responseInfo.result);
			Response<List<TableBookBean>> response = new Gson().fromJson(responseInfo.result, new TypeToken<Response<List<TableBookBean>>>(){}.getType());
			// A null parse result is dropped with no toast.
			if(response != null){
				if(response.isSuccess()){
					handleTableBooks(response.getRecord());
				}else{
					Utils.toast(response.getResultCode());
				}
			}
		}
	}

	@Override
	public void onFailure(RequestWrapper wrapper, HttpException error, String msg) {
		hideProcessDialog();
		Utils.toast("获取账本详情师表:"+msg);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ib_previous:
			// Paging stops at both ends: with three entries, previous does nothing at position 0
			// and next does nothing at position 2.
			if(mPosition > 0){
				mPosition -= 1;
				// The key is updated before the request, so later row clicks and replies use the
				// new entry.
				mOfflineKey = mBookItems.get(mPosition).getOfflinekey();
				NetClient.getInstance().listTableBooks(mOfflineKey, new RequestWrapper(this).setTag(TAG_LIST_BOOK));
			}
			break;
		case R.id.ib_next:
			if(mPosition < mBookItems.size() - 1){
				mPosition += 1;
				mOfflineKey = mBookItems.get(mPosition).getOfflinekey();
				NetClient.getInstance().listTableBooks(mOfflineKey, new RequestWrapper(this).setTag(TAG_LIST_BOOK));
			}
			break;
		case R.id.tv_header_left:
			onBackPressed();
			break;
		}
	}
}
