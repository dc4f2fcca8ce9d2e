/*
 * Wraps the last-played local song as a list entry that shows its title and speaks it with the
 * extension trimmed. A null song gives null for both.
 */
package com.elvator.music;

import com.elvator.music.tv.R;
import com.elvator.common.DataItem;

public final class LastPlayedItem extends DataItem {
	LocalSongItem song;
	
	LastPlayedItem(LocalSongItem song) {
		this.song = song;
	}
	
	@Override
	protected final String getItem() {
		return song != null ? song.title : null;
	}

	@Override
	protected final int getIconResourceId() {
		return R.drawable.ic_mp_song_playback;
	}

	@Override
	protected final String getDescription() {
		return "";
	}
	
	@Override
	protected final String getSpeakString() {
		if (song != null && song.title != null) {
			// Cuts the extension, so "song.mp3" and "song.flac" become "song".
			int dot = song.title.lastIndexOf('.');
			// Requiring dot > 0 keeps a title such as ".mp3", whose only dot is its first
			// character, whole instead of cutting it to nothing.
			return "上次播放音乐：" + (dot > 0 ? song.title.substring(0, dot) : song.title);
		}
		
		return null;
	}
}
