/*
 * Plays audio by decoding a file to 16-bit PCM with a native decoder and streaming the samples
 * from a PcmWriterThread into an AudioTrack. open picks a decoder first by the whole path and then
 * by the lowercased extension, loads the file, and sizes the track and a shared short buffer from
 * the decoder's channel count and sample rate. It then starts the track and the writer.
 * decoderLock guards the decoder and trackLock guards the track, because the writer thread uses
 * both while the caller may seek, pause or stop. stop tears down in order: the writer flag, the
 * state, the decoder, and then the track.
 */
package com.elvator.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.Log;

import cn.zenrevik.service.kwplayer.codec.IDecoder;

import java.io.File;
import java.util.Locale;

public final class PcmAudioPlayer extends BasePlayer {

    /**
     * Taken by both the caller thread and the writer thread around every use of audioTrack.
     */
    final Object trackLock = new Object();
    AudioTrack audioTrack;
    private PcmWriterThread writer;
    /**
     * Read by the writer thread under decoderLock.
     */
    IDecoder decoder;
    /**
     * Kept across opens when the needed length is the same; the writer fills it from the decoder
     * and writes it to the track.
     */
    short[] pcmBuffer;
    final Object decoderLock = new Object();
    private long startTime;


    @Override
    public final int getPosition() {
        // Returns the writer's estimated position, or 0 before open and after stop.
        if (decoder == null || writer == null) {
            return 0;
        }
        return writer.getPosition();
    }


