// Stand-in for xUtils 2 HttpException, written from the app's callers: the error handed to
// RequestCallBack.onFailure, carrying the HTTP status when the server answered one.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	private int exceptionCode;

	public HttpException(int exceptionCode, String msg) {
		super(msg);
		this.exceptionCode = exceptionCode;
	}

	public HttpException(Throwable cause) {
		super(cause);
	}

	/** The HTTP status, or 0 when the request failed before an answer. */
	public int getExceptionCode() {
		return exceptionCode;
	}
}
