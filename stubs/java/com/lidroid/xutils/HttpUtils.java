// Stand-in for xUtils 2's HttpUtils: sends a request as multipart/form-data with
// HttpURLConnection on a worker thread and reports the answer to the callback on the main looper.
// When the system property api.host is set (e.g. http://127.0.0.1:18089), every URL goes to that
// scheme, host and port instead, keeping its path and query.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.conn.ConnectTimeoutException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.UUID;

public class HttpUtils {

	private final int timeout;
	private String responseTextCharset = "UTF-8";

	public HttpUtils() {
		this(15000);
	}

	/** @param timeoutMs connect and read timeout */
	public HttpUtils(int timeoutMs) {
		timeout = timeoutMs;
	}

	public void configResponseTextCharset(String charset) {
		responseTextCharset = charset;
	}

	/** The URL with its scheme, host and port replaced by the api.host setting, when set. */
	public static String rewriteUrl(String url) {
		String apiHost = System.getProperty("api.host");
		if (apiHost == null || url == null) {
			return url;
		}
		try {
			return apiHost + new URL(url).getFile();
		} catch (MalformedURLException e) {
			return url;
		}
	}

	@SuppressWarnings("unchecked")
	public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<T> callBack) {
		callBack.onStart();
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String body = request(method, url, params);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(new ResponseInfo<T>((T) body));
						}
					});
				} catch (final HttpException e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e, e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	private String request(HttpRequest.HttpMethod method, String url, RequestParams params) throws HttpException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(rewriteUrl(url)).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod(method.name());
			conn.setDoOutput(true);
			String boundary = "----xutils" + UUID.randomUUID().toString().replace("-", "");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			try {
				conn.connect();
			} catch (SocketTimeoutException e) {
				throw new HttpException(0, String.valueOf(e), new ConnectTimeoutException(e.getMessage()));
			}
			OutputStream out = conn.getOutputStream();
			params.writeMultipart(out, boundary);
			out.close();
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new HttpException(code, code + " " + conn.getResponseMessage(), null);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			in.close();
			return new String(body.toByteArray(), responseTextCharset);
		} catch (IOException e) {
			throw new HttpException(0, String.valueOf(e), e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
