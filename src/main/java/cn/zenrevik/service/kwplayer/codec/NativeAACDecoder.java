/*
 * Wraps a native AAC, M4A and M4B decoder behind IDecoder. load opens a file and keeps the native
 * integer handle, and the getters, seekTo and readSamples pass that handle to native code. The
 * handle is the shared state: -1 means nothing is open, and several public methods then return 0
 * or do nothing. Call load first, read until readSamples returns 0 or isFinished is true, then
 * call release.
 */
package cn.zenrevik.service.kwplayer.codec;

import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class NativeAACDecoder implements IDecoder {

	static {
		// The armeabi-v7a ABI gets its own build of the library, and every other ABI loads the
		// generic one. This runs once, at class initialisation, so the library is loaded before
		// any native method can be called.
		if (Build.CPU_ABI.equals("armeabi-v7a")) {
			System.loadLibrary("kwaacV7");
		} else {
			System.loadLibrary("kwaac");
		}
	}
	public static String[] formats = { "aac", "m4a", "m4b" };
	/**
	 * Direct, native-order buffer that float reads reuse while the requested length stays the
	 * same.
	 */
	private FloatBuffer floatBuffer;
	private int handle;
	private static volatile boolean loaded;

	public NativeAACDecoder() {
		this.handle = -1;
	}

	private native void closeFile(int handle);

	private native int downsampling(int handle, String str);

	private native int getBitrate(int handle);

	private native int getChannelNum(int handle);

	private native int getCurrentPosition(int handle);

	private native int getDuration(int handle);

	private native int getSamplePerFrame(int handle);

	private native int getSamplerate(int handle);

	private native int isReadFinished(int handle);

	private native int openFile(String path);

	private native int seekTo(int handle, int position);

	public final int downsampling(String str) {
		return this.handle != -1 ? downsampling(this.handle, str) : 0;
	}

	public final int getBitrate() {
		return getBitrate(this.handle);
	}

	public final int getChannelNum() {
		return this.handle != -1 ? getChannelNum(this.handle) : 0;
	}

	public final int getCurrentPosition() {
		return this.handle != -1 ? getCurrentPosition(this.handle) : 0;
	}

	public final int getDuration() {
		return this.handle != -1 ? getDuration(this.handle) : 0;
	}

	public final String[] getFormats() {
		return formats;
	}

	public final int getHandle() {
		return this.handle;
	}

	public final int getSamplePerFrame() {
		return getSamplePerFrame(this.handle);
	}

	public final int getSamplerate() {
		return getSamplerate(this.handle);
	}

	/**
	 * Integer division applies here: a position of 215400 gives 215, which matches a duration of
	 * 215.
	 */
	public final boolean isFinished() {
		return isReadFinished(this.handle) == 1
				|| (getCurrentPosition() / 1000) == getDuration();
	}

	public final boolean isReleased() {
		return this.handle == -1;
	}

	public static int getValidFramePosition(String path) {
		return native_get_valid_frame_position(path);
	}

	/**
	 * Any negative result leaves the decoder released, but the raw code is still returned. For
	 * example, -3 sets the handle to -1 and returns -3.
	 */
	public final int load(String path) {
		int result = openFile(path);
		if (result < 0) {
			this.handle = -1;
		} else {
			this.handle = result;
		}
		return result;
	}

	public final native int readSamples(int handle, FloatBuffer buffer, int size);

	public final native int readSamples(int handle, ShortBuffer buffer, int size);

	public final native int readSamples(int handle, short[] samples, int size);

	public final int readSamples(float[] samples) {
		int i = 0;
		// A buffer is allocated only when none exists or the array length has changed. At 32 bits
		// over 8, each float takes 4 bytes, so 1024 samples need 4096 bytes.
		if (this.floatBuffer == null || this.floatBuffer.capacity() != samples.length) {
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect((samples.length * 32) / 8);
			byteBuffer.order(ByteOrder.nativeOrder());
			this.floatBuffer = byteBuffer.asFloatBuffer();
		}
		// A native result of 0 is treated as end of data. The file is closed and the handle
		// cleared, so later guarded calls return 0.
		if (readSamples(this.handle, this.floatBuffer, samples.length) == 0) {
			closeFile(this.handle);
			this.handle = -1;
		} else {
			// get copies from the current position, so rewinding to 0 makes the copy start at the
			// first decoded sample.
			this.floatBuffer.position(0);
			this.floatBuffer.get(samples);
			i = samples.length;
		}
		return i;
	}

	public final int readSamples(short[] samples) {
		return this.handle != -1 ? readSamples(this.handle, samples,
				samples.length) : 0;
	}

	public final void release() {
		if (this.handle != -1) {
			closeFile(this.handle);
			this.handle = -1;
		}
	}

	public final void seekTo(int i) {
		if (this.handle != -1) {
			seekTo(this.handle, i);
		}
	}

	private static native int native_get_valid_frame_position(String path);
}
