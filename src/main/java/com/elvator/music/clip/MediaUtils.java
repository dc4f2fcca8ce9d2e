/*
 * Static helpers around the platform MediaExtractor. They find the first audio track, test for
 * non-AAC audio, copy a time range of raw audio samples to a file, and ask the media scanner to
 * index a file. Every extractor opened here is released in a finally block.
 */
package com.elvator.music.clip;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class MediaUtils {
	
	/**
	 * Sends the media scanner broadcast with a file URI built from the path.
	 */
	public static void scanMediaFile(Context context, String path) {
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    File file = new File(path);
	    Uri contentUri = Uri.fromFile(file);
	    scanIntent.setData(contentUri);
	    context.sendBroadcast(scanIntent);
	}
	
	// 含有 AAC 以外的音频轨道时返回 true
	@TargetApi(16)
	public static boolean hasNonAacAudioTrack(String path) {
		// Becomes true on the first audio track whose MIME type is not AAC. It keeps whatever
		// value it had if opening or reading the file throws.
		boolean supported = false;
		MediaExtractor media = null;
		try {
			media = new MediaExtractor();
			media.setDataSource(path);
			
			for (int index=0; index<media.getTrackCount(); index++) {
				MediaFormat format = media.getTrackFormat(index);
				String mime = format.getString("mime");
				
				if (mime.startsWith("audio")) {
					if (!TextUtils.equals(mime, "audio/mp4a-latm")) {
						supported = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (media != null)
				media.release();
		}
		
		return supported;
	}
	
	@TargetApi(16)
	public static int findAudioTrack(MediaExtractor media) {
		// Returns the index of the first track whose MIME type starts with "audio", or -1 when
		// there is none.
		for (int index=0; index<media.getTrackCount(); index++) {
			MediaFormat format = media.getTrackFormat(index);
			String mime = format.getString("mime");
			if (mime.startsWith("audio")) {
				return index;
			}
		}
		
		return -1;
	}

	/**
	 * start and end are milliseconds and are turned into microseconds. Copying begins at the sync
	 * sample at or before start and may run up to one second past end. Returns true once an audio
	 * track is found and the loop ends without an IOException, and false when there is no audio
	 * track.
	 */
	@TargetApi(16)
	public static boolean extractClip(String source, String output, long start, long end) {
		MediaExtractor media = null;
		BufferedOutputStream bos = null;
		
		try {
			media = new MediaExtractor();
			media.setDataSource(source);
			int audioIndex = findAudioTrack(media);
			
			if (audioIndex >= 0) {
				media.selectTrack(audioIndex);
				
				bos = new BufferedOutputStream(new FileOutputStream(output), 200 * 1024);
				end *= 1000;
				media.seekTo(start * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
				while (true) {
					ByteBuffer bf = ByteBuffer.allocate(200 * 1024);
					int n = media.readSampleData(bf, 0);
					long sampleTime = media.getSampleTime();
					// Stops at the end of data or at a sample at least one second past end. With
					// end 10000, a sample at 10.5 s is still written, but one at 11 s stops the
					// copy.
					if ((sampleTime > end && sampleTime - end >= 1000*1000)|| n <= 0) 
						break;
					byte[] b = new byte[n];
					bf.get(b, 0, n);
					
					bos.write(b);
					media.advance();
				}
				
				return true;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (media != null)
				media.release();
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return false;
	}

}
