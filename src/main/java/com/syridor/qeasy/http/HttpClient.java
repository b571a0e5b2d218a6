/*
 * Runs a GET request on a new background thread and reports on the UI thread: request starts the
 * thread, get builds the query string, opens the connection and reads the body, and the outcome, a
 * body or an exception, is posted through the callback's activity.
 */
package com.syridor.qeasy.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends a GET request off the main thread, the params in its query string, and hands the body to
 * the callback on the UI thread.
 */
public class HttpClient {

	/**
	 * Each call starts its own thread, and exactly one of result and error reaches the callback
	 * non-null.
	 */
	public static void request(final HttpCallback<String> callback, final String url,
			final Map<String, String> params) {
		new Thread() {
			@Override
			public void run() {
				String body = null;
				Exception error = null;
				try {
					body = get(url, params);
				} catch (Exception e) {
					error = e;
				}
				// Copied into final locals because the anonymous Runnable can only capture final
				// variables.
				final String result = body;
				final Exception failure = error;
				callback.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onResponse(result, failure);
					}
				});
			}
		}.start();
	}

	private static String get(String url, Map<String, String> params) throws Exception {
		StringBuilder query = new StringBuilder();
		// Keys and values are URL-encoded as UTF-8, so {packageName=a b} gives ?packageName=a+b;
		// an empty map adds nothing, and params must not be null.
		for (Map.Entry<String, String> param : params.entrySet()) {
			query.append(query.length() == 0 ? "?" : "&")
					.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url + query).openConnection();
		conn.setConnectTimeout(10 * 1000);
		conn.setReadTimeout(10 * 1000);
		try {
			// Any status other than 200 fails the request; a 404 becomes an exception reading HTTP
			// 404.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			is.close();
			return os.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
