/*
 * Shows the user's friends as a sorted, letter-indexed pull-to-refresh list and keeps it current.
 * Each reload runs getData on a worker thread, which waits for the app's data load, reads users
 * from HXClientInit's in-memory copy, drops the group, new-friends and own entries, and posts the
 * list to the handler. The handler sorts it into userFiltedData and pushes it to the adapter
 * through refresh. Reloads are triggered by becoming visible, onResume, pull-to-refresh, friend
 * changes reported by the main activity and online-state socket messages, which first write the
 * new state into the in-memory users.
 */
package com.torvator.offlinegambling.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.activity.FriendToUserDetailActivity;
import com.torvator.offlinegambling.activity.MyMainActivity;
import com.torvator.offlinegambling.adapter.AllFriendsAdapter;
import com.torvator.offlinegambling.hxClient.Constant;
import com.torvator.offlinegambling.hxClient.HXClientInit;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.net.SocketManager;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.widget.Sidebar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有的朋友
 */
public class AllFriendsFragment extends BaseFragment implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, SocketManager.MessageListener, MyMainActivity.IFriendsListener {

	private int used_count;
	private PullToRefreshListView contactsListview;
	private AllFriendsAdapter myAdapter;
	private Sidebar sidebar;
	private TextView showChar_dialog;
	/**
	 * Sorted list currently shown; each handler message replaces it wholesale, and onItemClick
	 * indexes it by list position minus one.
	 */
	private List<User> userFiltedData;
	private List<User> show_allData;
	private static final int PAGESIZE = 20;

