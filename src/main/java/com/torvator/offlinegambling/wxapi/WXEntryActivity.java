/*
 * Receives the results that WeChat sends back to the app. onCreate hands the launching intent to
 * the SDK, which answers through onReq or onResp. A successful authorization exchanges its code
 * for a token through NetClient, stores the reply with WechatDataDao and passes the openid to an
 * open LoginActivity. Share results set the invite flag or show a toast. Every path ends with
 * finish, and for authorization this happens only after the network call returns.
 */
package com.torvator.offlinegambling.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.activity.GameInviteContactsActivity;
import com.torvator.offlinegambling.activity.LoginActivity;
import com.torvator.offlinegambling.dao.WechatDataDao;
import com.torvator.offlinegambling.entity.WechatDataEntity;
import com.torvator.offlinegambling.net.NetClient;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信回调界面: 微信登陆和微信分享的结果由微信启动本界面送回
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Passed both to the SDK in onCreate and to the token request; the secret is only part of the
	 * token request.
	 */
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IWXAPI myWxApi = WXAPIFactory.createWXAPI(this, APP_ID, true);
		// When the intent is not one the SDK can handle, no callback is called, so the screen
		// closes at once.
		if (!myWxApi.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		// Requests from WeChat are not handled here; the screen just closes.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only authorization replies are SendAuth.Resp; every other reply is handled as a share
		// result.
		boolean isAuth = resp instanceof SendAuth.Resp;
		if (resp.errCode == BaseResp.ErrCode.ERR_OK && isAuth) {
			// The screen stays open here; finishAuth closes it when the token request ends.
			getAccessToken(((SendAuth.Resp) resp).code);
			return;
		}
		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
			// 牌桌邀请界面的分享算作已邀请微信好友, 添加好友界面的分享不算
			if (!App.getInstance().isAddFriendshare) {
				GameInviteContactsActivity.isHasInvitedWechat = true;
			}
			Toast.makeText(this, "微信分享成功", Toast.LENGTH_SHORT).show();
		} else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
			// Cancel and failure texts depend on whether the reply was an authorization or a
			// share.
			Toast.makeText(this, isAuth ? "取消授权" : "微信分享取消", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, isAuth ? "授权失败" : "微信分享失败", Toast.LENGTH_SHORT).show();
		}
		// Reached by every reply except a successful authorization.
		finish();
	}

	/**
	 * 用微信给的 code 换取 access_token, 存入 wechat 表, 再由登陆界面获取微信用户信息并登陆
	 * @param code 微信授权码
	 */
	private void getAccessToken(String code) {
		String URL = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + APP_ID + "&secret=" + APP_SECRET
				+ "&code=" + code + "&grant_type=authorization_code";
		// The reply is the JSON of the token exchange, parsed into WechatDataEntity below.
		NetClient.getInstance().getWechatToken(URL, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException e, String error) {
				// A network failure is reported the same way as a reply without an openid.
				finishAuth(null);
			}

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				// A reply without an openid field, such as an error for a used code, leaves
				// getOpenid null, and finishAuth reports failure.
				finishAuth(new Gson().fromJson(info.result, WechatDataEntity.class));
			}
		});
	}

	private void finishAuth(WechatDataEntity wechatData) {
		if (wechatData == null || wechatData.getOpenid() == null) {
			Toast.makeText(this, "授权失败", Toast.LENGTH_SHORT).show();
		} else {
			// The data is stored even when no LoginActivity is open to hear of it.
			new WechatDataDao(this).saveWechatUserData(wechatData);
			if (LoginActivity.instance != null) {
				LoginActivity.instance.finishAuth(wechatData.getOpenid());
			}
		}
		// Closes the screen after both success and failure.
		finish();
	}
}
