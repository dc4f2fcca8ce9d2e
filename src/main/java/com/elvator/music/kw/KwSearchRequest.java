package com.elvator.music.kw;

import android.content.Context;
import android.util.Xml;

import cn.zenrevik.framework.util.HttpUtils;
import cn.zenrevik.framework.util.IOUtils;

import com.elvator.common.DataItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A paged song search (type=search, word, pn, rn). The reply is framed like a list reply: header
 * text, separator, compressed and inflated lengths, then zlib XML with one section (total) and one
 * tag per song. Songs accumulate across pages, and nextPage returns this same request for the
 * following page.
 */
public final class KwSearchRequest implements KwRequest<ArrayList<? extends DataItem>> {
	private final String keyword;
	private final int count = 25;
	private int page = 0;
	private int total = 0;
	private final ArrayList<KWSongItem> songs = new ArrayList<KWSongItem>();

	public KwSearchRequest(String keyword) {
		this.keyword = keyword;
	}

	@Override
	public String buildUrl(Context context) {
		String word;
		try {
			word = URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			word = keyword;
		}
		return KwSession.buildQueryUrl(KwSession.baseQuery(context, "search") + "&word=" + word + "&pn=" + page
				+ "&rn=" + count);
	}

	@Override
	public Object parseResponse(byte[] data) throws IOException, DataFormatException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(inflateReply(data)));
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			if ("section".equals(parser.getName())) {
				total = Integer.parseInt(parser.getAttributeValue(null, "total"));
			} else if (parser.getAttributeValue(null, "rid") != null) {
				songs.add(new KWSongItem(Long.parseLong(parser.getAttributeValue(null, "rid")), 0,
						parser.getAttributeValue(null, "mvquality"), parser.getAttributeValue(null, "name"),
						parser.getAttributeValue(null, "artist"), parser.getAttributeValue(null, "album"),
						toInt(parser.getAttributeValue(null, "duration")), null, 0, parser.getAttributeValue(null, "res"),
						parser.getAttributeValue(null, "img"), parser.getAttributeValue(null, "minfo")));
			}
		}
		// A search that finds nothing counts as failed, so callers never get an empty song list.
		if (songs.isEmpty()) {
			throw new IOException("no song found for " + keyword);
		}
		return songs;
	}

	private static int toInt(String s) {
		return s == null ? 0 : Integer.parseInt(s);
	}

	/** The XML text of a framed reply: header, HttpUtils.a, two 4-byte lengths, zlib data. */
	static String inflateReply(byte[] data) throws IOException, DataFormatException {
		int headLength = IOUtils.a(data, 0, HttpUtils.a);
		int pos = headLength + HttpUtils.a.length;
		if (headLength < 0 || pos > data.length - 8) {
			throw new DataFormatException("response too short");
		}
		int packed = IOUtils.a(new byte[] { data[pos], data[pos + 1], data[pos + 2], data[pos + 3] }, false);
		int plain = IOUtils.a(new byte[] { data[pos + 4], data[pos + 5], data[pos + 6], data[pos + 7] }, false);
		if (packed < 0 || packed > data.length - pos - 8 || plain < 0) {
			throw new DataFormatException("invalid section size");
		}
		Inflater inflater = new Inflater();
		inflater.setInput(data, pos + 8, packed);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			while (out.size() < plain && !inflater.finished()) {
				int n = inflater.inflate(buffer, 0, Math.min(buffer.length, plain - out.size()));
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				out.write(buffer, 0, n);
			}
		} finally {
			inflater.end();
		}
		return new String(out.toByteArray(), "utf-8");
	}

	public ArrayList<KWSongItem> getSongList() {
		return songs;
	}

	public boolean hasMore() {
		return songs.size() < total;
	}

	/** The page after the songs held so far; the same object is returned. */
	public KwSearchRequest nextPage() {
		page = songs.size() / count;
		return this;
	}

	@Override
	public ArrayList<? extends DataItem> getResult() {
		return songs;
	}
}
