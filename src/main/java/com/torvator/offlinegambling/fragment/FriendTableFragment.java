/*
 * Shows the current user's friend tables in a pull-to-refresh list and keeps that list in step
 * with the server. Pulling the list, becoming visible and table-join socket notices all send the
 * same table-list request. Every reply comes back through onSuccess, which picks its handling by
 * the wrapper's tag and passes the table list to handleTableLists. That method rebuilds mTables,
 * which the adapter was given at creation, sorts it, and updates the empty hint and the user's
 * joined flag on Me. A swipe-delete sends a player-state update carrying the table as its user
 * tag, and a tap opens WaitStartActivity with an action chosen from the players' joining values.
 */
package com.torvator.offlinegambling.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.torvator.offlinegambling.Constants;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.activity.WaitStartActivity;
import com.torvator.offlinegambling.adapter.TableAdapter;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.MessageBean;
import com.torvator.offlinegambling.model.bean.TableBean;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.RequestWrapper;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.net.SocketManager;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.Objects;
import com.torvator.offlinegambling.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FriendTableFragment extends TableFragment implements
		RequestWrapper.RequestListener, AdapterView.OnItemClickListener,
		SocketManager.MessageListener, View.OnClickListener,
		TableAdapter.OnDeleteListener {
	/**
	 * Request tags that onSuccess switches on to tell list replies apart from delete and refuse
	 * replies.
	 */
	public static final int TAG_LIST = 0;
	public static final int TAG_DELETE = 1;
	private static final int TAG_REFUSED = 2;

	private PullToRefreshListView ptr_list;
	private TextView tv_empty_table;
	private TableAdapter mAdapter;

	/**
	 * Handed to mAdapter in onInitView; handleTableLists edits it in place and then calls
	 * notifyDataSetChanged.
	 */
	private List<TableBean> mTables = new ArrayList<TableBean>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_friend_tables, container,
				false);
	}

	@Override
	public void onInitView(View view, Bundle savedInstanceState) {
		ptr_list = (PullToRefreshListView) find(R.id.ptr_list);
		tv_empty_table = (TextView) find(R.id.tv_empty_table);

		mAdapter = new TableAdapter(getActivity(), mTables);
		mAdapter.setOnDeleteListener(this);

		// Registered here and removed in onDestroyView, so socket notices reach onMessage only
		// while the view exists.
		SocketManager.getInstance().addMessageListener(this);

		ptr_list.setAdapter(mAdapter);
		ptr_list.setOnItemClickListener(this);

		ptr_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// 获取好友游戏桌
				NetClient.getInstance().tableList(
						Me.getInstance().getUsername(), "1",
						new RequestWrapper(FriendTableFragment.this)
								.setTag(TAG_LIST));
			}
		});
	}

	@Override
	protected void onTableChanged(String tableId) {

	}

	@Override
	public void onVisible(boolean isVisible) {
		super.onVisible(isVisible);

		if (isVisible) {
			// ptr_list is null until onInitView runs, so a visibility change before that sends no
			// request.
			if (ptr_list != null) {
				ptr_list.setRefreshing(true);

				NetClient.getInstance().tableList(
						Me.getInstance().getUsername(), "1",
						new RequestWrapper(FriendTableFragment.this)
								.setTag(TAG_LIST));
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		SocketManager.getInstance().removeMessageListener(this);
	}

	@Override
	public void onSuccess(RequestWrapper wrapper,
			ResponseInfo<String> responseInfo) {

		hideProcessDialog();

		// Ends the pull-to-refresh spinner for every tag, including delete and refuse replies that
		// were not started by a pull.
		ptr_list.onRefreshComplete();

		String result = responseInfo.result;

		L.e("json:" + result);

		int tag = wrapper.getTag();
		switch (tag) {
		case TAG_LIST: {
			Gson gson = new Gson();
			// The TypeToken keeps the generic List<TableBean> type, so Gson builds TableBean
			// records rather than untyped maps.
			Response<List<TableBean>> response = gson.fromJson(result,
					new TypeToken<Response<List<TableBean>>>() {
					}.getType());
			if (response != null) {
				if (response.isSuccess()) {

					handleTableLists(response.getRecord());

				} else {
					Utils.toast(response.getResultCode());
				}

			} else {
				Utils.toast("请求错误");
			}
			break;
		}
		case TAG_DELETE: {
			Response response = new Gson().fromJson(result, Response.class);
			// Only a parsed reply that reports failure stops here. Otherwise the table that
			// onDelete stored as the user tag is removed locally.
			if (response != null && !response.isSuccess()) {
				Utils.toast(Constants.ErrorCodes.get(response.getResult()));
				break;
			}
			TableBean table = (TableBean) wrapper.getUserTag();
			mTables.remove(table);
			// 传入副本, handleTableLists 会先清空 mTables, 并显示无牌桌提示
			handleTableLists(new ArrayList<TableBean>(mTables));

			break;
		}
		case TAG_REFUSED: {

			Gson gson = new Gson();
			Response response = gson.fromJson(result, Response.class);

			L.e("数据:" + result);

			// Unlike the delete case, a reply that parses to null leaves the list untouched.
			if (response != null) {
				if (response.isSuccess()) {
					TableBean table = (TableBean) wrapper.getUserTag();
					mTables.remove(table);

					// 传入副本, handleTableLists 会先清空 mTables
					handleTableLists(new ArrayList<TableBean>(mTables));
				} else {
					Utils.toast(Constants.ErrorCodes.get(response.getResult()));
				}
			}
			break;
		}
		}

	}

	/**
	 * 处理游戏桌
	 */
	private void handleTableLists(List<TableBean> tablesBean) {

		// A null record leaves the list empty, which shows the empty-table hint further down.
		mTables.clear();
		if (tablesBean != null) {
			mTables.addAll(tablesBean);
		}

		// hasTable becomes true once any table lists the current user with joining 0. The outer
		// loop stops at the first such table.
		boolean hasTable = false;
		if (mTables != null) {
			String userName = Me.getInstance().getUsername();
			for (TableBean table : mTables) {
				if (hasTable) {
					break;
				}

				if (table != null) {
					List<TableBean.TablePlayer> players = table.getPlayers();
					if (players != null) {
						for (TableBean.TablePlayer p : players) {
							if (p != null) {

								// 当前用户已加入该游戏桌
								if (Objects.equals(userName, p.getUsername())
										&& p.getJoining() == 0) {
									hasTable = true;
									break;
								}
							}
						}
					}
				}
			}
		}

		// Moves tables where the current user has joining 0 to the front. For example, with A
		// (user at 0) and B (user absent), compare(A,B) is -1 and compare(B,A) is 1. Two tables in
		// the same group compare as 0, and since Collections.sort is stable, they keep their
		// server order.
		Collections.sort(mTables, new Comparator<TableBean>() {
			@Override
			public int compare(TableBean lhs, TableBean rhs) {
				if (lhs != null) {
					TableBean.TablePlayer p = lhs.getPlayerByUserName(Me.getInstance()
							.getUsername());
					if (p != null && p.getJoining() == 0) {
						TableBean.TablePlayer q = rhs == null ? null : rhs.getPlayerByUserName(Me.getInstance()
								.getUsername());
						return q != null && q.getJoining() == 0 ? 0 : -1;
					}
				}

				if (rhs != null) {
					TableBean.TablePlayer p = rhs.getPlayerByUserName(Me.getInstance()
							.getUsername());
					if (p != null && p.getJoining() == 0) {
						return 1;
					}
				}

				return 0;
			}
		});

		mAdapter.notifyDataSetChanged();

		// Set after every rebuild, so a delete that empties the list resets it to false.
		Me.getInstance().setHasJoinedTable(hasTable);

		// 检查是否有游戏桌
		if (mTables.size() <= 0) {
			tv_empty_table.setVisibility(View.VISIBLE);
		} else {
			tv_empty_table.setVisibility(View.GONE);
		}
	}

	@Override
	public void onFailure(RequestWrapper wrapper, HttpException error,
			String msg) {

		hideProcessDialog();

		// Shared by all tags, so a failed delete only toasts and leaves the row in place.
		ptr_list.onRefreshComplete();

		L.e("请求失败:" + msg);
		Utils.toast("请求失败");

	}

	@Override
	public void onDelete(int position, View v, SwipeLayout swipeLayout) {

		// Here position indexes mTables directly, unlike onItemClick, which subtracts one.
		TableBean bean = mTables.get(position);
		if (bean != null) {
			showProcessDialog("正在删除,请稍候...");

			RequestWrapper wrapper = new RequestWrapper(this);
			wrapper.setTag(TAG_DELETE);
			wrapper.setUserTag(bean);

			L.d("桌子ID:" + bean.getTableId());

			// The swipe row closes at once, but the table leaves the list only when the TAG_DELETE
			// reply arrives in onSuccess.
			swipeLayout.close(false);

			NetClient.getInstance().updatePlayerState(bean.getTableId(), wrapper);
		}

		// Counts the adapter before the delete reply arrives, so the hint reflects the list as it
		// stands now.
		if (mAdapter.getCount() == 0) {
			tv_empty_table.setVisibility(View.VISIBLE);
		} else {
			tv_empty_table.setVisibility(View.GONE);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List positions are one ahead of mTables indices, so position 1 opens mTables.get(0).
		TableBean table = mTables.get(position - 1);
		TableBean.TablePlayer player = table.getPlayerByUserName(Me.getInstance()
				.getUsername());
		// A tap is ignored only when the current user is listed with joining 6. A user who is not
		// on the table at all still goes on.
		if (player == null || player.getJoining() != 6) {
			boolean isJoin = false;

			String owner = table.getOwner();
			ArrayList<String> players = new ArrayList<String>();
			ArrayList<String> allPlayers = new ArrayList<String>();
			int selfJoin = -1;

			if (table.getPlayers() != null) {

				// players collects the joining 0 or 1 entries, and allPlayers collects everyone
				// except the current user. For example, with owner at 0, friend at 2 and the user
				// at 3, players is [owner], allPlayers is [owner, friend] and selfJoin is 3.
				for (TableBean.TablePlayer p : table.getPlayers()) {
					if (p.getJoining() == 0 || p.getJoining() == 1) {
						if (!isJoin) {
							isJoin = Objects.equals(p.getUsername(), Me
									.getInstance().getUsername());
						}
						players.add(p.getUsername());
					}

					if (Objects.equals(Me.getInstance().getUsername(),
							p.getUsername())) {
						selfJoin = p.getJoining();
					} else {
						allPlayers.add(p.getUsername());
					}
				}
			}

			// && binds tighter than ||, so this reads as (selfJoin 3 with at least one joining-0
			// player) or selfJoin 1. In the example above, the owner at 0 makes this the invited
			// branch.
			if (selfJoin == 3 && table.getPlayersNumByJoining(0) > 0
					|| selfJoin == 1) {
				// 我被邀请
				Intent intent = new Intent(getActivity(),
						WaitStartActivity.class);

				intent.setAction(WaitStartActivity.ACTION_WAS_INVITED);
				intent.putExtra(WaitStartActivity.KEY_TABLE_ID, table.getTableId());
				intent.putExtra(WaitStartActivity.KEY_PLAYER_MAX, table.getPlayerMax());
				intent.putExtra(WaitStartActivity.KEY_PLAYER_MIN, table.getPlayerMin());
				intent.putExtra(WaitStartActivity.KEY_GAME_PACKAGE, table.getPackageName());
				intent.putExtra(WaitStartActivity.KEY_INVITE_BY, owner);
				intent.putExtra(WaitStartActivity.KEY_PLAYERS, players);
				startActivity(intent);

			} else if (players.size() <= 0) {
				// 游戏桌中没有已加入的玩家: 重新创建
				Intent intent = new Intent(getActivity(),
						WaitStartActivity.class);
				intent.setAction(WaitStartActivity.ACTION_RE_CREATE_WITH_INVITE);
				intent.putExtra(WaitStartActivity.KEY_PLAYER_MAX, table.getPlayerMax());
				intent.putExtra(WaitStartActivity.KEY_PLAYER_MIN, table.getPlayerMin());
				intent.putExtra(WaitStartActivity.KEY_GAME_PACKAGE, table.getPackageName());
				intent.putStringArrayListExtra(WaitStartActivity.KEY_INVITE_USERS, allPlayers);
				startActivity(intent);
			} else {
				// 回到或加入游戏桌
				Intent intent = new Intent(getActivity(),
						WaitStartActivity.class);

				intent.putExtra(WaitStartActivity.KEY_TABLE_ID, table.getTableId());
				intent.putExtra(WaitStartActivity.KEY_PLAYER_MAX, table.getPlayerMax());
				intent.putExtra(WaitStartActivity.KEY_PLAYER_MIN, table.getPlayerMin());
				intent.putExtra(WaitStartActivity.KEY_GAME_PACKAGE, table.getPackageName());

				// isJoin is true when the current user is among the joining 0 or 1 entries.
				// Because selfJoin 1 was taken above, here that means joining 0.
				if (isJoin) {
					intent.setAction(WaitStartActivity.ACTION_COME_BACK);
					intent.putExtra(WaitStartActivity.KEY_PLAYERS, players);
				} else {
					intent.setAction(WaitStartActivity.ACTION_JOIN_TABLE);
					intent.putExtra(WaitStartActivity.KEY_INVITE_BY, owner);
					intent.putExtra(WaitStartActivity.KEY_PLAYERS, players);
				}

				startActivity(intent);
			}
		}
	}

	@Override
	public void onMessage(String event, String message) {
		// String.valueOf turns a null event into "null", so the switch never receives null and
		// falls to default.
		switch (String.valueOf(event)) {
		case SocketManager.EVENT_TABLE_JOIN_NOTICE: {
			MessageBean msg = new Gson().fromJson(message, MessageBean.class);

			if (msg != null) {
				if (msg.getType() == 2 // 用户加入
						|| msg.getType() == 1 // 用户离开
						|| msg.getType() == 4 // 用户重新换设备连接 ResetCid 4
						|| msg.getType() == 0 // 用户长时间未加入
				) {

					// The spinner is shown before the request so that onSuccess or onFailure has a
					// refresh to complete.
					ptr_list.setRefreshing(true);

					// 刷新游戏桌
					NetClient.getInstance().tableList(
							Me.getInstance().getUsername(),
							"1",
							new RequestWrapper(FriendTableFragment.this)
									.setTag(TAG_LIST));

				} else if (msg.getType() == 3) {
					// 开始游戏
					L.e("开始游戏:offlineKey=" + msg.getOfflinekey());
				}
			}

			break;
		}
		case SocketManager.EVENT_TABLE_MESSAGE: {
			break;
		}
		case SocketManager.EVENT_EXPRIE_JOIN: {
			L.d("玩家长时间未加入");
			break;
		}

		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

}
