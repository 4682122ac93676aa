// Part of the stand-in for the Easemob chat SDK: the HTTP calls to the chat routes of the
// replacement server (stubs/server, stubserver.Chat). JSON in and out; a refusal comes back as an
// HTTP error status with {"error": text} and is thrown as an EaseMobException with that status.
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.EMError;
import com.easemob.exceptions.EaseMobException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

final class ChatServer {
	static final String BASE = "http://api.example:8088/chat/";

	private ChatServer() {
	}

	/** route plus query pairs, e.g. path("poll", "user", "a", "token", "t"). */
	static String path(String route, String... query) throws IOException {
		StringBuilder sb = new StringBuilder(route);
		for (int i = 0; i < query.length; i += 2) {
			sb.append(i == 0 ? '?' : '&').append(query[i]).append('=').append(URLEncoder.encode(query[i + 1], "UTF-8"));
		}
		return sb.toString();
	}

	/** GET when body is null, else POST of the JSON body. */
	static JsonObject call(String path, JsonObject body) throws IOException, EaseMobException {
		HttpURLConnection c = open(BASE + path);
		if (body != null) {
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			send(c, new ByteArrayInputStream(body.toString().getBytes("UTF-8")));
		}
		return answer(c);
	}

	/** POSTs the file's bytes. */
	static JsonObject upload(String path, File file) throws IOException, EaseMobException {
		HttpURLConnection c = open(BASE + path);
		c.setRequestProperty("Content-Type", "application/octet-stream");
		InputStream in = new FileInputStream(file);
		try {
			send(c, in);
		} finally {
			in.close();
		}
		return answer(c);
	}

	/** Writes what url answers to file, reporting progress when the length is known. */
	static void download(String url, Map<String, String> headers, File file, EMCallBack cb)
			throws IOException, EaseMobException {
		HttpURLConnection c = open(url);
		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				c.setRequestProperty(h.getKey(), h.getValue());
			}
		}
		if (c.getResponseCode() >= 400) {
			answer(c);
		}
		long total = c.getContentLengthLong();
		file.getParentFile().mkdirs();
		InputStream in = c.getInputStream();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[8192];
			long done = 0;
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
				done += n;
				if (total > 0 && cb != null) {
					cb.onProgress((int) (done * 100 / total), null);
				}
			}
		} finally {
			out.close();
			in.close();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(20000);
		return c;
	}

	private static void send(HttpURLConnection c, InputStream in) throws IOException {
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		try {
			copy(in, out);
		} finally {
			out.close();
		}
	}

	private static JsonObject answer(HttpURLConnection c) throws IOException, EaseMobException {
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		if (in != null) {
			try {
				copy(in, text);
			} finally {
				in.close();
			}
		}
		String s = text.toString("UTF-8");
		JsonObject json = s.trim().startsWith("{") ? JsonParser.parseString(s).getAsJsonObject() : new JsonObject();
		if (status >= 400) {
			throw new EaseMobException(status, json.has("error") ? json.get("error").getAsString() : "HTTP " + status);
		}
		return json;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
	}

	/** An I/O failure as the chat SDK reports it. */
	static EaseMobException unreachable(IOException e) {
		return new EaseMobException(EMError.CONNECTION_CLOSED, "chat server unreachable: " + e.getMessage());
	}
}
