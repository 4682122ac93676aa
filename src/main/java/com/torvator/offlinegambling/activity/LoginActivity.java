/*
 * Runs the login screen through three paths that all end by storing the user in Me and opening
 * MyMainActivity. A password login first signs in to the EMChatManager chat server with an
 * MD5-hashed password, and only on success calls the local server; onSuccess then parses the reply
 * into a User. WeChat and QQ logins run in the opposite order: they obtain an openid, fetch the
 * profile, register it with the local server, then sign in to the chat server with the THIRD_LOGIN
 * tag, which skips the local-server step. Fields such as password, QQopenId, myOpenId and
 * acces_token carry values between these asynchronous callbacks, so each must be set before the
 * callback that reads it.
 */
package com.torvator.offlinegambling.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.dao.WechatDataDao;
import com.torvator.offlinegambling.entity.WechatDataEntity;
import com.torvator.offlinegambling.hxClient.HXClientInit;
import com.torvator.offlinegambling.hxClient.utils.CommonUtils;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.QQgetUserAuthorizeInfo;
import com.torvator.offlinegambling.model.bean.QQgetUserInfoBean;
import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.model.bean.WechatGetUserInfo;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.RequestWrapper;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.Objects;
import com.torvator.offlinegambling.util.SharedPreferencesHelper;
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.widget.AsyncRoundedImageView;
import com.torvator.offlinegambling.widget.HeaderView;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.List;

