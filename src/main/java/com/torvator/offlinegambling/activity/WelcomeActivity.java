/*
 * Entry screen that, after a short pause, either goes straight to MyMainActivity or reveals the
 * login and register buttons. On creation it also reads an invite link from the launching intent's
 * data and stores the decoded userName and tableId on App. A background thread waits 500 ms, then
 * checks the chat SDK login state. When logged in, it loads local chat data and checks the
 * AutoLogin preference together with Me's login flag. Any other outcome shows ll_buttons on the UI
 * thread.
 */
package com.torvator.offlinegambling.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;

import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.hxClient.HXClientSDKhepler;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.SharedPreferencesHelper;
import com.torvator.offlinegambling.util.Utils;

import java.io.UnsupportedEncodingException;

/**
 * 欢迎 界面
 */
public class WelcomeActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout ll_buttons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		findViewById(R.id.tv_login).setOnClickListener(this);
		findViewById(R.id.tv_register).setOnClickListener(this);
		ll_buttons = (LinearLayout) find(R.id.ll_buttons);
		
		
//		用于参数传递的URI 的封装类  
		String uriStr = "data//fsdakflds.com/index.hh?data=123&password=456&url=www.baidu.com";  
		// Parses a fixed sample URI and logs its parts. None of it feeds the launch logic below.
		Uri u = Uri.parse(uriStr);  
		L.e(u.getQueryParameter("data"));
		L.e(u.getQueryParameter("password"));
		L.e(u.getQueryParameter("url"));
		L.e(u.getAuthority());
		L.e(u.getQuery());
		L.e(u.getFragment());
		L.e(u.getHost());
		L.e(u.getScheme());
//		Uri 的生成  
		new Uri.Builder()  
		                      .scheme("data")//①(可选)  
		                    .authority("")//②(可选)  
		                    .appendQueryParameter("data", "123456")  
		                    .appendQueryParameter("username", "demo_user")  
		                    .appendQueryParameter("password", "123456")  
		                    .appendQueryParameter("intent", "target")//③(可选),设定查询参数，如键值对  
		                    ;
		// When launched from a link, the "data" query value is Base64 of UTF-8 text. userName and
		// tableId are pulled from it and stored on App. A link without that value, or with one
		// that does not decode, is ignored.
		Uri uri = getIntent().getData();
		if (uri != null && uri.getQueryParameter("data") != null) {
			String value = uri.getQueryParameter("data");
			try {
				byte[] data = Base64.decode(value.getBytes("UTF-8"), Base64.DEFAULT);
				String decodeValue = new String(data, "UTF-8");
				// Both values come from the decoded text, not from the link's own query, so the
				// link carries them only inside "data".
				String userName = Utils.getDataValue(decodeValue, "userName",true);
				String tableId = Utils.getDataValue(decodeValue, "tableId",true);
				App.getInstance().setInviteUserName(userName);
				App.getInstance().setInviteTableId(tableId);
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			}
		}

		new Thread(){
			public void run() {
				super.run();
				try {
					// The 500 ms sleep delays the login check. An interrupt just cuts the wait
					// short and the check still runs.
					sleep(500);
				} catch (InterruptedException e) {
				}

				if (HXClientSDKhepler.getInstance().isLogined()) {
					// ** manually load all local groups and conversation
					App.getInstance().loadHxData();
					boolean isAutoLogin = SharedPreferencesHelper.getBoolean("AutoLogin", false);
					L.e("自动登录:" + isAutoLogin + "," + Me.getInstance().isLogin());

					// Both flags must hold. For example, AutoLogin true with Me not logged in
					// shows the buttons instead.
					if (isAutoLogin && Me.getInstance().isLogin()) {
						startActivity(new Intent(WelcomeActivity.this, MyMainActivity.class));
						// Finishing removes the welcome screen, so back from the main screen does
						// not return here.
						finish();
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The view is changed through runOnUiThread because this code runs
								// on the worker thread.
								ll_buttons.setVisibility(View.VISIBLE);
							}
						});
					}

				} else {
					L.e("环信登陆失败");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ll_buttons.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		}.start();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_login:
			// Neither button finishes this screen, so back from login or registration returns
			// here.
			startActivity(new Intent(this, LoginActivity.class));
			break;

		case R.id.tv_register:
			startActivity(new Intent(this, PhoneInputActivity.class));
			break;
		}
	}
}