	private int all_start_temp = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_all_friend, container, false);
	}


	@Override
	public void onInitView(View view, Bundle savedInstanceState) {
		initView(view);
		setListener();
		initData();
	}

	@Override
	public void onVisible(boolean isVisibleToUser) {
		super.onVisible(isVisibleToUser);
		// Show the spinner before loading so progress is visible; onRefreshComplete in the handler
		// hides it again.
		if (isVisibleToUser) {
			contactsListview.setRefreshing(true);
			getData();
		}
	}

	private void initData() {
		userFiltedData = new ArrayList<User>();
		show_allData = new ArrayList<User>();
		myAdapter = new AllFriendsAdapter(getActivity());
		// Start with an empty list so the adapter can be bound before the first load finishes.
		myAdapter.setUserData(new ArrayList<User>(), true);
		contactsListview.setAdapter(myAdapter);
		sidebar.setTextView(showChar_dialog);
	}

	private void setListener() {
		// When the main activity instance does not exist yet, friend-change callbacks are not
		// received by this fragment.
		if (MyMainActivity.sInstance != null) {
			MyMainActivity.sInstance.addFriendsListener(this);
		}
		// Paired with removeMessageListener in onDestroy.
		SocketManager.getInstance().addMessageListener(this);
		contactsListview.setRefreshing(true);
		contactsListview.setOnScrollListener(this);
		contactsListview.setOnItemClickListener(this);
		contactsListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				getData();
			}
		});
		sidebar.setOnTouchingLetterChangedListener(new Sidebar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = myAdapter.getSectionForPosition(s.charAt(0));
				// -1 means no friend starts with the touched letter; the +1 skips the row at
				// position 0 of the underlying ListView that precedes the friends, matching the -1
				// in onItemClick.
				if (position != -1) {
					contactsListview.getRefreshableView().setSelection(position + 1);
				}
			}
		});
	}

	private void initView(View view) {
		showChar_dialog = (TextView) view.findViewById(R.id.floating_header);
		sidebar = (Sidebar) view.findViewById(R.id.sidebar);
		contactsListview = (PullToRefreshListView) view.findViewById(R.id.friends_list);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads every time the fragment resumes, in addition to the visibility and
		// pull-to-refresh triggers.
		getData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregister from both sources so socket and friend events no longer reach this destroyed
		// fragment and start getData.
		SocketManager.getInstance().removeMessageListener(this);
		if (MyMainActivity.sInstance != null) {
			MyMainActivity.sInstance.removeFriendsListener(this);
		}
		show_allData.clear();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When the last row is visible on a scroll-state change, the counter advances by PAGESIZE
		// (20) and the current data is re-bound to the adapter.
		if (view.getLastVisiblePosition() >= view.getCount() - 1) {
			all_start_temp += PAGESIZE;
			refresh();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Intent userIntent = new Intent(getActivity(), FriendToUserDetailActivity.class);
		// List positions are one ahead of userFiltedData; for example, position 3 maps to element
		// 2.
		User user = userFiltedData.get(position - 1);
		// isStalled is false only when used is 0 and true for any other value.
		if (user.getUsed() == 0) {
			String username = user.getUsername();
			userIntent.putExtra("username", username);
			userIntent.putExtra("isStalled", false);
			startActivity(userIntent);
		} else {
			String username = user.getUsername();
			userIntent.putExtra("username", username);
			userIntent.putExtra("isStalled", true);
			startActivity(userIntent);
		}
	}

	/**
	 * Re-binds userFiltedData to the adapter; it touches the list view, so it is called from the
	 * handler rather than the worker.
	 */
	public void refresh() {
		myAdapter.setUserData(userFiltedData, true);
		myAdapter.notifyDataSetChanged();
	}

	/**
	 * Polls every 100 ms until App reports that its data is loaded, so getUsersFromRAM is not read
	 * before it is filled. Filtering and parceling happen off the main thread.
	 */
	public void getData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				//保证加载完数据后才执行后继操作
				while (!App.getInstance().isLoadDataFinish) {
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				HXClientInit hxClientInit = new HXClientInit(App.getInstance());
				List<User> stalledData = hxClientInit.getUsersFromRAM();
				// When the in-memory list is null nothing is posted, so the spinner keeps running
				// until a later load succeeds.
				if (stalledData != null) {
					// Removing through the iterator allows entries to be deleted while walking the
					// list; the user's own name comes from Me.
					Iterator<User> iterator = stalledData.iterator();
					while (iterator.hasNext()) {
						User tmp = iterator.next();
						//去掉群组、新朋友及自己
						if (Constant.GROUP_USERNAME.equals(tmp.getUsername()) || Constant.NEW_FRIENDS_USERNAME.equals(tmp.getUsername()) || Me.getInstance().getUsername().equals(tmp.getUsername())) {
							iterator.remove();
							continue;
						}
					}
					Bundle bundle = new Bundle();
					// The cast requires getUsersFromRAM to return an ArrayList; otherwise a
					// ClassCastException ends the worker thread.
					bundle.putParcelableArrayList("stalledData", (ArrayList<? extends Parcelable>) stalledData);
					Message msg = new Message();
					// 1 is the only what value that handleMessage acts on.
					msg.what = 1;
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Created as a field, so it delivers to the looper of the thread that constructs the fragment;
	 * the sort and adapter update run there, not on the worker.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				contactsListview.onRefreshComplete();
				userFiltedData = msg.getData().getParcelableArrayList("stalledData");
				Collections.sort(userFiltedData, new Comparator<User>() {
					/*
					 * 依次按 sortkey、昵称、联系人名升序排序
					 * */
					@Override
					public int compare(User lhs, User rhs) {
						// For example, two users with an equal sortkey and nick are ordered by
						// contcName alone.
						int result = lhs.getSortkey().compareTo(rhs.getSortkey());
						if (result == 0) {
							result = lhs.getNick().compareTo(rhs.getNick());
							if (result == 0) {
								return lhs.getContcName().compareTo(rhs.getContcName());
							} else {
								return result;
							}
						} else {
							return result;
						}
					}
				});
				refresh();
			}
		}
	};

	@Override
	public void onMessage(String type, String message) {
		if (type.equals(SocketManager.EVENT_PLAYER_LINESTATE)) {//用户上线状态的消息
			try {
				JSONObject jsonObject = new JSONObject(message);
				String username = jsonObject.getString("username");
				// Server state 1 is stored as 0 and 0 as 4; any other value is stored unchanged,
				// so 2 stays 2.
				int state = jsonObject.getInt("state");
				// 转换为本地的在线状态
				if (state == 1) {
					state = 0;
				} else if (state == 0) {
					state = 4;
				}
				HXClientInit hxClientInit = new HXClientInit(App.getInstance());
				// Update the in-memory copy first, because getData rereads the list from it.
				hxClientInit.setUserInRAMAndSave(username, state);
				getData();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				L.e("friends exception==" + e.getMessage() + e.toString());
			}
		}
	}

	@Override
	public void friendsChange() {

		// A friend change reported by the main activity triggers a full reload.
		getData();
	}
}
