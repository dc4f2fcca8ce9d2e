/*
 * Runs one KwRequest away from the caller's thread: it builds the URL, does a GET with a 10 s
 * connect and a 20 s read timeout, buffers the whole body and passes it to parseResponse. The
 * caller learns the outcome only through the handler message. cancel may come from another thread;
 * it sets the flag, disconnects the open connection to unblock a read, and interrupts.
 */
package com.elvator.music.kw;

import android.content.Context;
import android.os.Handler;

import com.elvator.common.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs the request's URL, lets the request parse the body and posts Message{what, obj=request}
 * to the handler: 1 when the reply was read and parsed, 0 otherwise. A cancelled fetch posts
 * nothing.
 */
public class KwFetchThread extends Thread {
	private final Context context;
	private final KwRequest request;
	private final Handler handler;
	private volatile boolean cancelled = false;
	/**
	 * Volatile so that cancel, on another thread, sees the connection run has just opened.
	 */
	private volatile HttpURLConnection connection = null;

	public KwFetchThread(Context context, KwRequest request, Handler handler) {
		this.context = context;
		this.request = request;
		this.handler = handler;
	}

	public void cancel() {
		cancelled = true;
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
		interrupt();
	}

	@Override
	public void run() {
		// Stays 0 for a non-200 reply, any exception (including an IOException from parseResponse)
		// or a cancel after the body was read.
		int what = 0;
		try {
			String url = request.buildUrl(context);
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			connection = conn;
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				in.close();
				// Checked before parsing, so a cancelled fetch leaves the request, and state such
				// as KwSession.uid, untouched.
				if (!cancelled) {
					request.parseResponse(out.toByteArray());
					what = 1;
				}
			}
			conn.disconnect();
		} catch (Exception e) {
			AppUtils.log("KwFetchThread", "fetch failed: " + e);
		}
		if (!cancelled && handler != null) {
			handler.obtainMessage(what, request).sendToTarget();
		}
	}
}
