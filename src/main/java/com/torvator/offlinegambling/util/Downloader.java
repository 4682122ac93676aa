package com.torvator.offlinegambling.util;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

/**
 * 文件下载
 */
public class Downloader {
	private HttpUtils http = new HttpUtils();

	/**
	 * 把 url 下载到 target; autoResume 为 true 时, 已有的部分文件从断点(Range)继续下载
	 */
	public HttpHandler<File> download(String url, String target, boolean autoResume, RequestCallBack<File> callBack) {
		return http.download(url, target, autoResume, callBack);
	}
}
