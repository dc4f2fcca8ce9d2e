package com.elvator.music;

/**
 * 音乐播放状态监听，用来通知底层的类音乐相关的方法变更
 */
public interface MusicStateListener {
	void onTrackChanged(MusicSource trackInfo);

	/**
	 * Called with the play state and the track it applies to.
	 */
	void onTrackStateChanged(boolean playState, MusicSource trackInfo);
}
