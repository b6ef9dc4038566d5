// Stands in for xUtils 2's HttpUtils (not served by any registry here): own code written from the callers.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import org.apache.http.Header;
import org.apache.http.message.BufferedHeader;
import org.apache.http.util.CharArrayBuffer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs HTTP requests on background threads (HttpURLConnection) and reports each outcome on the main
 * looper: onSuccess for a status below 300, otherwise onFailure with the status, or with 0 when no
 * answer came.
 */
public class HttpUtils {
	private static final int TIMEOUT_MILLIS = 15000;
	private static final String CHARSET = "UTF-8";

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "HttpUtils");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Sends the request; GET puts the body parameters into the query string, POST sends them
	 * form-urlencoded, or as multipart/form-data when one of them is a File.
	 */
	public void send(final HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		// Unlike xUtils, whose send returns an HttpHandler that can cancel the request, this
		// returns nothing, so a request sent here cannot be stopped.
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				// Each request is made once; xUtils retries a failed request, three times by
				// default.
				try {
					conn = open(method, url, params);
					int status = conn.getResponseCode();
					if (status >= 300) {
						deliverFailure(callBack, new HttpException(status, statusMessage(conn, status)));
						return;
					}
					Header[] headers = readHeaders(conn);
					String body = readText(conn);
					deliverSuccess(callBack, new ResponseInfo<String>(body, headers));
				} catch (IOException e) {
					deliverFailure(callBack, new HttpException(0, String.valueOf(e), e));
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}

	/**
	 * GETs url and saves the body to target; a failed download leaves no file behind.
	 */
	public void download(final String url, final String target, final RequestCallBack<File> callBack) {
		// Unlike xUtils, this returns no HttpHandler and has no overloads to resume or rename;
		// target is always written from its start.
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				File file = new File(target);
				HttpURLConnection conn = null;
				try {
					conn = open(HttpMethod.GET, url, null);
					int status = conn.getResponseCode();
					if (status >= 300) {
						deliverFailure(callBack, new HttpException(status, statusMessage(conn, status)));
						return;
					}
					Header[] headers = readHeaders(conn);
					File parent = file.getParentFile();
					if (parent != null && !parent.exists()) {
						parent.mkdirs();
					}
					InputStream in = conn.getInputStream();
					try {
						OutputStream out = new FileOutputStream(file);
						try {
							copy(in, out);
						} finally {
							out.close();
						}
					} finally {
						in.close();
					}
					deliverSuccess(callBack, new ResponseInfo<File>(file, headers));
				} catch (IOException e) {
					file.delete();
					deliverFailure(callBack, new HttpException(0, String.valueOf(e), e));
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}

	private HttpURLConnection open(HttpMethod method, String url, RequestParams params) throws IOException {
		List<Map.Entry<String, String>> query = new ArrayList<Map.Entry<String, String>>();
		List<Map.Entry<String, Object>> body = new ArrayList<Map.Entry<String, Object>>();
		boolean multipart = false;
		if (params != null) {
			for (Map.Entry<String, Object> param : params.getBodyParams()) {
				// A parameter without a value is not sent.
				if (param.getValue() == null) {
					continue;
				}
				if (method == HttpMethod.GET) {
					query.add(new AbstractMap.SimpleImmutableEntry<String, String>(param.getKey(),
							String.valueOf(param.getValue())));
				} else {
					body.add(param);
					multipart |= param.getValue() instanceof File;
				}
			}
		}

		String fullUrl = url;
		String queryString = encodeForm(query);
		if (queryString.length() > 0) {
			fullUrl += (url.indexOf('?') < 0 ? "?" : "&") + queryString;
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
		conn.setConnectTimeout(TIMEOUT_MILLIS);
		conn.setReadTimeout(TIMEOUT_MILLIS);
		conn.setUseCaches(false);
		conn.setRequestMethod(method.name());
		if (params != null) {
			for (Map.Entry<String, String> header : params.getHeaders()) {
				if (header.getValue() != null) {
					conn.addRequestProperty(header.getKey(), header.getValue());
				}
			}
		}

		if (method == HttpMethod.POST) {
			byte[] bytes;
			if (multipart) {
				String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				bytes = encodeMultipart(body, boundary);
			} else {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
				List<Map.Entry<String, String>> form = new ArrayList<Map.Entry<String, String>>();
				for (Map.Entry<String, Object> param : body) {
					form.add(new AbstractMap.SimpleImmutableEntry<String, String>(param.getKey(),
							(String) param.getValue()));
				}
				bytes = encodeForm(form).getBytes(CHARSET);
			}
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
		}
		return conn;
	}

	private static String encodeForm(List<Map.Entry<String, String>> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> param : params) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(param.getKey(), CHARSET)).append('=')
					.append(URLEncoder.encode(param.getValue(), CHARSET));
		}
		return sb.toString();
	}

	private static byte[] encodeMultipart(List<Map.Entry<String, Object>> params, String boundary) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, Object> param : params) {
			StringBuilder head = new StringBuilder();
			head.append("--").append(boundary).append("\r\n");
			head.append("Content-Disposition: form-data; name=\"").append(param.getKey()).append('"');
			if (param.getValue() instanceof File) {
				File file = (File) param.getValue();
				String type = URLConnection.guessContentTypeFromName(file.getName());
				head.append("; filename=\"").append(file.getName()).append("\"\r\n");
				head.append("Content-Type: ").append(type != null ? type : "application/octet-stream").append("\r\n\r\n");
				out.write(head.toString().getBytes(CHARSET));
				InputStream in = new FileInputStream(file);
				try {
					copy(in, out);
				} finally {
					in.close();
				}
			} else {
				head.append("\r\n");
				head.append("Content-Type: text/plain; charset=").append(CHARSET).append("\r\n\r\n");
				out.write(head.toString().getBytes(CHARSET));
				out.write(((String) param.getValue()).getBytes(CHARSET));
			}
			out.write("\r\n".getBytes(CHARSET));
		}
		out.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
		return out.toByteArray();
	}

	/** The response headers in the order they came; index 0 of the connection is the status line. */
	private static Header[] readHeaders(HttpURLConnection conn) {
		List<Header> headers = new ArrayList<Header>();
		for (int i = 0;; i++) {
			String value = conn.getHeaderField(i);
			if (value == null) {
				break;
			}
			String name = conn.getHeaderFieldKey(i);
			if (name == null) {
				continue;
			}
			CharArrayBuffer buffer = new CharArrayBuffer(name.length() + 2 + value.length());
			buffer.append(name);
			buffer.append(": ");
			buffer.append(value);
			headers.add(new BufferedHeader(buffer));
		}
		return headers.toArray(new Header[headers.size()]);
	}

	private static String readText(HttpURLConnection conn) throws IOException {
		String charset = CHARSET;
		String contentType = conn.getContentType();
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.regionMatches(true, 0, "charset=", 0, 8)) {
					charset = part.substring(8).replace("\"", "");
				}
			}
		}
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return new String(out.toByteArray(), charset);
		} finally {
			in.close();
		}
	}

	private static String statusMessage(HttpURLConnection conn, int status) throws IOException {
		String message = conn.getResponseMessage();
		return message != null ? status + " " + message : String.valueOf(status);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	private <T> void deliverSuccess(final RequestCallBack<T> callBack, final ResponseInfo<T> info) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onSuccess(info);
			}
		});
	}

	private void deliverFailure(final RequestCallBack<?> callBack, final HttpException error) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(error, error.getMessage());
			}
		});
	}
}
