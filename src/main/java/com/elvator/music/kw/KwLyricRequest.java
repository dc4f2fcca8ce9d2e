package com.elvator.music.kw;

import android.content.Context;

import java.io.IOException;

/**
 * Fetches the lyric of one song (type=lyric, rid). The reply body is the lyric text in UTF-8; an
 * empty body means the server has none, and getLyric then gives null.
 */
public final class KwLyricRequest implements KwRequest<String> {
	private final KWSongItem song;
	private String lyric = null;

	public KwLyricRequest(KWSongItem song) {
		this.song = song;
	}

	@Override
	public String buildUrl(Context context) {
		return KwSession.buildQueryUrl(KwSession.baseQuery(context, "lyric") + "&rid=" + song.getRid());
	}

	@Override
	public Object parseResponse(byte[] data) throws IOException {
		String text = new String(data, "utf-8").trim();
		lyric = text.length() > 0 ? text : null;
		return lyric;
	}

	public String getLyric() {
		return lyric;
	}

	@Override
	public String getResult() {
		return lyric;
	}
}
