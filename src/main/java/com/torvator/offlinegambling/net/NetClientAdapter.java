/*
 * Sends HTTP requests through a single shared xUtils HttpUtils client, so every POST, GET and
 * download here uses the same retry, timeout and cache settings. Each call starts asynchronously
 * and returns the HttpHandler that tracks it.
 */
package com.torvator.offlinegambling.net;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

/**
 * 网络请求适配器
 *
 */
public class NetClientAdapter implements HttpMethod {
    private HttpUtils http;

    public NetClientAdapter() {
        // The client is set up once: it retries a request up to 3 times, times out after 60 000
        // ms, and has a cache expiry of 0, which stops GET responses from being served out of the
        // HTTP cache.
        http = new HttpUtils();
        http.configRequestRetryCount(3);
        http.configTimeout(60 * 1000);
        http.configCurrentHttpCacheExpiry(0);
    }

    @Override
    public <T> HttpHandler<T> post(String url, RequestParams params, RequestCallBack<T> callBack) {
        return http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
    }

    @Override
    public <T> HttpHandler<T> get(String url, RequestParams params, RequestCallBack<T> callBack) {
        return http.send(HttpRequest.HttpMethod.GET, url, params, callBack);
    }

    /**
     * This GET variant sends no RequestParams; the URL must already carry any query.
     */
    public <T> HttpHandler<T> get(String url, RequestCallBack<T> callBack) {
        return http.send(HttpRequest.HttpMethod.GET, url, callBack);
    }

    @Override
    public HttpHandler<File> downLoadFile(String downloadFilePath, String storagePath, RequestCallBack<File> callBack) {
        // The two true flags turn on xUtils' autoResume and autoRename, so a partial file at
        // storagePath is continued and the file is renamed after the response's file name.
        return http.download(downloadFilePath, storagePath, true, true, callBack);
    }

}
