package com.elvator.music;

/**
 * How MusicPlayService.onDownloadProgress handles a track: opened from a local file, opened from a
 * download, or paused.
 */
final class TrackPolicy {
	static final int STATE_LOCAL = 1;
	static final int STATE_NET = 2;
	static final int STATE_PAUSE = 3;

	private TrackPolicy() {
	}
}
