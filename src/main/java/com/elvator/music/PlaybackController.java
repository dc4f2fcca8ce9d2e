package com.elvator.music;

/**
 * Installed through MusicManager.setController.
 */
public interface PlaybackController {
	/**
	 * 重新开始定时关闭计时
	 */
	public void restartSleepTimer();
	/**
	 * 重新应用播放速度
	 */
	public void reapplySpeed();
	/**
	 * 正在播放时暂停
	 * @return 是否暂停了
	 */
	public boolean pauseIfPlaying();
	/**
	 * 暂停时恢复播放
	 * @return 是否恢复了
	 */
	public boolean resumeIfPaused();
	/**
	 * 该歌单正在播放时停止播放
	 * @param queueId
	 */
	public void stopIfCurrentQueue(long queueId);
	/**
	 * 该歌单正在播放时重新载入歌单
	 * @param playlistId
	 */
	public void reloadPlaylist(long playlistId);
	/**
	 * 移动播放位置
	 * @param position 毫秒
	 */
	public void seekTo(int position);
	/**
	 * 设置音量
	 * @param volume 百分比
	 */
	public void setVolume(int volume);
	/**
	 * 下一首
	 * @return
	 */
	public boolean playNext();
	/**
	 * 上一首
	 * @return
	 */
	public boolean playPrevious();
	/**
	 * 是否正在播放
	 * @return
	 */
	public boolean isPlaying();
	/**
	 * 获取当前歌曲
	 * @return
	 */
	public MusicSource getCurrentSong();
	/**
	 * 暂停/恢复播放
	 * @return 是否正在播放
	 */
	public boolean togglePause();
	/**
	 * 获取当前播放位置
	 * @return 毫秒
	 */
	public int getPosition();
	/**
	 * 音量加大
	 * @return 音量
	 */
	public int volumeUp();
	/**
	 * 音量减小
	 * @return 音量
	 */
	public int volumeDown();
}
