/*
 * Builds signed form requests to the music service and sends them through PostRequest,
 * MusicAsyncPostDialog or HttpPostSender. Each call puts its fields and a millisecond timestamp
 * under "temp" into a map and passes it to signParams to get a "secret_key" value. It then adds
 * that key and the same fields, with the same timestamp, to the outgoing request. Results reach
 * the caller only through the callback object it supplies.
 */
package com.elvator.music;

import android.app.Activity;

import com.elvator.music.crypto.SignatureCipher;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.entity.LiveUrlData;
import com.elvator.music.enumrate.OLMusicType;
import com.elvator.music.post.DataResponseIAsyncPostTask;
import com.elvator.music.post.MusicAsyncPostDialog;
import com.elvator.music.post.QueryResponseIAsyncPostTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MusicApi {

	public MusicApi() {
	}

	/**
	 * Keys whose value is null or the text "null" are skipped. The rest are sorted in natural
	 * String order and joined as key=value& pairs, keeping the trailing ampersand, before
	 * SignatureCipher.decrypt is applied. Example: {temp=5, id=a, requestUrl=null} becomes
	 * "id=a&temp=5&".
	 */
	public static String signParams(Map<String, String> headers) {
		List<String> keys = new ArrayList<String>();
		for (String key : headers.keySet()) {
			String value = headers.get(key);
			if (headers.get(key) == null || "null".equals(value))
				continue;
			keys.add(key);
		}
		Collections.sort(keys);
		StringBuilder joined = new StringBuilder();
		for (String key : keys) {
			joined.append(key).append("=").append(headers.get(key)).append("&");
		}
		return SignatureCipher.decrypt(joined.toString());
	}

	// 搜索
	public static void queryMusicByKeyword(int page, int size, String keyword,
			OLMusicType type, QueryResponseIAsyncPostTask<BaseItem> r) {
		PostRequest pr = new PostRequest();
		Map<String, String> headers = new HashMap<String, String>();
		// One timestamp is read and reused, so the signed temp and the sent temp are identical.
		final long ts = System.currentTimeMillis();
		headers.put("temp", String.valueOf(ts));
		headers.put("keyword", keyword);
		// The page argument is stored as "layer" and size as "page", both here and in the request
		// params below.
		headers.put("layer", String.valueOf(page));
		headers.put("page", String.valueOf(size));
		headers.put("methodType", type.name());

		pr.addParam("secret_key", signParams(headers));
		pr.addParam("temp", String.valueOf(ts));
		pr.addParam("keyword", keyword);
		pr.addParam("layer", String.valueOf(page));
		pr.addParam("page", String.valueOf(size));
		pr.addParam("methodType", type.name());

		pr.post(
				"http://music-service.example:8080/live/music/queryMusicByKeyword.do",
				r);
	}

	public static void requestPlayUrlWithDialog(Activity activity,
			OLMusicType methodTypeEnum, String id,
			DataResponseIAsyncPostTask<String> r) {
		final MusicAsyncPostDialog post = new MusicAsyncPostDialog(activity,
				"", "加载中...");
		Map<String, String> headers = new HashMap<String, String>();
		final long ts = System.currentTimeMillis();
		headers.put("temp", String.valueOf(ts));
		headers.put("method", methodTypeEnum.name());
		headers.put("id", String.valueOf(id));
		// signParams skips this null entry. The request below sends the text "null", which
		// signParams would also skip, so the signature covers only temp, method and id.
		headers.put("requestUrl", null);

		post.setHeader("secret_key", signParams(headers));
		post.setHeader("temp", String.valueOf(ts));
		post.setHeader("method", methodTypeEnum.name());
		post.setHeader("id", String.valueOf(id));
		// The Object cast selects String.valueOf(Object), which returns the text "null". The
		// char[] overload would throw on null.
		post.setHeader("requestUrl", String.valueOf((Object) null));

		post.request(
				"http://music-service.example:8080/live/music/queryMusicPlayUrl.do",
				r);
	}

	/**
	 * A null layer is left out of both the signature and the params rather than sent as "null". A
	 * null id is skipped by signParams.
	 */
	public static void querySourceList(String id, int page, Integer layer,
			String method, QueryResponseIAsyncPostTask<BaseItem> r) {
		PostRequest pr = new PostRequest();

		final long ts = System.currentTimeMillis();
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("temp", String.valueOf(ts));
		headers.put("id", id);
		headers.put("page", String.valueOf(page));
		if(layer!=null)headers.put("layer", String.valueOf(layer));
		headers.put("method", method);
		
		pr.addParam("secret_key", signParams(headers));
		pr.addParam("temp", String.valueOf(ts));
		pr.addParam("id", id);
		pr.addParam("page", String.valueOf(page));
		if(layer!=null)pr.addParam("layer", String.valueOf(layer));
		pr.addParam("method", method);

		
		pr.post("http://music-service.example:8080/live/api/querySourceList.do", r);
	}
	// 音乐榜
	public static void queryMusicByRank(String id, Integer layer, Integer page,
			String method, QueryResponseIAsyncPostTask<BaseItem> r) {
		PostRequest pr = new PostRequest();
		Map<String, String> headers = new HashMap<String, String>();
		final long ts = System.currentTimeMillis();
		headers.put("temp", String.valueOf(ts));
		headers.put("id", String.valueOf(id));
		if(layer!=null)headers.put("layer", String.valueOf(layer));
		headers.put("page", String.valueOf(page));

		headers.put("method", method);

		pr.addParam("secret_key", signParams(headers));
		pr.addParam("temp", String.valueOf(ts));
		pr.addParam("id", String.valueOf(id));
		if(layer!=null)pr.addParam("layer", String.valueOf(layer));
		pr.addParam("page", String.valueOf(page));

		pr.addParam("method", method);

		pr.post(
				"http://music-service.example:8080/live/music/queryMusicByRank.do",
				r);
	}

	public static void querySourceDetail(final BaseItem bi,
			QueryResponseIAsyncPostTask<LiveUrlData> callback) {
		// Goes through HttpPostSender rather than PostRequest so that HttpPostTask resolves the
		// first item's live URL before the callback sees the reply. requestUrl is signed and sent
		// only when the item has one.
		HttpPostSender sender = new HttpPostSender();
		final long ts = System.currentTimeMillis();
		final Map<String, String> headers = new HashMap<String, String>();
		headers.put("temp", String.valueOf(ts));
		headers.put("id", bi.getId());
		if (bi.getRequestUrl() != null)
			headers.put("requestUrl", bi.getRequestUrl());

		headers.put("method", bi.getMethod());

		sender.addHeader("secret_key", MusicApi.signParams(headers));
		sender.addHeader("temp", String.valueOf(ts));
		sender.addHeader("id", bi.getId());
		if (bi.getRequestUrl() != null)
			sender.addHeader("requestUrl", bi.getRequestUrl());
		sender.addHeader("method", bi.getMethod());

		sender.send("http://music-service.example:8080/live/api/querySourceDetail.do",
				callback);

	}

	public static void requestPlayUrlAsync(OLMusicType methodTypeEnum,
			String id, DataResponseIAsyncPostTask<String> r) {
		// With a null type the method returns without touching the callback, so the caller gets
		// neither success nor failure.
		if (methodTypeEnum == null)
			return;
		PostRequest pr = new PostRequest();
		Map<String, String> headers = new HashMap<String, String>();
		final long ts = System.currentTimeMillis();
		headers.put("temp", String.valueOf(ts));
		headers.put("method", methodTypeEnum.name());
		headers.put("id", String.valueOf(id));
		headers.put("requestUrl", null);

		pr.addParam("secret_key", signParams(headers));
		pr.addParam("temp", String.valueOf(ts));
		pr.addParam("method", methodTypeEnum.name());
		pr.addParam("id", String.valueOf(id));
		pr.addParam("requestUrl", String.valueOf((Object) null));
		pr.post(
				"http://music-service.example:8080/live/music/queryMusicPlayUrl.do",
				r);
	}

}
