/*
 * A single hook for the playback screen that MusicManager stores through setCallback.
 */
package com.elvator.music;

public interface PlayerCallback {
	/**
	 * 在播放页面右划时调用
	 */
	public void handleRightFling();
}
