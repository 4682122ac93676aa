/*
 * Declares the server calls the app makes. Each takes an xUtils callback and returns the
 * HttpHandler of the started request. NetClient implements it.
 */
package com.torvator.offlinegambling.net;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

//接口,那些接口需要定义,可以统一一起定义在这里.方便管理

public interface API {

	HttpHandler<String> login(String name, String password, String longitude, String latitude, String ip, RequestCallBack<String> call);
	
	HttpHandler<File> download(String downloadFileUrl, String storagePath, RequestCallBack<File> callBack);

	HttpHandler<File> postData(String url, String filePath, RequestCallBack<File> callBack);

	<T> HttpHandler<T> inviteUser(String url, String tableId, String username, String invitedName, String gameType, RequestCallBack<T> call);

	<T> HttpHandler<T> requestIp(RequestCallBack<T> call);

	<T> HttpHandler<T> tableList(String userName, String type, RequestCallBack<T> call);
	
}
