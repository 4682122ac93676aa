// Stand-in for xUtils 2 HttpRequest, written from the app's callers: only its HttpMethod enum is used.
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		GET, POST
	}
}
