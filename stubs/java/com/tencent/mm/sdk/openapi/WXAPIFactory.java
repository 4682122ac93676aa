// Stand-in for the WeChat SDK's WXAPIFactory, written from the app's callers. The IWXAPI it makes
// acts as an installed WeChat client signed in as the account in the settings file
// stubs/wechat-account.properties (read from the working directory): a sign-in request asks the
// stand-in for WeChat's server (https://api.weixin.qq.com, stubserver.WeChat) for a one-time code
// for that account; a share request shares nothing and succeeds. As WeChat does, the answer comes
// back by starting the calling app's .wxapi.WXEntryActivity, which hands its intent to handleIntent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

public class WXAPIFactory {

	public static final String ACCOUNT_FILE = "stubs/wechat-account.properties";
	private static final String CODE_URL = "https://api.weixin.qq.com/stub/code";
	/** The extras of an answer: its kind (AUTH or SHARE), errCode and, for a sign-in, code and state. */
	private static final String KIND = "wxapi_kind", ERR_CODE = "wxapi_errcode", CODE = "wxapi_code", STATE = "wxapi_state";
	private static final String AUTH = "auth", SHARE = "share";

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (req instanceof SendAuth.Req) {
					final SendAuth.Req auth = (SendAuth.Req) req;
					new Thread(() -> {
						Intent answer = answer(context, AUTH).putExtra(STATE, auth.state);
						try {
							answer.putExtra(CODE, code(auth.scope)).putExtra(ERR_CODE, BaseResp.ErrCode.ERR_OK);
						} catch (Exception e) {
							answer.putExtra(ERR_CODE, BaseResp.ErrCode.ERR_COMM);
						}
						deliver(context, answer);
					}).start();
					return true;
				}
				if (req instanceof SendMessageToWX.Req) {
					deliver(context, answer(context, SHARE).putExtra(ERR_CODE, BaseResp.ErrCode.ERR_OK));
					return true;
				}
				return false;
			}

			/** Hands an answer this client sent to handler.onResp; false for any other intent. */
			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				BaseResp resp;
				if (AUTH.equals(intent.getStringExtra(KIND))) {
					SendAuth.Resp auth = new SendAuth.Resp();
					auth.code = intent.getStringExtra(CODE);
					auth.state = intent.getStringExtra(STATE);
					resp = auth;
				} else if (SHARE.equals(intent.getStringExtra(KIND))) {
					resp = new SendMessageToWX.Resp();
				} else {
					return false;
				}
				resp.errCode = intent.getIntExtra(ERR_CODE, BaseResp.ErrCode.ERR_COMM);
				handler.onResp(resp);
				return true;
			}
		};
	}

	private static Intent answer(Context context, String kind) {
		return new Intent().setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(KIND, kind);
	}

	/** Starts the app's WXEntryActivity from the main thread, as WeChat's answer. */
	private static void deliver(final Context context, final Intent answer) {
		new Handler(Looper.getMainLooper()).post(() -> context.startActivity(answer));
	}

	/** Signs the account of the settings file in with WeChat's server stand-in and answers the code it issues. */
	private static String code(String scope) throws Exception {
		Properties account = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(ACCOUNT_FILE), "UTF-8")) {
			account.load(in);
		}
		StringBuilder form = new StringBuilder("scope=" + URLEncoder.encode(scope, "UTF-8"));
		for (String key : account.stringPropertyNames()) {
			form.append('&').append(key).append('=').append(URLEncoder.encode(account.getProperty(key), "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(CODE_URL).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				body.write(buf, 0, n);
			}
		}
		return new JSONObject(body.toString("UTF-8")).getString("code");
	}
}
