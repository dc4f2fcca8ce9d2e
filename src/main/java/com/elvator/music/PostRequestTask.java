/*
 * Runs one PostRequest on a background thread and turns the outcome into an integer code. The code
 * is the HTTP status when it is not OK, 1002 for a null body, 1001 for any exception, and
 * otherwise whatever the callback's handleResponse returns for the body. onPostExecute then calls
 * onSuccess only for 200 and onFail for anything else.
 */
package com.elvator.music;

import android.os.AsyncTask;

import com.elvator.support.Log;
import com.github.kevinsawicki.http.HttpRequest;

/**
 * POST异步请求
 *
 *
 */
public final class PostRequestTask extends AsyncTask {
	/**
	 * POST请求发起者
	 */
	final PostRequest sender;
	/**
	 * POST请求
	 */
	private final HttpRequest request;

	/**
	 * 构造函数
	 * 
	 * @param sender
	 *            POST请求发起者
	 * @param request
	 *            POST请求
	 */
	public PostRequestTask(PostRequest sender, HttpRequest request) {
		this.sender = sender;
		this.request = request;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return sendRequest();
	}

	/**
	 * POST请求
	 * 
	 * @return
	 */
	private Integer sendRequest() {

		try {
			// Timeouts and form body must be set before ok() sends the request.
			request.connectTimeout(sender.timeoutMillis);
			request.readTimeout(sender.timeoutMillis);
			request.form(sender.params);

			Log.d("[网络]请求URL  " + request.getConnection().getURL().toString());
			PostRequest.logFormParams(sender.params);

			if (!request.ok()) {
				return request.code();
			}

			PostRequest.logHeaders(request);

			// 读取响应体
			String message = request.body();

			// 响应体为空
			if (null == message) {
				return 1002;
			}

			// A null callback raises an exception here, which the catch turns into 1001.
			return sender.callback.handleResponse(message);

		} catch (Exception e) {
			e.printStackTrace();

			return 1001;
		}
	}

	@Override
	protected final void onPostExecute(Object result) {
		Integer code = (Integer) result;
		if (null != sender.callback) {
			// Only exactly 200 counts as success, so handleResponse must return 200 for onSuccess
			// to run.
			if (code.intValue() == 200) {
				sender.callback.onSuccess();
			} else {
				sender.callback.onFail();
			}
		}
	}

}
