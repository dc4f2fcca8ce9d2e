/*
 * Pairs a Uri with a title, both set only in the constructor and read back through the two
 * getters.
 */
package com.elvator.music;

import android.net.Uri;

final class TitledUri {
	public final String getTitle() {
		return title;
	}

	public final Uri getUri() {
		return uri;
	}

	private String title;
	private Uri uri;

	public TitledUri(final Uri uri, String title) {
		this.title = title;
		this.uri = uri;
	}

}
