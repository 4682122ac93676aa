/*
 * Shares an invitation link from Utils.createInviteUrl, titled with the current user's nickname,
 * through the WeChat SDK or the Tencent QQ SDK. Both methods take SDK objects the caller has
 * already created and return at once. The outcome arrives later through the SDKs' own callbacks.
 */
package com.torvator.offlinegambling.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.model.Me;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

public class ThirdShareUtils {

	public static void shareToWechatFriends(IWXAPI myWxApi, Activity activity) {
		// Without the WeChat app installed the request could not be delivered, so the user sees a
		// toast and nothing is sent.
		if (!myWxApi.isWXAppInstalled()) {
			Toast.makeText(activity, "请先下载安装微信客户端", Toast.LENGTH_SHORT).show();
		} else {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = Utils.createInviteUrl();
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = Me.getInstance().getNick() + "邀请你加入线下牌桌";
			msg.description = "不要走，决战到天亮。";

			// The launcher icon is decoded and attached as the preview thumbnail of the shared
			// link.
			Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
			msg.setThumbImage(thumb);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds labels this request, and the SDK returns the label
			// with its response.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			// SendMessageToWX.Req.WXSceneSession是分享到好友会话
			// SendMessageToWX.Req.WXSceneTimeline是分享到朋友圈
			// SendMessageToWX.Req.WXSceneFavorite是收藏
			req.scene = SendMessageToWX.Req.WXSceneSession;
			myWxApi.sendReq(req);
		}
	}

	public static void shareToQQFriends(Tencent myTencent, Activity activity, IUiListener iUiListener) {
		Bundle params = new Bundle();
		// The bundle keys are the share parameters that Tencent.shareToQQ reads.
		params.putInt("req_type", 1);
		params.putString("title", Me.getInstance().getNick() + "邀请你加入线下牌桌");
		params.putString("summary", "测试");
		params.putString("targetUrl", Utils.createInviteUrl());

		params.putString("imageUrl", "http://imgcache.qq.com/qzone/space_item/pre/0/66768.gif");
		params.putString("appName", "线下牌桌");
		// The share result is delivered to iUiListener.
		myTencent.shareToQQ(activity, params, iUiListener);
	}

}
