// Stand-in for xUtils 2 RequestCallBack, written from the app's callers: the listener of one
// request; HttpUtils calls it on the Android main thread.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

	private int rate = 1000;
	private Object userTag;

	public RequestCallBack() {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);

	public void onStart() {
	}

	/** Progress of the answer's body; called at most once every getRate() ms, and once at its end. */
	public void onLoading(long total, long current, boolean isUploading) {
	}

	public void onCancelled() {
	}

	public final int getRate() {
		return rate < 200 ? 200 : rate;
	}

	public final void setRate(int rate) {
		this.rate = rate;
	}

	public Object getUserTag() {
		return userTag;
	}

	public void setUserTag(Object userTag) {
		this.userTag = userTag;
	}
}
