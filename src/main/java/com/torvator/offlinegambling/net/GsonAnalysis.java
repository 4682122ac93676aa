/*
 * Deserializes a string HTTP response into a Response<T> with Gson, using the Type given at
 * construction. With a null Type it returns null without parsing, and the caller must match T to
 * that Type.
 */
package com.torvator.offlinegambling.net;

import com.google.gson.Gson;
import com.lidroid.xutils.http.ResponseInfo;

import java.lang.reflect.Type;

//解析类
public class GsonAnalysis {

	private ResponseInfo<String> reqsponseInfo;
	private Type type = null;

	public GsonAnalysis(ResponseInfo<String> reqsponseInfo, Type type) {
		this.reqsponseInfo = reqsponseInfo;
		this.type = type;
	}

	public <T> Response<T> dataAnalysis() {

		Gson gson = new Gson();
		Response<T> rp = null;
		if (type != null) {
			rp = gson.fromJson(reqsponseInfo.result.toString(), type);
		}
		return rp;
	}

}
