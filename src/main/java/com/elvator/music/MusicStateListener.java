package com.elvator.music;

/**
 * 音乐播放状态监听，用来通知底层的类音乐相关的方法变更
 */
public interface MusicStateListener {
	void onDownloadProgress(MusicSource trackInfo);

	/**
	 * Called when the download ends, with whether it succeeded and the track it applies to.
	 */
	void onDownloadEnded(boolean succeeded, MusicSource trackInfo);
}
