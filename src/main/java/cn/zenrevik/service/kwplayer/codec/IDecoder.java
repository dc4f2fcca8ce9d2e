package cn.zenrevik.service.kwplayer.codec;

/**
 * A decoder that PcmAudioPlayer drives: opens a file, reports its format and hands out
 * interleaved 16-bit samples. Durations are in seconds, positions in milliseconds.
 */
public interface IDecoder {

	/** Opens the file; a negative result means it could not be opened. */
	int load(String path);

	int getChannelNum();

	int getSamplerate();

	/** Whole seconds. */
	int getDuration();

	/** Milliseconds. */
	int getCurrentPosition();

	void seekTo(int ms);

	/** Fills the array with interleaved samples and returns how many were written. */
	int readSamples(short[] samples);

	boolean isFinished();

	void release();
}
