/*
 * Adapts an xUtils string request callback to the app's own listener. Each library event is
 * forwarded when a listener is set and ignored when it is null. The tag given at construction
 * comes back only with onSuccess, so one listener shared by several requests can tell whose
 * response arrived. Failures pass only the exception, without the library's message text.
 */
package com.torvator.offlinegambling.net;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

//回调
public class MyDefultHttpCallBack extends RequestCallBack<String> {

	public interface RquestCallBackListener<T> {
		void onFailure(Exception error);

		void onSuccess(ResponseInfo<String> reqsponseInfo, String tag);

		void onLoading(long total, long current, boolean isUploading);

		void onCancelled();

		void start();
	}
	
	private String tag;
	private RquestCallBackListener<?> requestCallBackListener;

	public MyDefultHttpCallBack(RquestCallBackListener<?> listener, String tag) {
		super();
		this.requestCallBackListener = listener;
		this.tag = tag;
	}

	@Override
	public void onFailure(HttpException error, String msg) {

		if (null != requestCallBackListener) {

			requestCallBackListener.onFailure(error);
		}
	}

	@Override
	public void onStart() {
		// The library's onStart maps to the listener's start method, which has a different name.
		super.onStart();
		if (null != requestCallBackListener) {
			requestCallBackListener.start();
		}

	}

	@Override
	public void onSuccess(ResponseInfo<String> reqsponseInfo) {
		if (null != requestCallBackListener) {
			requestCallBackListener.onSuccess(reqsponseInfo,tag);
		}
	}

	@Override
	public void onCancelled() {
		super.onCancelled();
		if (null != requestCallBackListener) {
			requestCallBackListener.onCancelled();
		}
	}

	@Override
	public void onLoading(long total, long current, boolean isUploading) {
		super.onLoading(total, current, isUploading);
		if (null != requestCallBackListener) {
			requestCallBackListener.onLoading(total, current, isUploading);
		}
	}
}
