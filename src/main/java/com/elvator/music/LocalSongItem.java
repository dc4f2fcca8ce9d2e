/*
 * Holds one media-store audio row (id, title, file path, artist) as a serializable list entry
 * whose description and speech fall back to an unknown-artist phrase.
 */
package com.elvator.music;

import com.elvator.music.tv.R;
import com.elvator.common.DataItem;

import java.io.File;
import java.io.Serializable;

final class LocalSongItem extends DataItem implements Serializable {
	long songId;
	String title;
	String path;
	String artist;

	public LocalSongItem(long id, String title, String path, String artist) {
		this.songId = id;
		// With no title from the media store, the file name from the path is used:
		// "/sdcard/Music/a.mp3" gives "a.mp3". In that case path must not be null.
		this.title = title != null ? title : new File(path).getName();
		this.path = path;
		this.artist = artist;
	}

	@Override
	protected final String getItem() {
		return title;
	}

	@Override
	protected final String getSpeakString() {
		return getItem() + "," + getDescription();
	}

	@Override
	protected final String getDescription() {
		// Any artist text containing "unknown" is spoken as unknown, the same as null.
		return (artist == null || artist.contains("unknown")) ? "歌手:未知" : artist;
	}

	@Override
	protected final int getIconResourceId() {
		return R.drawable.ic_mp_song_playback;
	}
}
