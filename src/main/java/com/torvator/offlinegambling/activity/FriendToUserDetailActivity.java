/*
 * Shows one contact's profile in one of two modes chosen by the boolean "isStalled" intent extra.
 * When it is true, the server is asked for the user's details, which fill the text views and the
 * played-games grid; the main button then opens a chat carrying the fetched nick and photo URL.
 * When it is false, the nick comes from the local contact map and the main button sends an invite,
 * then locks itself behind a 60-second countdown. Both network calls share one loading dialog, and
 * cancelling that dialog aborts only the detail query. onCreate binds views before setting
 * listeners and loading data, because both later steps use the fields that initView fills.
 */
package com.torvator.offlinegambling.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.adapter.PlayGamesAdapter;
import com.torvator.offlinegambling.hxClient.HXClientInit;
import com.torvator.offlinegambling.hxClient.activity.ChatActivity;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.PlayGamesBean;
import com.torvator.offlinegambling.model.bean.UserDetailBean;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.util.DownLoadImageView;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.widget.HeaderView;
import com.torvator.offlinegambling.widget.LoadingDialog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FriendToUserDetailActivity extends BaseActivity implements
		View.OnClickListener, LoadingDialog.ILoadingDialog {

	private HeaderView headerview;
	private TextView username_tv, user_played_tx, user_name_tv, user_sex_tv, user_nick_tv,
			recent_load_tv, adress_tv, register_data_tv;
	private ImageView user_head_im;
	private GridView playgame_gv;
	private PlayGamesAdapter gamesAdapter;
	private LoadingDialog loadingDialog;
	public static final String FROM_FRIENDS = "from_friends";

	private String username;
	private boolean isFriends = false;
	private Button makesure_bt;
	private boolean isStalled = false;
	private String photoUrl;
	private String nick;
	/**
	 * Countdown length in seconds; mCurrentTick counts down from this value and is shown on the
	 * button.
	 */
	public static final int MAX_TIME = 60;
	private int mCurrentTick = MAX_TIME;
	private boolean mCountDownEnable = false;
	private Button makesure_inivit;
	private HttpHandler<String> queryHandler;

	/**
	 * Runs 60000 ms with 1000 ms ticks, and this one instance is reused on every invite.
	 */
	private CountDownTimer mCountDownTimer = new CountDownTimer(MAX_TIME * 1000,
			1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			mCountDownEnable = false;
			// The count is lowered before it is drawn, so starting from 60 the first label shows
			// 59.
			mCurrentTick--;
			makesure_bt.setText("重新邀请(" + mCurrentTick + ")");
			makesure_bt.setEnabled(false);
			makesure_bt.setPressed(true);
			makesure_bt.setClickable(false);
		}

		@Override
		public void onFinish() {
			makesure_bt.setText("重新邀请");
			mCountDownEnable = true;
			makesure_bt.setEnabled(true);
			makesure_bt.setPressed(false);
			makesure_bt.setClickable(true);
			// Resets the count so the next start again counts down from 60 instead of continuing
			// from where the last run ended.
			mCurrentTick = MAX_TIME;
		}
	};

	/**
	 * Backs gamesAdapter, so filling this list and then notifying the adapter is what updates the
	 * grid; only the detail query adds to it.
	 */
	private List<PlayGamesBean> listData = new ArrayList<PlayGamesBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_to_userdetail);
		initView();
		setListener();
		initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so its callbacks don't keep changing the button after the activity is
		// destroyed.
		mCountDownTimer.cancel();
	}

	private void initView() {
		username_tv = (TextView) find(R.id.username_tv);
		user_played_tx = (TextView) find(R.id.user_played_tx);
		user_head_im = (ImageView) find(R.id.user_head_im);
		user_name_tv = (TextView) find(R.id.user_name_tv);
		user_sex_tv = (TextView) find(R.id.user_sex_tv);
		user_nick_tv = (TextView) find(R.id.user_nick_tv);
		recent_load_tv = (TextView) find(R.id.recent_load_tv);
		adress_tv = (TextView) find(R.id.adress_tv);
		register_data_tv = (TextView) find(R.id.register_data_tv);
		playgame_gv = (GridView) find(R.id.playgame_gv);
		headerview = (HeaderView) find(R.id.headerview);
		makesure_bt = (Button) find(R.id.makesure_bt);
		makesure_inivit = (Button) find(R.id.makesure_inivit);
		// The activity is passed as the ILoadingDialog listener, which is how cancleTask is
		// reached.
		loadingDialog = new LoadingDialog(this, this);
	}

	private void setListener() {
		makesure_bt.setOnClickListener(this);
		headerview.setOnHeaderClickListener(this);
		makesure_inivit.setOnClickListener(this);
	}

	private void initData() {
		// Used only in the non-stalled branch below, to read the nick from the contact map.
		HXClientInit hxClientInit = new HXClientInit(App.getInstance());
		username = getIntent().getStringExtra("username");
		isStalled = getIntent().getBooleanExtra("isStalled", false);
		gamesAdapter = new PlayGamesAdapter(this, listData);
		playgame_gv.setAdapter(gamesAdapter);
		// The flag picks the mode: true shows the right header item and loads details from the
		// server; false fills the views from local data only.
		if (isStalled) {
			headerview.setRightVisible(true);
			querryUserInfo();
		} else {
			// Requires username to be a key in the contact map, because the lookup is
			// dereferenced with no null check. This local nick hides the field, so the field stays
			// null on this path.
			String nick = hxClientInit.getUserContactListMap().get(username)
					.getNick();
			user_nick_tv.setText(nick);
			user_name_tv.setText(username);
			// In this mode a click on this button sends an invite (see makesureButtonClick).
			makesure_bt.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.makesure_bt:
			makesureButtonClick();
			break;
		case R.id.makesure_inivit:
			inviteJoinGame();
			break;
		case R.id.tv_header_left:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * 邀请加入牌桌
	 */
	private void inviteJoinGame() {
		Toast.makeText(this, "邀请加入牌桌", Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(this, GameSelectorActivity.class);
		intent.setAction(FROM_FRIENDS);
		intent.putExtra("username", username);
		startActivity(intent);
	}

	private void makesureButtonClick() {
		// Tests the same flag as initData, so the button does what that mode set it up for.
		if (!isStalled) {
			Invite();
		} else {
			// 聊天的逻辑
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("userId", username);
			// nick and photoUrl are set only in the detail query's success handler, so they stay
			// null if that query failed or hasn't returned yet.
			intent.putExtra("nick", nick);
			intent.putExtra("photoUrl", photoUrl);
			intent.putExtra("chatType", 1);
			startActivity(intent);
		}
	}

	private void querryUserInfo() {
		loadingDialog.show();
		// The handler is kept so cancleTask can abort this request; the server receives the
		// signed-in user's name and the viewed username.
		queryHandler = NetClient.getInstance().querryUserDetail(Me.getInstance().getUsername(),
				username, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						loadingDialog.cancel();
						// TypeToken keeps the generic type, so Gson builds a UserDetailBean inside
						// the Response instead of a plain map.
						Type jasonType = new TypeToken<Response<UserDetailBean>>() {
						}.getType();
						Response<UserDetailBean> response = new Gson().fromJson(
								responseInfo.result, jasonType);
						if (response.isSuccess()) {
							// A successful reply with no record shows a toast and returns before
							// any view or button is changed.
							if (response.getRecord() == null) {
								Toast.makeText(FriendToUserDetailActivity.this,
										R.string.no_user_detail,
										Toast.LENGTH_SHORT).show();
								return;
							}
							UserDetailBean userDetailBean = response.getRecord();
							photoUrl = userDetailBean.getPhotoUrl();
							DownLoadImageView.showImageView(
									FriendToUserDetailActivity.this,
									user_head_im,
									userDetailBean.getPhotoUrl());
							nick = userDetailBean.getNick();
							user_nick_tv.setText(userDetailBean.getNick());
							// Only the value 1 selects the female labels; any other value,
							// including 0, selects the male ones.
							if (userDetailBean.getSex() == 1) {
								user_sex_tv.setText("女");
								user_played_tx.setText("她常玩的游戏：");
							} else {
								user_sex_tv.setText("男");
								user_played_tx.setText("他常玩的游戏：");
							}
							username_tv.setText(userDetailBean.getUsername());
							user_name_tv.setText(userDetailBean.getUsername());
							register_data_tv.setText(userDetailBean
									.getRegisterTime());
							adress_tv.setText(userDetailBean.getAttribution());
							// Login time is shown as a date only, for example "2015-03-08", with
							// no time of day.
							recent_load_tv.setText(Utils.getFormatedDateTime(
									"yyyy-MM-dd",
									userDetailBean.getLoginTime()));
							isFriends = userDetailBean.isFriend();
							makesure_bt.setText(getResources().getString(
									R.string.chat_whit_friend));
							// Entries are appended, not replaced; the query runs once from
							// initData, so the list starts empty.
							listData.addAll(userDetailBean.getGameRecord());
							gamesAdapter.notifyDataSetChanged();
							makesure_bt.setVisibility(View.VISIBLE);
							makesure_inivit.setVisibility(View.VISIBLE);
						} else {
							Toast.makeText(FriendToUserDetailActivity.this,
									R.string.failed_search_user_detail,
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(FriendToUserDetailActivity.this,
								R.string.net_failed, Toast.LENGTH_SHORT).show();
						loadingDialog.cancel();
					}

				});
	}

	/**
	 * 邀请
	 */
	private void Invite() {
		loadingDialog.show();
		// The countdown starts before the request is sent, so the button stays locked for the full
		// minute whether the invite succeeds or fails.
		mCountDownTimer.start();
		String friendUsername = username;
		String myUsername = Me.getInstance().getUsername();
		if (TextUtils.isEmpty(friendUsername) || TextUtils.isEmpty(username)) {
			Utils.toast("好友或者用户不能为空");
			return;
		}
		NetClient.getInstance().inviteByPhone(friendUsername, myUsername,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						loadingDialog.dismiss();
						// Parsed as a raw Response because only the success flag is read; a null
						// parse result, as from an empty body, is reported as a failure.
						Response response = new Gson().fromJson(responseInfo.result, Response.class);
						Toast.makeText(FriendToUserDetailActivity.this,
								response != null && response.isSuccess() ? "邀请成功" : "邀请失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						L.e("邀请失败:" + msg);
						loadingDialog.dismiss();
						Toast.makeText(FriendToUserDetailActivity.this,
								"邀请失败", Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	public void cancleTask() {
		if (queryHandler != null) {
			queryHandler.cancel();
		}
	}

}
