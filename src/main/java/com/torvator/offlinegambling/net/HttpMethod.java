/*
 * Abstracts POST, GET and file download to a target path, each reporting through an xUtils
 * callback and returning the handler of the request.
 */
package com.torvator.offlinegambling.net;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

public interface HttpMethod {

	<T> HttpHandler<T> post(String url, RequestParams params, RequestCallBack<T> callback);

	<T> HttpHandler<T> get(String url, RequestParams params, RequestCallBack<T> callBack);

	HttpHandler<File> downLoadFile(String url, String target, RequestCallBack<File> callback);
}
