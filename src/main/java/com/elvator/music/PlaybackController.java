package com.elvator.music;

/**
 * Installed through MusicManager.setController. pause() reapplies the playback speed; isPlaying()
 * pauses a playing track.
 */
public interface PlaybackController {
	/**
	 * 停止播放
	 */
	public void stop();
	/**
	 * 暂停/恢复播放
	 */
	public void pause();
	/**
	 * 是否正在播放
	 * @return
	 */
	public boolean isPlaying();
	/**
	 * 是否处于暂停状态
	 * @return
	 */
	public boolean isPaused();
	/**
	 * 设置歌曲
	 * @param songId
	 */
	public void setSongId(long songId);
	/**
	 * 设置歌单
	 * @param playlistId
	 */
	public void setPlaylistId(long playlistId);
	/**
	 * 设置播放模式
	 * @param mode
	 */
	public void setPlayMode(int mode);
	/**
	 * 设置重复模式
	 * @param repeatMode
	 */
	public void setRepeatMode(int repeatMode);
	/**
	 * 随机播放
	 * @return
	 */
	public boolean isShuffle();
	/**
	 * 循环播放
	 * @return
	 */
	public boolean isRepeat();
	/**
	 * 重复播放
	 * @return
	 */
	public boolean isLooping();
	/**
	 * 获取当前播放会话
	 * @return
	 */
	public MusicSource getCurrentSession();
	/**
	 * 是否已准备
	 * @return
	 */
	public boolean isPrepared();
	/**
	 * 获取歌曲总时长
	 * @return
	 */
	public int getDuration();
	/**
	 * 获取当前播放位置信息
	 * @return
	 */
	public int getPosition();
	/**
	 * 获取当前音量
	 * @return
	 */
	public int getVolume();
}
