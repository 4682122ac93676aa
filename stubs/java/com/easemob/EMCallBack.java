// Stand-in for the Easemob chat SDK's EMCallBack, written from the app's callers: the answer to an
// asynchronous call (login, logout, send, download). Called on a background thread.
package com.easemob;

public interface EMCallBack {

	void onSuccess();

	void onError(int code, String message);

	/** progress: 0-100. */
	void onProgress(int progress, String status);
}
