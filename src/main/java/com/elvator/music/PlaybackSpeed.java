/*
 * Playback speeds, each pairing a spoken label with a rate multiplier where 1 is normal.
 */
package com.elvator.music;

/**
 * 音频播放速度枚举
 * 
 *
 */
public enum PlaybackSpeed {

	NORMAL("正常", 1F),
	/**
	 * The slow rates fall as the label step rises: step 0.5 is 0.8 and step 2.0 is 0.2. The fast
	 * steps map 0.5 to 1.5 and 2.0 to 3.0.
	 */
	SLOW_1("慢速0.5", 0.8F),
	SLOW_2("慢速1.0", 0.6F),
	SLOW_3("慢速1.5", 0.4F),
	SLOW_4("慢速2.0", 0.2F),
	FAST_1("快速0.5", 1.5F),
	FAST_2("快速1.0", 2.0F),
	FAST_3("快速1.5", 2.5F),
	FAST_4("快速2.0", 3.0F);
	
	private final String label;
	private final float rate;
	
	private PlaybackSpeed(String label, float rate) {
		this.label = label;
		this.rate = rate;
	}
	
	public final String getLabel() {
		return label;
	}
	
	public final float getRate() {
		return rate;
	}
}
