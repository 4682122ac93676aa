// Stand-in for xUtils 2 RequestParams, written from the app's callers: headers, query-string
// parameters and body parameters (text fields and files) for HttpUtils.send.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

	final List<String[]> headers = new ArrayList<String[]>();
	final List<String[]> queryParams = new ArrayList<String[]>();
	final List<String[]> bodyParams = new ArrayList<String[]>();
	final List<FilePart> fileParams = new ArrayList<FilePart>();

	public void addHeader(String name, String value) {
		headers.add(new String[]{name, value});
	}

	public void addQueryStringParameter(String name, String value) {
		queryParams.add(new String[]{name, value});
	}

	/** A null value leaves the field out of the request. */
	public void addBodyParameter(String name, String value) {
		bodyParams.add(new String[]{name, value});
	}

	public void addBodyParameter(String key, File file) {
		addBodyParameter(key, file, "application/octet-stream");
	}

	public void addBodyParameter(String key, File file, String mimeType) {
		fileParams.add(new FilePart(key, file, mimeType));
	}

	static class FilePart {
		final String name;
		final File file;
		final String mimeType;

		FilePart(String name, File file, String mimeType) {
			this.name = name;
			this.file = file;
			this.mimeType = mimeType;
		}
	}
}
