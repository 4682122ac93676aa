// Stand-in for the QQ SDK's QQAuth, written from the app's callers: the app only creates it.
package com.tencent.connect.auth;

import android.content.Context;

public class QQAuth {

	private QQAuth() {
	}

	public static QQAuth createInstance(String appId, Context context) {
		return new QQAuth();
	}
}
