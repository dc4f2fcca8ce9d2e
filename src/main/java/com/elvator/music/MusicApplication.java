/*
 * Process-wide application object. onCreate stores the singleton, loads two short sounds into a
 * shared SoundPool, then starts the media scan and the push poll. The play methods do nothing
 * until onCreate has replaced the -1 sound IDs.
 */
package com.elvator.music;

import android.app.Application;
import android.media.AudioManager;
import android.media.SoundPool;

import com.elvator.music.tv.R;
import com.elvator.push.PushPoll;

public class MusicApplication extends Application {
	/**
	 * Up to two sounds can play at once on the music stream.
	 */
	private static SoundPool soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
	private static MusicApplication instance = null;
	private static int downloadCompleteSoundId = -1;
	private static int nextNewsSoundId = -1;
	
	public static MusicApplication getInstance() {
		return instance;
	}
	
	public static void playDownloadCompleteSound() {
		if(downloadCompleteSoundId >=0)
			soundPool.play(downloadCompleteSoundId, 1, 1, 0, 0, 1);
	}

	public static void playNextNewsSound() {
		if(nextNewsSoundId >=0)
			soundPool.play(nextNewsSoundId, 1, 1, 0, 0, 1);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		downloadCompleteSoundId = soundPool.load(this, R.raw.downloadcomplete, 1); 
		nextNewsSoundId = soundPool.load(this, R.raw.next_news, 1); 

		MediaScanner.scanStorageDirs(this);
		// New push messages are asked for at each start, when they are due (PushConfig).
		PushPoll.start(this);
	}
}
