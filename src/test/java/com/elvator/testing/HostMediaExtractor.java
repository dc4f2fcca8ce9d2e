/*
 * This shadow lets the app read WAV files through MediaExtractor. setDataSource walks the RIFF
 * chunks, keeps the data chunk as raw PCM and builds one "audio/raw" track format. The other
 * methods share rate, sampleBytes, count and a cursor at, and step over samples of 1024 frames
 * until at reaches count, after which reads return -1. A file that is not RIFF, or whose data
 * chunk comes before fmt, yields no track.
 */
package com.elvator.testing;

import static java.nio.charset.StandardCharsets.US_ASCII;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's media extractor: a WAV file's data chunk in samples of 1024 frames (all sync
 * samples) with their presentation times, as "audio/raw". A file with no audio has no track.
 */
@Implements(MediaExtractor.class)
public class HostMediaExtractor {
    private byte[] data;
    private MediaFormat format;
    /**
     * sampleBytes is the size of one 1024-frame sample, count is the number of samples (the last
     * may be short), and at is the current sample index.
     */
    private int rate, sampleBytes, count, at;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        byte[] file = Files.readAllBytes(new File(path).toPath());
        ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        if (file.length < 12 || !new String(file, 0, 4, US_ASCII).equals("RIFF")) {
            return;
        }
        int channels = 0;
        // The walk starts after the 12-byte RIFF header and skips each 8-byte chunk header plus
        // the chunk size rounded up to even; a 17-byte chunk advances 8 + 18.
        for (int p = 12; p + 8 <= file.length; p += 8 + (b.getInt(p + 4) + 1 & ~1)) {
            String id = new String(file, p, 4, US_ASCII);
            if (id.equals("fmt ")) {
                channels = b.getShort(p + 10);
                rate = b.getInt(p + 12);
                // For mono 16-bit audio, 1024 * 1 * 16 / 8 gives 2048 bytes per sample.
                sampleBytes = 1024 * channels * b.getShort(p + 22) / 8;
            } else if (id.equals("data") && channels > 0) {
                data = Arrays.copyOfRange(file, p + 8, Math.min(file.length, p + 8 + b.getInt(p + 4)));
                // This is a ceiling division: 5000 bytes at 2048 per sample makes 3 samples, the
                // last of 904 bytes.
                count = (data.length + sampleBytes - 1) / sampleBytes;
                format = MediaFormat.createAudioFormat("audio/raw", rate, channels);
                // The duration in microseconds is bytes divided by bytes per frame, divided by
                // rate; 160000 bytes of mono 16-bit audio at 8000 Hz gives 10000000.
                format.setLong(MediaFormat.KEY_DURATION, data.length * 1000000L / (sampleBytes / 1024) / rate);
            }
        }
    }

    @Implementation
    protected int getTrackCount() {
        return format == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // Seeking floors to a 1024-frame boundary and clamps to 0..count; 0.5 s at 8000 Hz is
        // frame 4000, which gives sample 3.
        at = (int) Math.min(count, Math.max(0, timeUs) * rate / 1000000 / 1024);
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (at >= count) {
            return -1;
        }
        // The final sample can be shorter than sampleBytes.
        int n = Math.min(sampleBytes, data.length - at * sampleBytes);
        buffer.position(offset);
        buffer.put(data, at * sampleBytes, n);
        // The limit is set to the end of what was written and the position reset to offset, so the
        // buffer holds exactly the n bytes for the caller.
        buffer.limit(offset + n);
        buffer.position(offset);
        return n;
    }

    @Implementation
    protected long getSampleTime() {
        return at < count ? at * 1024 * 1000000L / rate : -1;
    }

    @Implementation
    protected boolean advance() {
        at = Math.min(count, at + 1);
        return at < count;
    }

    @Implementation
    protected void release() {
    }
}
