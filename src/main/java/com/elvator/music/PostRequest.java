/*
 * Sends a form-encoded POST in the background and reports the result to an AsyncPostDialog
 * callback. Parameters are collected with addParam; post then stores the callback and hands a new
 * HttpRequest to PostRequestTask. That task reads params, timeoutMillis and callback back from
 * this object. The static helpers log response headers and form parameters.
 */
package com.elvator.music;

import android.os.Build;

import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * 网络请求处理(POST)
 *
 */
public final class PostRequest {

	/**
	 * POST参数
	 */
	final Map<String, String> params = new HashMap();
	/**
	 * 超时等待时间（毫秒）
	 */
	protected int timeoutMillis = 10000;
	/**
	 * 异步回调
	 */
	AsyncPostDialog.IAsyncPostTask callback;

	/**
	 * 添加POST参数
	 * 
	 * @param name
	 *            参数名
	 * @param value
	 *            参数值
	 */
	public final void addParam(String name, String value) {
		// A second value under the same name replaces the first.
		this.params.put(name, value);
	}

	/**
	 * 发起POST请求
	 * 
	 * @param requestUrl
	 *            请求URL
	 * @param callback
	 *            回调对象
	 */
	public final void post(String requestUrl, AsyncPostDialog.IAsyncPostTask callback) {
		// Stored before the task starts because the task reads it from this object. Posting again
		// on the same object replaces the callback for both requests.
		this.callback = callback;

		HttpRequest request = HttpRequest.post(requestUrl);
		PostRequestTask task = new PostRequestTask(this, request);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// From Ice Cream Sandwich on, each post gets a new cached thread pool, so requests do
			// not wait in the default serial queue. Older versions use plain execute.
			task.executeOnExecutor(Executors.newCachedThreadPool(), requestUrl);
		} else {
			task.execute(requestUrl);
		}
	}

	/**
	 * 获取HTTP response header.
	 * 
	 * @param request
	 */
	static void logHeaders(HttpRequest request) {
		Map<String, List<String>> headers = request.headers();
		// A header can carry several values; each value gets its own log line.
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			String key = entry.getKey();
			Iterator iterator = entry.getValue().iterator();

			while (iterator.hasNext()) {
				String value = (String) iterator.next();
				Log.d("[网络]HEAD  " + key + ":" + value);
			}
		}
	}

	/**
	 * 输出POST参数
	 * 
	 * @param params
	 */
	static void logFormParams(Map<String, String> params) {
		Set<Map.Entry<String, String>> entrySet = params.entrySet();
		for (Map.Entry<String, String> entry : entrySet) {
			Log.d("[网络]HEAD  " + entry.getKey() + ":" + entry.getValue());
		}
	}
}
