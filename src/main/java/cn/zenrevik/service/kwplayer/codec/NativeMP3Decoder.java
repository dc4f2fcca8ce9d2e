/*
 * Adapts a native MP3 library to IDecoder through an int handle that load stores from openFile,
 * with -1 meaning no file is open. Most getters, readSamples(short[]), seekTo and release check
 * for -1 and return 0 or do nothing. getBitrate, getSamplePerFrame, getSamplerate and isFinished
 * pass the handle on without that check. The float read path closes the file itself once the
 * native read returns 0.
 */
package cn.zenrevik.service.kwplayer.codec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Wraps a native MP3 decoder reached through an int handle, where -1 means no file is open.
 */
public final class NativeMP3Decoder implements IDecoder {

	/**
	 * Set by the first constructor after it loads the native library, so later instances skip
	 * System.loadLibrary.
	 */
	private static boolean inited;
	public static String formats[] = {
		"mp3"
	};
	/**
	 * A direct, native-order buffer kept between float reads and rebuilt only when the caller's
	 * array length changes.
	 */
	private FloatBuffer floatBuffer;
	private int handle;

	public NativeMP3Decoder() {
		handle = -1;
		if (!inited) {
			System.loadLibrary("kwmp3");
			inited = true;
		}
	}

	private native void closeFile(int handle);

	private native int downsampling(int handle, String s);

	private native int getBitrate(int handle);

	private native int getChannelNum(int handle);

	private native int getCurrentPosition(int handle);

	private native int getDuration(int handle);

	private native int getSamplePerFrame(int handle);

	private native int getSamplerate(int handle);

	private native int isReadFinished(int handle);

	private native int openFile(String s);

	private native int seekTo(int handle, int position);

	public final int downsampling(String s) {
		if (handle != -1)
		{
			return downsampling(handle, s);
		} else
		{
			return 0;
		}
	}

	public final int getBitrate() {
		return getBitrate(handle);
	}

	public final int getChannelNum() {
		if (handle != -1)
		{
			return getChannelNum(handle);
		} else
		{
			return 0;
		}
	}

	public final int getCurrentPosition() {
		if (handle != -1)
		{
			return getCurrentPosition(handle);
		} else
		{
			return 0;
		}
	}

	public final int getDuration() {
		if (handle != -1)
		{
			return getDuration(handle);
		} else
		{
			return 0;
		}
	}

	public final String[] getFormats() {
		return formats;
	}

	public final int getHandle() {
		return handle;
	}

	public final int getSamplePerFrame() {
		return getSamplePerFrame(handle);
	}

	public final int getSamplerate() {
		return getSamplerate(handle);
	}

	public final boolean isFinished() {
		// The position in whole seconds is compared with the duration in seconds. For example,
		// 187500 ms gives 187, which matches a 187 s duration.
		return isReadFinished(handle) == 1 || getCurrentPosition() / 1000 == getDuration();
	}

	public final boolean isReleased() {
		return handle == -1;
	}

	public final int load(String s) {
		handle = openFile(s);
		return handle;
	}

	public final native int readSamples(int handle, FloatBuffer floatbuffer, int size);

	public final native int readSamples(int handle, ShortBuffer shortbuffer, int size);

	public final native int readSamples(int handle, short samples[], int size);

	public final int readSamples(float samples[]) {
		int i = 0;
		if (floatBuffer == null || floatBuffer.capacity() != samples.length) {
			// 32 bits per float divided by 8 gives 4 bytes, so 1024 floats need 4096 bytes.
			ByteBuffer bytebuffer = ByteBuffer.allocateDirect(
					(32 * samples.length) / 8);
			bytebuffer.order(ByteOrder.nativeOrder());
			floatBuffer = bytebuffer.asFloatBuffer();
		}
		// A zero count closes the file and resets the handle, so isReleased becomes true and the
		// guarded calls return 0.
		if (readSamples(handle, floatBuffer, samples.length) == 0)
		{
			closeFile(handle);
			handle = -1;
		} else
		{
			// The buffer is rewound before copying. The count returned is the array length, not
			// the native result.
			floatBuffer.position(0);
			floatBuffer.get(samples);
			i = samples.length;
		}
		return i;
	}

	public final int readSamples(short[] samples) {
		if (handle != -1)
		{
			return readSamples(handle, samples, samples.length);
		} else
		{
			return 0;
		}
	}

	public final void release() {
		// Because of this check, a second release call does nothing.
		if (handle != -1)
		{
			closeFile(handle);
			handle = -1;
		}
	}

	public final void seekTo(int i) {
		if (handle != -1)
		{
			seekTo(handle, i);
		}
	}

}
