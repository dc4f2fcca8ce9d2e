/*
 * Handles the response to a download-link request for the queue entry at the service's current
 * index. The JSON is parsed into a string payload and stored on that SongItem, and a new
 * MusicSource is built from it. The service then plays the song, or calls switchTrack in the same
 * direction when the link is empty or the request failed.
 */
package com.elvator.music;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.music.entity.SongItem;
import com.elvator.music.post.DataResponseIAsyncPostTask;
import com.elvator.push.DataResponse;
import com.elvator.common.Preferences;
import com.elvator.common.Speaker;
import com.elvator.support.Fusion;

import java.util.ArrayList;

final class SongLinkTask extends DataResponseIAsyncPostTask<String> {
	final MusicPlayService service;
	private boolean isAutoComplete;

	public SongLinkTask(MusicPlayService service, boolean isAutoComplete) {
		this.service = service;
		this.isAutoComplete = isAutoComplete;
	}

	@Override
	public final void onComplete() {
		applyDownloadLink(response.getObject());
	}

	@Override
	public final boolean onFail() {
		// Failure takes the same path as an empty link, so the track is skipped rather than
		// playback stopping.
		applyDownloadLink(null);
		return false;
	}

	private void applyDownloadLink(String downloadLink) {
		ArrayList<Object> queue = MusicManager.getInstance().getQueue();
		// Relies on the queue entry at the service's current index being a SongItem.
		SongItem songItem = (SongItem) queue.get(service.currentIndex);
		songItem.setDownloadLink(downloadLink);
		// Built after the link is set, so the new source carries it.
		service.currentSong = new MusicSource(service, songItem);

		boolean reportTrackName = Preferences.getInstance().getValue(
				"reportmusicnameinswicth", false);
		// Manual switches always announce the track, automatic ones only when the preference is on.
		if (!isAutoComplete || reportTrackName) {
			Speaker.getInstance().speak(
					(service.nextDirection ? "下一曲：" : "上一曲：")
							+ service.currentSong.getTitle());
		}

		 // switchTrack gets the same direction and auto-complete flag, so a run of unplayable
		 // songs keeps moving the same way.
		 if (Fusion.isEmpty(downloadLink)) {
			 service.switchTrack(service.nextDirection, isAutoComplete);
		 } else {
			// Under voice control, title and artist are broadcast before playback starts.
			if (service.voiceControlled) {
				service.broadcastSongInfo(service.currentSong.getTitle(),
						service.currentSong.getArtist());
		 	}

			service.playOrSkip();
		}
	}

	@Override
	public final void onJsonParse(String json) {
		// Sets the response that onComplete reads.
		response = JSON.parseObject(json,
				new TypeReference<DataResponse<String>>() {
				});
	}
}
