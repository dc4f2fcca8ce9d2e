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

	static void logRequestHeaders(final HttpRequest r) {
		Map<String, List<String>> headers1 = r.headers();
		for (String key : headers1.keySet()) {
			List<String> values1 = headers1.get(key);
			for (String v1 : values1) {
				Log.d("[网络]HEAD  " + key + ":" + v1);
			}
		}
	}

	static void logParams(Map<String, String> headers1) {
		for (String key : headers1.keySet()) {
			String v1 = headers1.get(key);
			Log.d("[网络]HEAD  " + key + ":" + v1);
		}
	}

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

	final Map<String, String> headers;
	QueryResponseIAsyncPostTask<LiveUrlData> callback;

	public HttpPostSender() {
		super();
		headers = new HashMap<String, String>();

		timeout = 10000;
	}
}
