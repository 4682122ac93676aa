// Stand-in for xUtils 2 HttpHandler, written from the app's callers: one request sent by HttpUtils
// with HttpURLConnection on a background thread; its callbacks run on the Android main thread and
// cancel() stops it (onCancelled, then nothing else).
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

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
import java.util.zip.GZIPInputStream;

/**
 * Unlike xUtils, whose handler also reports the progress of an upload through onLoading with its
 * last argument true, this stub reports only the progress of reading the answer, and always with
 * false.
 */
public class HttpHandler<T> implements Runnable {

	/** The message of a failed resumed download whose file already holds the whole content (HTTP 416). */
	public static final String DOWNLOADED_COMPLETELY = "maybe the file has downloaded completely";

	private final HttpRequest.HttpMethod method;
	private final String url;
	private final RequestParams params;
	private final File target;
	private final boolean autoResume;
	private final boolean autoRename;
	private final int timeout;
	private final int retryCount;
	private final RequestCallBack<T> callBack;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile HttpURLConnection connection;
	private volatile boolean cancelled;
	private boolean finished;
	private long lastLoading;

	/** target null: the body is answered as a String; else it is written to target and the File answered. */
	public HttpHandler(HttpRequest.HttpMethod method, String url, RequestParams params, File target, boolean autoResume,
			boolean autoRename, int timeout, int retryCount, RequestCallBack<T> callBack) {
		this.method = method;
		this.url = url;
		this.params = params;
		this.target = target;
		this.autoResume = autoResume;
		this.autoRename = autoRename;
		this.timeout = timeout;
		this.retryCount = retryCount;
		this.callBack = callBack;
	}

	public void cancel() {
		synchronized (this) {
			if (cancelled || finished) {
				return;
			}
			cancelled = true;
		}
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
		post(() -> callBack.onCancelled());
	}

	@Override
	public void run() {
		post(() -> {
			if (!cancelled) {
				callBack.onStart();
			}
		});
		for (int attempt = 0; !cancelled; attempt++) {
			try {
				final T result = request();
				finish(() -> callBack.onSuccess(new ResponseInfo<T>(result)));
				return;
			} catch (HttpException e) {
				fail(e, e.getMessage());
				return;
			} catch (IOException e) {
				if (attempt >= retryCount) {
					fail(new HttpException(e), e.getMessage());
					return;
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private T request() throws IOException, HttpException {
		StringBuilder u = new StringBuilder(url);
		if (params != null) {
			for (String[] field : params.queryParams) {
				appendField(u, u.indexOf("?") < 0 ? "?" : "&", field);
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(u.toString()).openConnection();
		connection = conn;
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod(method.name());
			conn.setRequestProperty("Accept-Encoding", "gzip");
			if (params != null) {
				for (String[] header : params.headers) {
					conn.addRequestProperty(header[0], header[1]);
				}
			}
			long existing = 0;
			if (target != null && autoResume && target.isFile() && target.length() > 0) {
				existing = target.length();
				conn.setRequestProperty("Range", "bytes=" + existing + "-");
			}
			if (method == HttpRequest.HttpMethod.POST && params != null) {
				writeBody(conn);
			}
			int status = conn.getResponseCode();
			if (status == 416 && target != null) {
				throw new HttpException(status, DOWNLOADED_COMPLETELY);
			}
			if (status >= 300) {
				throw new HttpException(status, conn.getResponseMessage());
			}
			InputStream in = conn.getInputStream();
			long length = conn.getContentLengthLong();
			if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
				in = new GZIPInputStream(in);
				length = -1;
			}
			try {
				if (target == null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					copy(in, out, 0, length);
					return (T) new String(out.toByteArray(), "UTF-8");
				}
				// 206: the server sent the rest of the file; any other answer is the whole file
				long start = status == 206 ? existing : 0;
				File dir = target.getAbsoluteFile().getParentFile();
				dir.mkdirs();
				OutputStream out = new FileOutputStream(target, start > 0);
				try {
					copy(in, out, start, length < 0 ? -1 : start + length);
				} finally {
					out.close();
				}
				String name = autoRename ? fileName(conn.getHeaderField("Content-Disposition")) : null;
				File renamed = name == null ? null : new File(dir, name);
				return (T) (renamed != null && target.renameTo(renamed) ? renamed : target);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private void writeBody(HttpURLConnection conn) throws IOException {
		conn.setDoOutput(true);
		if (params.fileParams.isEmpty()) {
			StringBuilder body = new StringBuilder();
			for (String[] field : params.bodyParams) {
				appendField(body, body.length() == 0 ? "" : "&", field);
			}
			byte[] bytes = body.toString().getBytes("UTF-8");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			return;
		}
		String boundary = "----RequestParams" + System.nanoTime();
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		for (String[] field : params.bodyParams) {
			if (field[1] != null) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0]
						+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + field[1] + "\r\n").getBytes("UTF-8"));
			}
		}
		for (RequestParams.FilePart part : params.fileParams) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.name + "\"; filename=\""
					+ part.file.getName() + "\"\r\nContent-Type: " + part.mimeType + "\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(part.file);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1; ) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
	}

	/** Appends name=value url-encoded in UTF-8; a null value is left out. */
	private static void appendField(StringBuilder sb, String separator, String[] field) throws IOException {
		if (field[1] != null) {
			sb.append(separator).append(URLEncoder.encode(field[0], "UTF-8")).append('=')
					.append(URLEncoder.encode(field[1], "UTF-8"));
		}
	}

	private static String fileName(String disposition) {
		int i = disposition == null ? -1 : disposition.indexOf("filename=");
		if (i < 0) {
			return null;
		}
		String name = new File(disposition.substring(i + 9).replace("\"", "").trim()).getName();
		return name.isEmpty() ? null : name;
	}

	/** total is -1 when unknown: progress is then reported only at the end. */
	private void copy(InputStream in, OutputStream out, long current, long total) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1; ) {
			if (cancelled) {
				throw new IOException("cancelled");
			}
			out.write(buf, 0, n);
			current += n;
			if (total > 0) {
				loading(total, current, false);
			}
		}
		loading(total > 0 ? total : current, current, true);
	}

	private void loading(final long total, final long current, boolean force) {
		long now = System.currentTimeMillis();
		if (callBack == null || !force && now - lastLoading < callBack.getRate()) {
			return;
		}
		lastLoading = now;
		post(() -> {
			if (!cancelled) {
				callBack.onLoading(total, current, false);
			}
		});
	}

	private void fail(final HttpException error, final String msg) {
		finish(() -> callBack.onFailure(error, msg));
	}

	/** Runs the last callback on the main thread unless the request was cancelled before. */
	private void finish(final Runnable last) {
		post(() -> {
			synchronized (HttpHandler.this) {
				if (cancelled || finished) {
					return;
				}
				finished = true;
			}
			last.run();
		});
	}

	private void post(Runnable r) {
		if (callBack != null) {
			mainHandler.post(r);
		}
	}
}
