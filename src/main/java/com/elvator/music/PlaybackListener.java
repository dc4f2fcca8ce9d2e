/*
 * Receives end-of-playback and progress updates, the latter with title, duration and position.
 */
package com.elvator.music;

public interface PlaybackListener {

	public void onEnd();
	public void onProgress(String title, int duration, int position);
}
