package com.elvator.music.kw;

import android.content.Context;

import java.io.IOException;
import java.util.zip.DataFormatException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * One request to the Kuwo mobile server. KwFetchThread GETs buildUrl, hands the reply body to
 * parseResponse and then posts the request itself back; getResult gives what the replies filled
 * in.
 */
public interface KwRequest<T> {
	Object parseResponse(byte[] data) throws IOException, DataFormatException, XmlPullParserException;

	String buildUrl(Context context);

	T getResult();
}
