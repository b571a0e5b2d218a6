package com.syridor.qeasy.http;

import android.app.Activity;

/**
 * Receives a request's body, or its error, on the UI thread of the activity it was made with.
 */
public abstract class HttpCallback<T> {
	protected final Activity activity;

	public HttpCallback(Activity activity) {
		this.activity = activity;
	}

	/**
	 * From HttpClient, result is null exactly when error is set.
	 */
	public abstract void onResponse(T result, Exception error);
}
