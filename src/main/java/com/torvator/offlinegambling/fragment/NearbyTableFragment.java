/*
 * Lists the tables in the user's current city, as App reports it, in a pull-to-refresh list.
 * Pulling, becoming visible and onTableChanged all go through request. When the city is known,
 * request asks the server at once. Otherwise it starts a WaitLocationThread that polls every 300
 * ms and posts the request to the UI thread once a city appears. Each reply replaces mData, the
 * list the adapter shows, and toggles the empty hint.
 */
package com.torvator.offlinegambling.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.adapter.TableAdapter;
import com.torvator.offlinegambling.model.bean.TableBean;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.RequestWrapper;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.net.SocketManager;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class NearbyTableFragment extends TableFragment implements
		RequestWrapper.RequestListener, AdapterView.OnItemClickListener,
		SocketManager.MessageListener {
	public static final int TAG_LIST = 0;
	public static final int TAG_DELETE = 1;
	private PullToRefreshListView ptr_list;
	private TextView tv_empty_table;
	private TableAdapter mAdapter;
	/**
	 * The adapter's backing list; handleTables clears and refills it in place and then notifies
	 * the adapter.
	 */
	private List<TableBean> mData;
	private List<TableBean> mTables = new ArrayList<TableBean>();
	private boolean isRequest = false;
	private final Object lock = new Object();

	private WaitLocationThread mWaitLocationThread;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.fragment_nearby_table, container, false);
	}

	@Override
	public void onInitView(View view, Bundle savedInstanceState) {
		ptr_list = (PullToRefreshListView) find(R.id.ptr_list);
		tv_empty_table = (TextView) find(R.id.tv_empty_table);

		mData = new ArrayList<TableBean>();

		mAdapter = new TableAdapter(getActivity(), mData, false);
		ptr_list.setAdapter(mAdapter);
		ptr_list.setOnItemClickListener(this);

		SocketManager.getInstance().addMessageListener(this);

		ptr_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				request();
			}
		});

		L.e("UIThreadId=" + Thread.currentThread().getId());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		SocketManager.getInstance().removeMessageListener(this);
		// Stopping the waiter keeps it from requesting after the view is gone. It exits at its
		// next check, within about 300 ms.
		if (mWaitLocationThread != null) {
			mWaitLocationThread.isStopWaitThread = true;
			mWaitLocationThread = null;
		}
	}

	@Override
	public void onVisible(boolean isVisible) {
		super.onVisible(isVisible);

		L.e("Fragment 是否显示:" + isVisible);

		if (isVisible) {
			if (ptr_list != null) {
				ptr_list.setRefreshing(true);

				request();
			}
		}
	}

	private void request() {
		if (App.getInstance().getCity() == null) {
			// Only the newest waiter is kept. An older one that has not yet seen a city is told to
			// stop, so it quits instead of sending its own request.
			if (mWaitLocationThread != null) {
				mWaitLocationThread.isStopWaitThread = true;
				mWaitLocationThread = null;
			}

			// 等待定位得到城市后再请求
			mWaitLocationThread = new WaitLocationThread();
			mWaitLocationThread.start();

		} else {
			requestNearbyTables();
		}
	}

	@Override
	protected void onTableChanged(String tableId) {
		// 刷新附近游戏桌
		request();
	}

	private void handleTables(List<TableBean> tableList) {
		mData.clear();
		if (tableList != null) {
			mData.addAll(tableList);
		}

		mAdapter.notifyDataSetChanged();

		// 检查是否有游戏桌
		if (mData.size() <= 0) {
			tv_empty_table.setVisibility(View.VISIBLE);
		} else {
			tv_empty_table.setVisibility(View.GONE);
		}
	}

	private CountDownTimer mTask = new CountDownTimer(Long.MAX_VALUE, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			++mTimeSecond;

			if (mTimeSecond % 10 == 0) {
			}
		}

		@Override
		public void onFinish() {

		}
	};
	private long mTimeSecond = 0;

	private boolean isStopWaitThread = false;

	/**
	 * The request carries no tag, so onSuccess treats every reply as a nearby-table list.
	 */
	private void requestNearbyTables() {
		NetClient.getInstance().listNearbyTables(App.getInstance().getCity(),
				new RequestWrapper(this));
	}

	@Override
	public void onSuccess(RequestWrapper wrapper,
			ResponseInfo<String> responseInfo) {

		// The spinner ends before parsing, so it stops even when the reply reports an error.
		ptr_list.onRefreshComplete();
		isRequest = true;

		L.e("请求成功:" + responseInfo.result + ".ThreadId="
				+ Thread.currentThread().getId());

		String result = responseInfo.result;
		Gson gson = new Gson();
		Response<List<TableBean>> response = gson.fromJson(result,
				new TypeToken<Response<List<TableBean>>>() {
				}.getType());
		// A reply that Gson parses to null is dropped without a toast.
		if (response != null) {
			if (response.isSuccess()) {

				handleTables(response.getRecord());

			} else {
				Utils.toast(response.getResultCode());
			}
		}
	}

	@Override
	public void onFailure(RequestWrapper wrapper, HttpException error,
			String msg) {
		ptr_list.onRefreshComplete();

		Utils.toast("请求失败:" + msg);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	private class WaitLocationThread extends Thread {
		/**
		 * Marked volatile because request and onDestroyView set it on the UI thread while run
		 * reads it on this thread.
		 */
		public volatile boolean isStopWaitThread = false;

		@Override
		public void run() {
			while (!isStopWaitThread) {
				try {
					// An interrupt only cuts the sleep short; the loop goes on until the flag is
					// set or a city appears.
					sleep(300);
				} catch (InterruptedException e) {
				}

				// The flag is checked again after the sleep, so a waiter stopped during it sends
				// nothing.
				if (!isStopWaitThread && App.getInstance().getCity() != null) {
					// Hands the request to the UI thread, where every other call to
					// requestNearbyTables is made.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							requestNearbyTables();
						}
					});
					// Each waiter sends at most one request; the loop ends once it has posted.
					break;
				}
			}
		}
	}

	@Override
	public void onMessage(String event, String message) {
	}

}
