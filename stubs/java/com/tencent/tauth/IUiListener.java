// Stand-in for the QQ SDK's IUiListener, written from the app's callers: the answer to a QQ
// sign-in, profile or share request.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
