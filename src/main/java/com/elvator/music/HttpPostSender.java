/*
 * Holds the form fields and result callback for one POST and hands them to an HttpPostTask that
 * sends them off the UI thread. Callers fill the fields through addHeader and then call send; the
 * task reads the fields, the callback and the timeout straight from this object.
 */
package com.elvator.music;

import android.os.Build;

import com.elvator.music.entity.LiveUrlData;
import com.elvator.music.post.QueryResponseIAsyncPostTask;
import com.elvator.support.Log;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class HttpPostSender {

	protected int timeout;

	/**
	 * Logs each value on its own line, so a header name that has several values appears once per
	 * value.
	 */
	static void logRequestHeaders(final HttpRequest request) {
		Map<String, List<String>> headers = request.headers();
		for (String key : headers.keySet()) {
			List<String> values = headers.get(key);
			for (String value : values) {
				Log.d("[网络]HEAD  " + key + ":" + value);
			}
		}
	}

	static void logParams(Map<String, String> params) {
		for (String key : params.keySet()) {
			String value = params.get(key);
			Log.d("[网络]HEAD  " + key + ":" + value);
		}
	}

	/**
	 * The callback is stored before the task starts because the task reads owner.callback on its
	 * worker thread and again in onPostExecute. On API 14 and above the task runs on a cached
	 * thread pool instead of AsyncTask's default serial executor; older versions use plain
	 * execute.
	 */
	public final void send(String url,
			QueryResponseIAsyncPostTask<LiveUrlData> callback) {
		this.callback = callback;
		HttpPostTask t = new HttpPostTask(this, HttpRequest.post(url));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			t.executeOnExecutor(Executors.newCachedThreadPool(), url);
		} else {
			t.execute(url);
		}
	}

	public final void addHeader(String key, String value) {
		headers.put(key, value);
	}

	/**
	 * These pairs become the POST form body, not HTTP headers. logParams logs them as they are
	 * sent.
	 */
	final Map<String, String> headers;
	QueryResponseIAsyncPostTask<LiveUrlData> callback;

	public HttpPostSender() {
		super();
		headers = new HashMap<String, String>();

		// Milliseconds, applied by HttpPostTask to both the connect and the read timeout.
		timeout = 10000;
	}
}
