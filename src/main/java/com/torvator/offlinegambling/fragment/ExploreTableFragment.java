/*
 * Lists nearby tables in a pull-to-refresh list, with a text shown when the list is empty.
 * Pull-to-refresh, becoming visible and onTableChanged each call requestExploreTables, which asks
 * NetClient for nearby tables and passes this fragment as the listener. onSuccess parses the JSON
 * body with Gson and hands the record list to handleTables, while onFailure only stops the
 * spinner.
 */
package com.torvator.offlinegambling.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.torvator.offlinegambling.adapter.TableAdapter;
import com.torvator.offlinegambling.model.bean.TableBean;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.RequestWrapper;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ExploreTableFragment extends TableFragment implements RequestWrapper.RequestListener,AdapterView.OnItemClickListener {

	private PullToRefreshListView ptr_list;
	/**
	 * This is the same list object given to the adapter constructor, so it is cleared and refilled
	 * rather than reassigned.
	 */
	private List<TableBean> mData;
	private TableAdapter mAdapter;
	private TextView tv_empty_table;
	private boolean isRequest=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_explore_table, container, false);
	}


	@Override
	public void onInitView(View view, Bundle savedInstanceState) {
		ptr_list=find(R.id.ptr_list);
		tv_empty_table=find(R.id.tv_empty_table);
		
		mData=new ArrayList<TableBean>();
		mAdapter=new TableAdapter(getActivity(), mData, false);
		ptr_list.setAdapter(mAdapter);
		ptr_list.setOnItemClickListener(this);
		//设置监听
		ptr_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			//下拉刷新监听
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				requestExploreTables();
			}
		});
		
				
	}
	
	@Override
	public void onVisible(boolean isVisibleToUser) {
		super.onVisible(isVisibleToUser);
		// ptr_list is null until onInitView has run, so a visibility call before that does not
		// start a request.
		if(isVisibleToUser && ptr_list !=null){
			ptr_list.setRefreshing(true);
			requestExploreTables();
		}
	}
	
	@Override
	protected void onTableChanged(String tableId) {
		// Any table change reloads the whole list; tableId is not used.
		requestExploreTables();
	}
	
	
	/**
	 * 请求附近的台子
	 */
	private void requestExploreTables(){
		
		NetClient.getInstance().listNearbyTables(null, new RequestWrapper(this));
	}
	
	/**
	 * 处理台子列表数据
	 * @param tableList
	 */
	private void handleTables(List<TableBean> tableList){
		// A null tableList is treated as empty, which shows tv_empty_table.
		mData.clear();
		if (tableList != null) {
			mData.addAll(tableList);
		}
		mAdapter.notifyDataSetChanged();
		
		if (mData.size()<=0) {
			tv_empty_table.setVisibility(View.VISIBLE);
		}else {
			tv_empty_table.setVisibility(View.GONE);
		}
	}
	
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		
	}

	@Override
	public void onSuccess(RequestWrapper wrapper, ResponseInfo<String> responseInfo) {
		// Stop the spinner first so it ends even if parsing the body throws.
		ptr_list.onRefreshComplete();
		isRequest=true;
		
		L.e("请求成功:"+responseInfo.result);
		String result = responseInfo.result;
		Gson gson = new Gson();
		// 返回结果JavaBean
		Response<List<TableBean>> response = gson.fromJson(result, new TypeToken<Response<List<TableBean>>>() {
		}.getType());
		// A null response leaves the list unchanged; an unsuccessful one shows its result code as
		// a toast and also leaves the list unchanged.
		if (response != null) {
			if (response.isSuccess() ) {
				handleTables(response.getRecord());
			} else {
				Utils.toast(response.getResultCode());
			}
		}
	
	
	}

	@Override
	public void onFailure(RequestWrapper wrapper, HttpException error, String msg) {
		// On a network failure the current list is kept and only the spinner is stopped.
		ptr_list.onRefreshComplete();
	}

}
