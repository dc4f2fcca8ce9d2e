package com.elvator.music.kw;

import android.content.Context;

import java.io.IOException;

/**
 * Asks for the media link of one song in its chosen quality (type=convert_url, rid, and the
 * quality's format, bitrate and level when one is chosen). The reply is text lines of key=value,
 * among them url= (the link) and format= (the file extension), which also becomes the song's
 * format so that its file name gets the right extension.
 */
public final class KwDownloadLinkRequest implements KwRequest<String> {
	private final KWSongItem song;
	private String downloadUrl = null;

	public KwDownloadLinkRequest(KWSongItem song) {
		this.song = song;
	}

	@Override
	public String buildUrl(Context context) {
		StringBuilder buf = new StringBuilder(KwSession.baseQuery(context, "convert_url"));
		buf.append("&rid=").append(song.getRid());
		// getFormat first, so a chosen quality's format is stored on the song.
		String format = song.getFormat();
		if (format != null) {
			buf.append("&format=").append(format);
		}
		if (song.getBitrate() != null) {
			buf.append("&br=").append(song.getBitrate());
		}
		if (song.getLevel() != null) {
			buf.append("&level=").append(song.getLevel());
		}
		buf.append("&quality=").append(song.getQuality());
		return KwSession.buildQueryUrl(buf.toString());
	}

	@Override
	public Object parseResponse(byte[] data) throws IOException {
		String url = null;
		for (String line : new String(data, "utf-8").split("\r?\n")) {
			int eq = line.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String name = line.substring(0, eq);
			String value = line.substring(eq + 1).trim();
			if ("url".equals(name) && value.length() > 0) {
				url = value;
			} else if ("format".equals(name) && value.length() > 0) {
				song.setFormat(value);
			}
		}
		if (url == null) {
			throw new IOException("no url in reply");
		}
		downloadUrl = url;
		return url;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public KWSongItem getSongItem() {
		return song;
	}

	@Override
	public String getResult() {
		return downloadUrl;
	}
}
