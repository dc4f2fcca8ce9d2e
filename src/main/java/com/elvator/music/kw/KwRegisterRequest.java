package com.elvator.music.kw;

import android.content.Context;

import java.io.IOException;

/**
 * Registers this device (type=register). The reply is text lines of key=value; its uid line
 * becomes KwSession.uid, which recommend and musiclib lists send.
 */
public final class KwRegisterRequest implements KwRequest<String> {
	private String uid = null;

	public KwRegisterRequest() {
	}

	@Override
	public String buildUrl(Context context) {
		return KwSession.buildQueryUrl(KwSession.baseQuery(context, "register"));
	}

	@Override
	public Object parseResponse(byte[] data) throws IOException {
		for (String line : new String(data, "utf-8").split("\r?\n")) {
			if (line.startsWith("uid=") && line.length() > 4) {
				uid = line.substring(4).trim();
			}
		}
		if (uid == null) {
			throw new IOException("no uid in reply");
		}
		KwSession.uid = uid;
		return uid;
	}

	@Override
	public String getResult() {
		return uid;
	}
}
