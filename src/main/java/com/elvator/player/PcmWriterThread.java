/*
 * Runs a background loop that feeds decoded PCM from the owner's decoder into its AudioTrack. The
 * loop ends when the decoder finishes or returns nothing, when stop sets the stopped flag, or when
 * the owner becomes idle. Each pass reads one buffer under decoderLock and writes it under
 * trackLock, then waits in 100 ms sleeps while the owner is paused. It also estimates the playback
 * position from the decoder position at the last read plus the time elapsed since that read.
 */
package com.elvator.player;

import android.media.AudioTrack;
import android.os.Process;

final class PcmWriterThread extends Thread {
    final PcmAudioPlayer owner;
    public volatile int position;
    public volatile boolean stopped;
    /**
     * Time of the last successful read; it is zeroed during a pause so that getPosition falls back
     * to the decoder.
     */
    private volatile long lastWriteTime;

    PcmWriterThread(PcmAudioPlayer owner) {
        this.owner = owner;
    }

    private int readChunk() {
        synchronized (owner.decoderLock) {
            if (owner.decoder == null || owner.decoder.isFinished()) {
                owner.setState(3);
                return -1;
            }
            // The two shifts round the sample count down to an even number: 4095 becomes 4094.
            int ret = owner.decoder.readSamples(owner.pcmBuffer) >> 1;
            ret = ret << 1;
            // Zero samples from a decoder that is not finished returns 0; run then stops the track
            // and exits without setting state 3.
            if (ret == 0 && owner.decoder.isFinished()) {
                owner.setState(3);
                return -1;
            }
            position = owner.decoder.getCurrentPosition();
            lastWriteTime = System.currentTimeMillis();
            return ret;
        }
    }

    public final int getPosition() {
        if (lastWriteTime > 0) {
            // Adds the wall-clock milliseconds since the last read, so a position of 10000 read
            // 250 ms ago yields 10250.
            return position + (int) (System.currentTimeMillis() - lastWriteTime);
        }
        synchronized (owner.decoderLock) {
            return owner.decoder == null ? 0 : owner.decoder.getCurrentPosition();
        }
    }

    @Override
    public final void run() {
        // Raises the thread to the audio priority so the track keeps receiving data.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        // Exits once stop() sets stopped or the owner becomes idle.
        while (stopped == false && owner.isIdle() == false) {
            int ret = readChunk();
            if (ret > 0) {
                if (ret > 0) {
                    synchronized (owner.trackLock) {
                        if (owner.audioTrack != null) {
                            // Write errors are reported only when an error listener is set, and a
                            // short write is not retried.
                            int count = owner.audioTrack.write(owner.pcmBuffer, 0, ret);
                            if (AudioTrack.ERROR_BAD_VALUE == count
                                    || AudioTrack.ERROR_INVALID_OPERATION == count) {
                                if (owner.errorListener != null) {
                                    owner.reportError("write error in AudioPlayer.writePCMData with count = "
                                            + count);
                                }
                            }
                        }
                    }
                }
                // While the owner is paused the thread waits here, and zeroing lastWriteTime makes
                // getPosition read the decoder directly until the next read.
                while (owner.isPaused()) {
                    try {
                        Thread.sleep(100);
                        lastWriteTime = 0;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // At end of data or after a failed read, the track is stopped and the thread ends.
                try {
                    synchronized (owner.trackLock) {
                        if (owner.audioTrack != null) {
                            owner.audioTrack.stop();
                        }
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }
}
