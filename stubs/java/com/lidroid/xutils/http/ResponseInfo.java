// Stand-in for xUtils 2 ResponseInfo, written from the app's callers: the app reads only `result`
// (the body as a String, or the downloaded File).
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
