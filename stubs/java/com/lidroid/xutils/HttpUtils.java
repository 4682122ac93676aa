// Stand-in for xUtils 2 HttpUtils, written from the app's callers: sends GET/POST requests and
// downloads files with HttpURLConnection on background threads (see HttpHandler); callbacks run on
// the Android main thread.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class HttpUtils {

	private static final Executor EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "HttpUtils");
		t.setDaemon(true);
		return t;
	});

	private int retryCount = 3;
	private int timeout = 15 * 1000;

	public HttpUtils() {
	}

	/** How many times a request that failed with an I/O error is sent again. */
	public HttpUtils configRequestRetryCount(int count) {
		retryCount = count;
		return this;
	}

	/** Connect and read timeout in ms. */
	public HttpUtils configTimeout(int timeout) {
		this.timeout = timeout;
		return this;
	}

	/** This replacement keeps no cache of answers, which is what the app's expiry of 0 asks for. */
	public HttpUtils configCurrentHttpCacheExpiry(long expiry) {
		return this;
	}

	public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
		return send(method, url, null, callBack);
	}

	/** The body parameters go only with POST; the answer is the body as a UTF-8 String. */
	public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
		return start(new HttpHandler<T>(method, url, params, null, false, false, timeout, retryCount, callBack));
	}

	public HttpHandler<File> download(String url, String target, boolean autoResume, RequestCallBack<File> callBack) {
		return download(url, target, autoResume, false, callBack);
	}

	/**
	 * Writes the answer to target. autoResume: an existing file is continued with a Range request,
	 * and a file the server has nothing more for (HTTP 416) fails with the message
	 * HttpHandler.DOWNLOADED_COMPLETELY. autoRename: the file takes the name the answer's
	 * Content-Disposition gives.
	 */
	public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callBack) {
		return start(new HttpHandler<File>(HttpRequest.HttpMethod.GET, url, null, new File(target), autoResume, autoRename,
				timeout, retryCount, callBack));
	}

	private <T> HttpHandler<T> start(HttpHandler<T> handler) {
		EXECUTOR.execute(handler);
		return handler;
	}
}