/**
 * 登陆界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, RequestWrapper.RequestListener {

	private EditText et_name;
	private EditText et_password;
	private Button btn_login;
	private TextView tv_forget_pwd;
	private CheckBox cb_auto_login;
	private HeaderView hv_header;
	private AsyncRoundedImageView wechat_login_iv;
	private AsyncRoundedImageView qq_login_iv;
	/**
	 * Filled with trimmed input by clickLogin; onSuccess later reads password to store its MD5
	 * hash in Me, so it must be set before the local-server reply arrives.
	 */
	private String userName;
	private String password;
	/** 本地网络请求**/
	private static final int LOGINTAG_LOCAL = 1011;
	private static final int LOGINTAG_LOCAL_THIRD = 1013;
	
	/**
	 * Created on the first WeChat tap and reused after that.
	 */
	private IWXAPI myWxApi;
	
	/**
	 * Set by finishAuth and read by getUserInfoFromWechat to build the userinfo URL.
	 */
	private String myOpenId;
	private String acces_token;
	/**
	 * Static handle to the live screen, set in onCreate and reset to null in onDestroy, so any
	 * holder must check for null.
	 */
	public static LoginActivity instance;
	
	
	/**
	 * Static and recreated in each onCreate; qqLogin, BaseUiListener and updateUserInfo all use
	 * this one instance.
	 */
	public static Tencent myTencent;
	public QQAuth mQQAuth;
	private UserInfo mInfo;
	/**
	 * Stays empty until BaseUiListener.onComplete sets it; QQloginLocalServer sends it as the
	 * account id.
	 */
	private String QQopenId="";
	// 本地登录之第三方账号登陆TAG
	private static final String THIRD_LOGIN = "third_login";
	private static final String SCOPE = "all";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_second);
		instance=this;
		// 创建QQAuth对象
		mQQAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		myTencent = Tencent.createInstance("YOUR_QQ_APP_ID",this.getApplicationContext());
		initViews();
		setListener(); // 设置监听器
	}

	private void initViews() {
		hv_header = (HeaderView) findViewById(R.id.hv_header);
		et_name = (EditText) findViewById(R.id.tv_name);
		et_password = (EditText) findViewById(R.id.et_password);
		btn_login = (Button) findViewById(R.id.btn_login);
		cb_auto_login = (CheckBox) findViewById(R.id.cb_auto_login);
		tv_forget_pwd = (TextView) findViewById(R.id.tv_forget_pwd);
		wechat_login_iv = (AsyncRoundedImageView) findViewById(R.id.wechat_login_iv);
		qq_login_iv = (AsyncRoundedImageView) findViewById(R.id.qq_login_iv);
	}

	private void setListener() {
		btn_login.setOnClickListener(this);
		hv_header.setOnHeaderClickListener(this);
		tv_forget_pwd.setOnClickListener(this);
		wechat_login_iv.setOnClickListener(this);
		qq_login_iv.setOnClickListener(this);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_header_left: // 返回
			onBackPressed();
			break;
		case R.id.btn_login: // 登陆
			// Only the password login checks connectivity; the WeChat and QQ buttons do not.
			if(!CommonUtils.isNetWorkConnected(this)){
				Utils.toast("请检查是否连接网络");
				break;
			}
			clickLogin();
			break;
		case R.id.wechat_login_iv: // 微信登陆
			wechatLogin();
			break;
		case R.id.qq_login_iv: // QQ登陆
			qqLogin();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance=null;
	}
	/**
	 * Sends a WeChat auth request with the userinfo scope, or shows a toast if the app is missing;
	 * nothing in this method handles the reply, and the flow resumes when finishAuth receives the
	 * openid.
	 */
	private void wechatLogin(){
		if(myWxApi== null){
			myWxApi= WXAPIFactory.createWXAPI(this.getApplication(), "YOUR_WECHAT_APP_ID", true);
		}
		if(!myWxApi.isWXAppInstalled()){
			Toast.makeText(this, "未检测到微信客户端，请先安装微信", Toast.LENGTH_SHORT).show();
		}else{
			myWxApi.registerApp("YOUR_WECHAT_APP_ID");
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "wechat_sdk_demo_test";
			myWxApi.sendReq(req);
		}
	 	
	}
	private void qqLogin(){
		// A still-valid session is logged out first, so every tap runs a new login and
		// BaseUiListener receives fresh tokens.
		if(myTencent.isSessionValid()){
			myTencent.logout(this);
		}
		myTencent.login(this,"all",new BaseUiListener());
		
		
	}
	/**
	 * Parses the QQ auth result JSON, then puts the openid and token on myTencent before calling
	 * updateUserInfo, because updateUserInfo does nothing unless the session is valid.
	 */
	private class BaseUiListener implements IUiListener {

        @Override
    	public void onComplete(Object o) {
			Toast.makeText(LoginActivity.this,"授权成功",Toast.LENGTH_SHORT).show();
			Type type = new TypeToken<QQgetUserAuthorizeInfo>(){}.getType();
			QQgetUserAuthorizeInfo response=new Gson().fromJson(o.toString(), type);
			QQopenId=response.getOpenid();
			myTencent.setOpenId(response.getOpenid());
			myTencent.setAccessToken(response.getAccess_token(),response.getExpires_in());
			updateUserInfo();
        }

        @Override
        public void onError(UiError uiError) {
        	Toast.makeText(LoginActivity.this,"授权失败", Toast.LENGTH_SHORT).show();
        	Log.i("onError:", "code:" + uiError.errorCode +", msg:"+ uiError.errorMessage+ ", detail:" + uiError.errorDetail);

        }

        @Override
        public void onCancel() {
            Toast.makeText(LoginActivity.this,"取消授权",Toast.LENGTH_SHORT).show();
        }
    }
	/**
	 * 环信聊天服务器登陆
	 * @param userName 用户名
	 * @param password  密码
	 * @param tag 登陆类型
	 */
		
	private void LoginHXService(final String userName,final String password,final String tag) {
		// The dialog is hidden by this method's error path or by onSuccess/onFailure of the local
		// request; the third-party branch instead finishes the activity.
		showProcessDialog("正在登录聊天服务器,请稍候...");
		// Chat-server callbacks move to the UI thread with runOnUiThread before they touch views
		// or start activities.
		EMChatManager.getInstance().login(userName, Utils.passwordMd5(password), new EMCallBack() {
			@Override
			public void onSuccess() {
					runOnUiThread(new Runnable() {
						public void run() {
							HXClientInit hxClientInit = new HXClientInit(App.getInstance());
							hxClientInit.setUserName(userName);
							hxClientInit.setPassword(Utils.passwordMd5(password));
							// The third-party path has already logged in to the local server, so
							// it goes straight to the main screen; a normal login still has to
							// reach the local server.
							if(THIRD_LOGIN.equals(tag)){//第三方登录
								L.i("wecaht---login-hx--jump");
								 // Saving messages and group chats runs on a background thread
								 // while exit() and the activity switch continue at once.
								 new Thread() {
									public void run() {
										App.getInstance().saveMsgAndGroupChat();
									};
								}.start();
								App.getInstance().exit();
								
								Intent intent = new Intent(LoginActivity.this, MyMainActivity.class);  
								startActivity(intent);
								finish();
							}else if(LoginActivity.LOGINTAG.equals(tag)){//普通登录
								// Receives the already hashed password, which is what the local
								// server is sent.
								LoginLocalSevice(userName, Utils.passwordMd5(password));
							}
							
						}
					});
			}
			@Override
			public void onProgress(int progress, String status) {}

			@Override
			public void onError(final int code, final String message) {
				runOnUiThread(new Runnable(){
						@Override
						public void run() {
                            Utils.toast(message);
						}
					});
				
				Log.d("main", "登陆聊天服务器失败！" + message);
				
				runOnUiThread(new Runnable() {
					public void run() {
						Utils.toast("登陆聊天服务器失败");
						hideProcessDialog();
					}
				});
			}
		});
	}
	
	/**
	 * Tag for the normal password login, compared with tag in LoginHXService's success branch.
	 */
	private static final String LOGINTAG = "login";

	@Override
	public void onSuccess(RequestWrapper request, ResponseInfo<String> info) {
		hideProcessDialog();
		// Only replies tagged LOGINTAG_LOCAL are handled; for any other tag only the dialog is
		// hidden.
		if (request.getTag() == LOGINTAG_LOCAL) {
			L.e("请求结果:" + info.result);
			Type type = new TypeToken<Response<User>>() {}.getType();
			Response<User> response = new Gson().fromJson(info.result, type);
			// A null parse result shows the raw reply text in the failure toast.
			if (response != null) {
				if (response.isSuccess()) {
					// If any post-login step throws, the chat session is logged out and a failure
					// toast shown, so the chat login is not left standing without local user data.
					try{
						App.getInstance().loadHxData();
						new Thread() {
							public void run() {
								App.getInstance().saveMsgAndGroupChat();
							};
						}.start();
						
						//保存自动登录
						SharedPreferencesHelper.putBoolean("AutoLogin", cb_auto_login.isChecked());//成功
						Me.getInstance().update(response.getRecord()); // 更新数据
						Me.getInstance().setPassword(Utils.passwordMd5(password));//设置密码
						Me.getInstance().save(); // 缓存数据
						// exit() runs before MyMainActivity is started, so the new screen is not
						// itself closed by it.
						App.getInstance().exit();
						
						Intent intent = new Intent(LoginActivity.this, MyMainActivity.class);
						startActivity(intent);
					}catch (Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							public void run() {
								HXClientInit hxClientInit = new HXClientInit(App.getInstance());
								hxClientInit.logout(null);
								Toast.makeText(getApplicationContext(), R.string.login_failure_failed, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}else {
					Utils.toast(response.getResultCode());
				}
			} else {
				Utils.toast("失败!" + info.result);
			}

		}
	}

	@Override
	public void onFailure(RequestWrapper request, HttpException exception, String error) {
		// Covers network failures of requests made with this RequestWrapper as listener, that is,
		// the local login.
		Utils.toast("请求失败!" + error);
		hideProcessDialog();

	}

	/**
	 * 本地服务器登陆
	 * @param usrename 用户名
	 * @param password 密码
	 */
	private void LoginLocalSevice(String usrename,String password){
		showProcessDialog("正在登陆服务器,请稍候...");
		// The IP address comes from Me, which clickLogin fills when empty; the two "0" arguments
		// are sent unchanged.
		NetClient.getInstance().login(usrename, password, "0", "0", Me.getInstance().getIpAddress(),
				new RequestWrapper(this).setTag(LOGINTAG_LOCAL));

	}

	/**
	 * A null openid only skips the success toast. The stored WechatData rows are scanned with
	 * Objects.equals for a matching openid; if none matches, acces_token keeps its earlier value
	 * before the profile request is made.
	 */
	public void finishAuth(String openid) {
		myOpenId = openid;
		if (openid != null) {
			Toast.makeText(this, "认证成功", Toast.LENGTH_SHORT).show();
		}
		WechatDataDao wechatDataDao = new WechatDataDao(this);
		List<WechatDataEntity> wechatDataEntities = wechatDataDao.getWechatData();
		Iterator<WechatDataEntity> iterator = wechatDataEntities.iterator();
		while (iterator.hasNext()) {
			WechatDataEntity wechatDataEntity = iterator.next();
			if (Objects.equals(wechatDataEntity.getOpenid(), openid)) {
				acces_token = wechatDataEntity.getAccess_token();
				break;
			}
		}
		getUserInfoFromWechat();
	}
	/**
	 * 获取微信用户个人信息
	 */
	private void getUserInfoFromWechat(){
		// For example, token T and openid O give .../sns/userinfo?access_token=T&openid=O.
		String URL = "https://api.weixin.qq.com/sns/userinfo?" + "access_token=" + acces_token + "&openid=" + myOpenId;
		NetClient.getInstance().getWechatToken(URL, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException e, String arg1) {}
			@Override
			public void onSuccess(ResponseInfo<String> info) {
				Type type = new TypeToken<WechatGetUserInfo>(){}.getType();
				if (info != null) {
					WechatGetUserInfo response=new Gson().fromJson(info.result, type);
					// The local registration runs only when the reply carries an openid.
					if(response.getOpenid()!=null){
						thirdPartLoginLocalSevice(response);
					}
				}
			}
		});
	}
	/**
	 * 微信用户信息提交到本地服务器
	 * @param wechatInfo 微信用户信息
	 */
	private void thirdPartLoginLocalSevice(WechatGetUserInfo wechatInfo){
		// Login type "2" marks WeChat; QQloginLocalServer sends "1".
		String loginType="2";
		NetClient.getInstance().thirdPartLoginLoaclService(wechatInfo.getOpenid(),loginType, wechatInfo.getNickname(),
				String.valueOf(wechatInfo.getSex()), wechatInfo.getHeadimgurl(), "123.456789", "123.456789",
				Utils.getIPAddress(true), new RequestCallBack<String>(){
					@Override
					public void onFailure(HttpException arg0, String arg1) {}
					@Override
					public void onSuccess(ResponseInfo<String> info) {
						Type type = new TypeToken<Response<User>>() {}.getType();
						if (info != null) {
							Response<User> response = new Gson().fromJson(info.result,type);
							if(response.isSuccess()){
								User loginInfoWechatThirdPart = response.getRecord();

								SharedPreferencesHelper.putBoolean("AutoLogin", cb_auto_login.isChecked());//成功
								Me.getInstance().update(response.getRecord()); // 更新数据
								// Both third-party paths store the MD5 of the same fixed string
								// and pass the raw string to LoginHXService, which hashes it the
								// same way, so Me and the chat server hold matching values.
								Me.getInstance().setPassword(Utils.passwordMd5("88888888"));//设置密码
								Me.getInstance().save(); // 缓存数据
								Me.getInstance().setTelphone("");//设置电话为空
								LoginHXService(loginInfoWechatThirdPart.getUsername(),"88888888",THIRD_LOGIN);
								

							}else{
								Toast.makeText(LoginActivity.this, response.getResultCode(), Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
	}
	
	/**
	 * 点击登陆服务器
	 */
	private void clickLogin(){
				// Trimming means input made only of spaces counts as empty in the check below.
				userName = et_name.getText().toString().trim();
				password = et_password.getText().toString().trim();
				
				if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
					Utils.toast("用户名或密码为空");
					return;
				}
				//设置本地服务器特殊参数
				if(TextUtils.isEmpty(Me.getInstance().getIpAddress())){
					Me.getInstance().setIpAddress(Utils.getIPAddress(true));
				}
				
				// The chat server is logged in first; the local server is reached only from
				// LoginHXService's success branch.
				LoginHXService(userName, password, LOGINTAG);
				
	}
	
	/**
	 * Does nothing without a valid QQ session. Otherwise it requests the QQ profile with the
	 * current token, parses it into QQgetUserInfoBean and passes it to QQloginLocalServer; errors
	 * are only logged and a cancel is ignored.
	 */
	private void updateUserInfo() {
		if (myTencent != null && myTencent.isSessionValid()) {
			L.i("QQ_getuserInfo==start");
			IUiListener listener = new IUiListener() {
				@Override
				public void onComplete(final Object response) {
					Type type = new TypeToken<QQgetUserInfoBean>() {}.getType();
					QQgetUserInfoBean getQQUserInfo = new Gson().fromJson(response.toString(), type);
					L.i("QQ_getuserInfo=="+getQQUserInfo.toString());
					QQloginLocalServer(getQQUserInfo);
				}
				@Override
				public void onError(UiError uiError) {
					L.i("QQ_getuserInfo==UiError==" + uiError.errorCode + "==" + uiError.toString());
				}

				@Override
				public void onCancel() {}
			};
			mInfo = new UserInfo(this, myTencent.getQQToken());
			mInfo.getUserInfo(listener);
		}
	}
	/**
	 * QQ用户信息上传本地服务器
	 */
	private void QQloginLocalServer(QQgetUserInfoBean qqUserInfo) {
		String loginType="1";
		String gender="0";
		String info_gender=qqUserInfo.getGender();
		// Gender "男" maps to "0"; any other value, null included, maps to "1".
		if("男".equals(info_gender)){
			gender="0";
		}else{
			gender="1";
		}
		// QQopenId is used as the account id here, so BaseUiListener must have set it before this
		// request.
		NetClient.getInstance().thirdPartLoginLoaclService(QQopenId,loginType,qqUserInfo.getNickname(),gender,
				qqUserInfo.getFigureurl_qq_1(),"123.456789","123.456789",Utils.getIPAddress(true),
				new RequestCallBack<String>(){
			@Override
			public void onFailure(HttpException arg0, String arg1) {}

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				Type type = new TypeToken<Response<User>>() {}.getType();
				if (info != null) {
					Response<User> response = new Gson().fromJson(info.result,type);
					// On success the user is cached in Me and the chat login follows; otherwise
					// the server's result code is shown as a toast.
					if(response.isSuccess()){
						User loginInfoQQThirdPart = response.getRecord();
						L.i("QQ_login_info"+loginInfoQQThirdPart.toString());
						//保存自动登录
						SharedPreferencesHelper.putBoolean("AutoLogin", cb_auto_login.isChecked());//成功
						Me.getInstance().update(response.getRecord()); // 更新数据
						Me.getInstance().setPassword(Utils.passwordMd5("88888888"));//设置密码
						Me.getInstance().save(); // 缓存数据
						LoginHXService(loginInfoQQThirdPart.getUsername(),"88888888",THIRD_LOGIN);
					}else{
						Toast.makeText(LoginActivity.this, response.getResultCode(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
	
}
