// Stand-in for the WeChat SDK's SendMessageToWX, written from the app's callers: the share request
// and its answer.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendMessageToWX {

	public static class Req extends BaseReq {
		/** Share into a chat with one friend. */
		public static final int WXSceneSession = 0;

		public WXMediaMessage message;
		public int scene;
	}

	public static class Resp extends BaseResp {
	}
}
