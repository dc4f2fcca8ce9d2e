/*
 * Runs one POST for an HttpPostSender in the background and turns the outcome into an integer
 * status. On the worker thread it posts the owner's fields as a form and passes the body to the
 * callback's handleResponse, first trying to swap the first item for the URL that LiveUrlFetcher
 * resolves from it. onPostExecute then calls onSuccess when the status is 200 and onFail for any
 * other value.
 */
package com.elvator.music;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.elvator.music.entity.LiveUrlData;
import com.elvator.music.post.QueryResponse;
import com.elvator.music.source.LiveUrlFetcher;
import com.elvator.support.Log;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.List;

public final class HttpPostTask extends AsyncTask {

	private final HttpRequest request;
	final HttpPostSender owner;

	/**
	 * Returns a non-200 HTTP status as it is, 1002 for a null body, 1001 when any exception
	 * escapes, and otherwise whatever handleResponse returns.
	 */
	private Integer sendRequest() {
		try {
				// The timeouts are set before form starts writing the body.
				request.connectTimeout(owner.timeout);
				request.readTimeout(owner.timeout);
				request.form(owner.headers);

				Log.d("[网络]请求URL  " + request.getConnection().getURL().toString());
				HttpPostSender.logParams(owner.headers);

				// ok() is true only for status 200, so a 404 reply returns 404 without reading the
				// body.
				final int code = request.ok() ? 200 : request.code();
				if (code != 200)
					return code;
				HttpPostSender.logRequestHeaders(request);
				String json = request.body();
				if(json==null)return 1002;
				try {
					// 解析liveurl
					QueryResponse<LiveUrlData> reply = JSON.parseObject(json,
							new TypeReference<QueryResponse<LiveUrlData>>() {
							});
					// The first item's url field holds JSON that is read into a LiveUrlFetcher,
					// with non-public fields allowed. An empty item list throws here, so the raw
					// json is passed on below.
					LiveUrlData liveUrl = JSON.parseObject(reply.getItems().get(0)
							.getUrl(), LiveUrlFetcher.class, Feature.SupportNonPublicField).fetchLiveUrl();
					// When a live URL resolves, the reply is serialised again with that single
					// item, so any other items are dropped. A null result or a parse failure sends
					// the original body unchanged.
					if (liveUrl != null) {
						List<LiveUrlData> items = reply.getItems();
						items.clear();
						items.add(liveUrl);
						reply.setItems(items);
						return owner.callback.handleResponse(JSON
								.toJSONString(reply));
					}
				} catch (Exception e2) {
					// 解析失败
					e2.printStackTrace();
				}
				return owner.callback.handleResponse(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1001;
	}

	public HttpPostTask(HttpPostSender sender, HttpRequest request) {
		owner = sender;
		this.request = request;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return sendRequest();
	}

	@Override
	protected final void onPostExecute(Object result) {
		Integer code = (Integer) result;
		// The value returned by handleResponse becomes the status, so only an exact 200 from the
		// callback leads to onSuccess.
		if (owner.callback != null) {
			if (code == 200) {
				owner.callback.onSuccess();
			} else {
				owner.callback.onFail();
			}
		}
	}
}
