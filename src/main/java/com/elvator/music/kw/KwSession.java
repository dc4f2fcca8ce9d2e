package com.elvator.music.kw;

import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import cn.zenrevik.framework.crypt.Base64Coder;
import cn.zenrevik.framework.crypt.KuwoDES;

import com.elvator.common.Speaker;

import java.nio.charset.StandardCharsets;

/**
 * Session state shared by all Kuwo requests: the DES key of the query text, the user id given by
 * registration, and the fetch running in the background. A finished fetch posts what == 1 with the
 * request as obj; a failed one posts what == 0 with the request.
 */
public final class KwSession {
	/** Key of the q= query text; the server decrypts with the same key. */
	public static byte[] key = { 0x45, 0x6c, 0x76, 0x4b, 0x77, 0x4b, 0x65, 0x79 };
	public static int keyLength = key.length;

	/** Empty until a KwRegisterRequest succeeds. */
	public static String uid = "";

	private static KwFetchThread current = null;

	private KwSession() {
	}

	public static String getDeviceId(Context context) {
		String id = null;
		try {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}
		return TextUtils.isEmpty(id) ? "0" : id;
	}

	public static void startFetch(Context context, KwRequest request, Handler handler) {
		KwFetchThread thread = new KwFetchThread(context, request, handler);
		current = thread;
		thread.start();
	}

	/** Same as startFetch, and the prompt (for example "正在加载") is spoken first. */
	public static void startFetchWithPrompt(Context context, KwRequest request, Handler handler, String prompt) {
		if (!TextUtils.isEmpty(prompt)) {
			Speaker.getInstance().speak(prompt);
		}
		startFetch(context, request, handler);
	}

	/** The fetch started last posts nothing once cancelled. */
	public static void cancelFetch() {
		KwFetchThread thread = current;
		current = null;
		if (thread != null && thread.isAlive()) {
			thread.cancel();
		}
	}

	/** The mobi.s address of a plain query: DES with key, then Base64, sent as q. */
	static String buildQueryUrl(String plain) {
		byte[] strbytes = plain.getBytes(StandardCharsets.UTF_8);
		byte[] data = KuwoDES.a(strbytes, strbytes.length, key, keyLength);
		return "http://mobi.zenrevik.cn/mobi.s?f=kuwo&q=" + new String(Base64Coder.a(data, data.length));
	}

	/** The fields every query starts with, as KwListRequest sends them. */
	static String baseQuery(Context context, String type) {
		return "user=" + getDeviceId(context) + "&prod=kwplayer_ar_5.3.6.0&corp=kuwo&source=kwplayer_ar_5.3.6.0_kw.apk&type="
				+ type;
	}
}