    @Override
    public final void setVolume(float leftVolume, float rightVolume) {
        // The call is skipped when there is no track or when the track failed to initialize.
        if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
            audioTrack.setStereoVolume(leftVolume, rightVolume);
        }
    }


    @Override
    public final void seekTo(int progress) {
        synchronized (decoderLock) {
            if (decoder != null) {
                decoder.seekTo(progress);
            }
        }
    }

    @Override
    public final boolean open(String file) {
        boolean ret = false;

        // Clears any earlier error without notifying, then tears down the previous playback before
        // choosing a decoder.
        reportError(null);
        stop();
        // The whole path matches only when it equals a registered extension; otherwise the code
        // below falls back to the text after the last dot.
        decoder = DecoderFactory.createDecoder(file);
        boolean isDecodeInitSuc;
        if (decoder == null) {
            String ext = "";
            if (!TextUtils.isEmpty(file)) {
                String lowerCaseFilename = file.toLowerCase(Locale.ENGLISH);
                int lastIndexOfExt = lowerCaseFilename.lastIndexOf(".");
                if (lastIndexOfExt != -1) {
                    // For "/sdcard/Song.MP3partial" the extension is "mp3partial", which
                    // DecoderFactory strips to "mp3" before looking it up.
                    ext = lowerCaseFilename.substring(lastIndexOfExt + 1, file.length());
                }
            }

            if (!TextUtils.isEmpty(ext)) {
                decoder = DecoderFactory.createDecoder(ext);
            }

            if (decoder == null) {
                reportError("initDecoder error:" + file);
                isDecodeInitSuc = false;
            } else {
                isDecodeInitSuc = true;
            }
        } else {
            isDecodeInitSuc = true;
        }

        if (isDecodeInitSuc) {
            int retval = -1;
            try {
                // A negative return value or any exception from load counts as a failure.
                retval = decoder.load(file);
            } catch (Exception ex) {
                retval = -1;
            }

            if (retval < 0) {
                Log.d("Audio", "decoder.load");
                // The message adds whether the file exists and its size, so a missing or empty
                // file can be told apart from a failure to decode.
                reportError("decode error:" + file + " exist:"
                        + (TextUtils.isEmpty(file) ? false : new File(file).exists()) + " size:"
                        + (TextUtils.isEmpty(file) ? 0 : new File(file).length()) + " load ret:"
                        + retval);
                stop();
                ret = false;
            } else {
                int channelNum = decoder.getChannelNum();
                int samplerate = decoder.getSamplerate();

                // A channel count above one selects stereo output; one or fewer plays mono.
                int channels = AudioFormat.CHANNEL_OUT_MONO; // single channels
                if (channelNum > 1) { // multi - channels
                    channels = AudioFormat.CHANNEL_OUT_STEREO;
                }
                // getMinBufferSize returns a byte count or a negative error code; a negative code
                // stays negative after doubling, and the check below catches it.
                int bufferSize = AudioTrack.getMinBufferSize(samplerate, channels,
                        AudioFormat.ENCODING_PCM_16BIT);
                bufferSize = bufferSize << 1; // double buffer
                boolean isInit = false;
                if (bufferSize <= 0) {
                    isInit = false;
                } else {
                    audioTrack =
                            new AudioTrack(AudioManager.STREAM_MUSIC, samplerate, channels,
                                    AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                                    AudioTrack.MODE_STREAM);
                    // round half the buffer size up to a multiple of 8192 samples
                    int bufferLen = (bufferSize >> 1) + 8192 - 1;
                    // Masking off the low 13 bits finishes the round-up. For example, 14144 bytes
                    // halves to 7072, plus 8191 gives 15263, and removing its low bits (7071)
                    // leaves 8192 shorts; half the byte count is the track's size in 16-bit
                    // samples.
                    int pcmBufferLen =
                            bufferLen - (bufferLen & (8192 - 1));
                    if (pcmBuffer == null || pcmBuffer.length != pcmBufferLen) {
                        pcmBuffer = new short[pcmBufferLen];
                    }
                    isInit = true;
                }

                if (isInit == false) {
                    Log.d("Audio", "initAudioTrack");
                    stop();
                } else {
                    try {
                        audioTrack.play();
                        // State must be 2 before the writer starts, because the writer loop exits
                        // at once while the player is idle.
                        setState(2);
                        writer = new PcmWriterThread(this);
                        writer.start();
                        startTime = System.currentTimeMillis();
                        ret = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        stop();
                    }
                }
            }
        }
        return ret;
    }


    @Override
    public final int getDuration() {
        synchronized (decoderLock) {
            // The decoder's duration is multiplied by 1000 and truncated, so 215.4 becomes 215400.
            return decoder == null ? 0 : (int) (decoder.getDuration() * 1000);
        }
    }

    @Override
    public final void pause() {
        // Only a playing player can be paused; in any other state the call does nothing.
        if (isPlaying() == false) {
            return;
        }
        // Once the state is 1, the writer stays in its sleep loop after its current chunk until
        // resume or stop changes the state.
        setState(1);
        try {
            synchronized (trackLock) {
                audioTrack.pause();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void stop() {
        if (writer != null) {
            // Makes the writer thread exit its loop.
            writer.stopped = true;
            // The thread is not joined; it leaves its loop the next time it checks the flag.
            writer = null;
        }

        // Each lock is taken in turn before its resource is released, so the writer cannot be in
        // the middle of a read or write when the decoder or track is freed.
        setState(0);
        synchronized (decoderLock) {
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
        }

        synchronized (trackLock) {
            if (audioTrack != null) {
                // Calls on an uninitialized track are skipped.
                if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                    audioTrack.pause();
                    audioTrack.flush();
                    audioTrack.stop();
                    audioTrack.release();
                }
                audioTrack = null;
            }
        }

    }

    @Override
    public final void resume() {
        // Only a paused player resumes; the writer thread picks up again on its next 100 ms check.
        if (isPaused()) {
            synchronized (trackLock) {
                try {
                    audioTrack.play();
                    setState(2);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Unlike stop, this also drops the PCM buffer and all three listeners, so no further callbacks
     * reach them.
     */
    public final void release() {
        stop();
        pcmBuffer = null;
        finishListener = null;
        errorListener = null;
        stateListener = null;
    }
}
