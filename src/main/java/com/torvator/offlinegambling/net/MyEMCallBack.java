/*
 * Easemob callback that does nothing on success or progress and only writes a log line when an
 * error occurs.
 */
package com.torvator.offlinegambling.net;

import com.easemob.EMCallBack;
import com.torvator.offlinegambling.util.L;

/**
 * 只记录日志的环信回调, 用于不关心结果的发送
 */
public class MyEMCallBack implements EMCallBack {
    @Override
    public void onSuccess() {
    }

    @Override
    public void onError(int code, String message) {
        // The code and message are logged together, for example "10,...", and nothing is reported
        // back to the caller.
        L.e("环信回调出错:" + code + "," + message);
    }

    @Override
    public void onProgress(int progress, String status) {
    }
}
