// Stand-in for the WeChat SDK's BaseResp, written from the app's callers: the answer WeChat hands to
// IWXAPIEventHandler.onResp.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		/** The request did not reach WeChat's server. */
		int ERR_COMM = -1;
		int ERR_USER_CANCEL = -2;
	}

	public int errCode;
}
