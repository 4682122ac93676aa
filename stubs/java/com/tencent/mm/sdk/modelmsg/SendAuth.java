// Stand-in for the WeChat SDK's SendAuth, written from the app's callers: the sign-in request and
// its answer.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {

	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}

	public static class Resp extends BaseResp {
		/** The one-time code the app exchanges for an access token. */
		public String code;
		public String state;
	}
}
