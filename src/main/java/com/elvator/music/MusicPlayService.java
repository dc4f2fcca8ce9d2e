/*
 * Runs music playback in the background from the shared queue held by MusicManager, using a PCM
 * player for songs it downloads and a system player for local files, URIs and radio streams.
 * Requests come in as start intents (voice search, mood search, skip, seek, pause), remote-key
 * broadcasts, media buttons, shake gestures and direct PlaybackController calls. Most of them end
 * in playSelected or switchTrack, which release the old source, pick an index, build a MusicSource
 * for the queued item and start it. Download callbacks open the cache file once enough audio is
 * buffered, and finish and error callbacks post to playbackHandler to move on. currentIndex,
 * currentSong, currentPlayer, the static volume and the sleep alarm are shared by all these paths,
 * and a runnable reports progress and saves the local position once a second.
 */
package com.elvator.music;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dormeria.CrashHandler;
import com.elvator.common.AppUtils;
import com.elvator.common.Preferences;
import com.elvator.common.Speaker;
import com.elvator.music.dmlive.PagedSourceQuery;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.entity.SongItem;
import com.elvator.music.kw.KWSongItem;
import com.elvator.music.kw.KwFetchThread;
import com.elvator.music.kw.KwListRequest;
import com.elvator.music.kw.KwMusicItem;
import com.elvator.music.kw.KwRequest;
import com.elvator.music.kw.KwSearchRequest;
import com.elvator.music.kw.KwSession;
import com.elvator.music.qq.QqSongPageLoader;
import com.elvator.music.tv.R;
import com.elvator.player.BasePlayer;
import com.elvator.player.OnErrorListener;
import com.elvator.player.OnFinishListener;
import com.elvator.player.OnStateChangeListener;
import com.elvator.player.PcmAudioPlayer;
import com.elvator.player.SystemPlayer;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListFragment.RefreshRequestHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * The service is its own listener for audio focus, for the finish, error and state callbacks of
 * both players and for MusicSource download progress, and it is the PlaybackController that
 * onCreate hands to MusicManager.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class MusicPlayService extends Service implements AudioManager.OnAudioFocusChangeListener, 
		OnFinishListener, OnErrorListener, OnStateChangeListener, MusicStateListener, PlaybackController {

	// 播放位置存储
	private PlayPosStore playPosStore = null;
	// 是否获得了音频驱动权
	boolean audioFocusRequested = false;
	// 播放方向
	boolean nextDirection = false;
	
	// 音频管理
	AudioManager audioManager = null;
	
	/**
	 * Acquired in onCreate and released in onDestroy; it stays null if it could not be created,
	 * and onDestroy then skips the release.
	 */
	private PowerManager.WakeLock wakeLock = null;
	
	/**
	 * Set by the voice-command intents and not cleared anywhere in this class; while set,
	 * switchTrack broadcasts the name of each new song.
	 */
	boolean voiceControlled = false;
	
	/**
	 * Both players are created once in onCreate, and currentPlayer always points at one of them or
	 * is null.
	 */
	private PcmAudioPlayer pcmPlayer = null;
	private SystemPlayer systemPlayer = null;
	// 当前播放器
	BasePlayer currentPlayer = null;
	// 当前播放歌曲
	MusicSource currentSong = null;
	
	/**
	 * Returns null, so the service can only be started, not bound; clients reach it through
	 * MusicManager.getController().
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		 CrashHandler.install(this);
		 
		 playPosStore = PlayPosStore.getInstance(this);
		 
		try {
			// Not reference counted, so the single release in onDestroy frees the lock however
			// many times it was acquired.
			wakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();
		} catch (Exception e) {
			wakeLock = null;
		}
		pcmPlayer = new PcmAudioPlayer();
		pcmPlayer.setFinishListener(this);
		pcmPlayer.setErrorListener(this);
		pcmPlayer.setStateListener(this);
		
		systemPlayer = new SystemPlayer();
		systemPlayer.setFinishListener(this);
		systemPlayer.setErrorListener(this);
		systemPlayer.setStateListener(this);
	
		// Cleared again in onDestroy, so MusicManager never keeps a controller for a destroyed
		// service.
		MusicManager.getInstance().setController(this);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The volume is a percentage from 0 to 100, which applyVolume turns into a player gain of
		// volume / 100.
		volume = prefs.getInt("music_volume", 100);
		
		IntentFilter filter = new IntentFilter();
		// The top-level receiver: it pauses for a call and resumes after it, and reports media eject.
		phoneStateReceiver = new com.elvator.music.PhoneStateReceiver(this, (byte) 0); 
		filter.addAction("android.intent.action.PHONE_STATE");
		filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
		// Screen on and off events are only added on two specific device models, where the
		// receiver uses them to switch the shake listener on and off.
		if ("HUAWEI_HUAWEI B199_B199".equals(AppUtils.getDeviceInfo())
				|| "Xiaomi_HM NOTE 1LTEW_dior".equals(AppUtils.getDeviceInfo())) {
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
		}
		registerReceiver(phoneStateReceiver, filter);

		IntentFilter ejectFilter = new IntentFilter();
		ejectFilter.addAction("android.intent.action.MEDIA_EJECT");
		// Media eject intents carry a file URI, so the filter has to declare the file scheme or it
		// would match none of them.
		ejectFilter.addDataScheme("file");
		registerReceiver(phoneStateReceiver, ejectFilter);
		
		// Notification id 1 keeps the service in the foreground; onDestroy removes it with
		// stopForeground(true).
		startForeground(1, new Notification());
		
		
		// The companion speech service is bound only when its package is installed, and onDestroy
		// unbinds it through the same shared connection.
		if (AppUtils.isAppInstalled(this, getPackageName()) && AppUtils.isAppInstalled(this,"com.elvator.phoneapp.tv")) {
			bindService(new Intent("com.elvator.phoneapp.SpeakServiceForApp").setPackage("com.elvator.phoneapp.tv"),
					MusicManager.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// On one device model the shake listener starts only with the screen on; later screen
		// events add and remove it.
		if ("HUAWEI_HUAWEI B199_B199".equals(AppUtils.getDeviceInfo())) {// 不锁屏时才注册
			if( ((PowerManager) getSystemService(POWER_SERVICE)).isScreenOn() ){
				registerShakeListener();
			}
		} else {
			registerShakeListener();
		}		
	    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The guard makes the remote-key receiver and the media-button receiver register only
		// once; onDestroy unregisters both and clears it.
		if (!receiverRegistered) {
			IntentFilter remoteKeyFilter = new IntentFilter();
			remoteKeyFilter.addAction("com.elvator.music.REMOTE_KEY");
			registerReceiver(remoteKeyReceiver, remoteKeyFilter);
			if (audioManager != null) {
				audioManager.registerMediaButtonEventReceiver(MEDIA_BUTTON_RECEIVER);
			}
			receiverRegistered = true;
		}
	}

	
	private SensorManager sensorManager;
	private Sensor accelerometer;
	// ----------------------------------摇一摇切歌------------------------------------------
	float lastAccelX = 0.0f;
	float lastAccelY = 0.0f;
	float lastAccelZ = 0.0f;
	/**
	 * Starts at 0, so the first sample divides by the whole clock value and yields a change far
	 * too small to count as shaking.
	 */
	long lastShakeSampleTime;// 上次采样的时间
	//
	long lastShakeTime = 0;// 上次处理传感器事件的时间
	/**
	 * The number of strong samples in a row; the seventh one triggers a skip, and any calm sample
	 * resets it.
	 */
	int shakeCount = 0;
	boolean shakeTriggered = false;// 本次晃动是否已经触发动作
	
	/**
	 * Each axis change is divided by the milliseconds since the last sample, the magnitude by
	 * timeSpan again, then scaled by 10000; for example a change of 14 on one axis over 100 ms
	 * gives 14 / 100 / 100 * 10000 = 14, which counts, while 7 gives 7 and resets the count.
	 */
	private SensorEventListener shakeListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		/**
		 * 下面的小算法简化后为： 两次采样时间间隔的加速度变化量为：deltaA = aNew - aOld 除以采样时间间隔deltaT，可得速度变化率deltaV=deltaA/deltaT。
		 * 也就是说deltaV=（aNew-aOld）/deltaT。 又由于实际物理意义不大，令dV=deltaV*10000，dV：可理解为抽象的速度变化。合速度算法： sqrt( x * x + y * y + z * z ),>=10时才算。
		 */
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (!Preferences.getInstance().getBoolean("YYY_Open", false)) {// 如果摇一摇开关关闭
				return;
			}
			long stampTime = System.currentTimeMillis();
			long timeSpan = stampTime - lastShakeTime;
			// A dropped event does not move the baseline, so the next accepted sample is compared
			// with the last accepted one.
			if (timeSpan < 70) {// 采样间隔小于70ms不做处理
				return;
			}
			lastShakeTime = stampTime;
			/* 获取三轴值 */
			final float newAccelX = event.values[0];
			final float newAccelY = event.values[1];
			final float newAccelZ = event.values[2];
			/* 此算法步骤为 sqrt( x * x + y * y + z * z ) 即为幅力合速度 */
			float accelX = (newAccelX - lastAccelX) / (System.currentTimeMillis() - lastShakeSampleTime);
			float accelY = (newAccelY - lastAccelY) / (System.currentTimeMillis() - lastShakeSampleTime);
			float accelZ = (newAccelZ - lastAccelZ) / (System.currentTimeMillis() - lastShakeSampleTime);

			lastAccelX = newAccelX;
			lastAccelY = newAccelY;
			lastAccelZ = newAccelZ;
			lastShakeSampleTime = System.currentTimeMillis();

			double deltaV = Math.sqrt(accelX * accelX + accelY * accelY + accelZ * accelZ) / timeSpan;
			deltaV *= 10000;
			if (deltaV  < 10) {
				shakeTriggered = false;// 晃动停止以后，触发开开关
				shakeCount = 0;
				return;
			}
			shakeCount++;
			// shakeTriggered lets one continuous shake skip only once; it is cleared only by a
			// sample below the threshold.
			if (shakeCount >= 7 && !shakeTriggered) {
				shakeTriggered = true;
				// A shake skips only while something is playing; the short vibration is on unless
				// the "YYYvibrate_Open" preference turns it off.
				if (currentPlayer != null && currentPlayer.isPlaying()){
					if(Preferences.getInstance().getBoolean("YYYvibrate_Open", true)) {
						((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(new long[]{0, 50, 50, 60}, -1);
					}
					// Counts as a manual skip, so the sleep timer restarts and the next title is
					// announced.
					switchTrack(true, false);
				}
			}
		}
	};

	/**
	 * Game-rate sampling; events closer than 70 ms are thrown away by the listener anyway.
	 */
	public final void registerShakeListener() {
		sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	public final void unregisterShakeListener() {
		sensorManager.unregisterListener(shakeListener);
    }

	// ----------------------------------摇一摇切歌------------------------------------------
	private BroadcastReceiver remoteKeyReceiver = new BroadcastReceiver() {
		// The "CMD_PARMA" extra picks pause/resume, previous or next; any other value is ignored.
		@Override
		public void onReceive(Context context, Intent intent) {
			String cmdParam = intent.getStringExtra("CMD_PARMA");
			if ("CMD_PALY_PAUSE".equals(cmdParam)) {
				togglePause();
			} else if ("CMD_PREV".equals(cmdParam)) {
				playPrevious();
			} else if ("CMD_NEXT".equals(cmdParam)) {
				playNext();
			}
		}
	};

	private boolean receiverRegistered = false;
	
	/**
	 * Registered with the AudioManager in onCreate so headset and media keys reach this receiver,
	 * and unregistered in onDestroy.
	 */
	private final static ComponentName MEDIA_BUTTON_RECEIVER = new ComponentName("com.elvator.music.tv", HeadSetHookReceiver.class.getName());
	
	/**
	 * The "Music_AutoSleep" preference stores an index into this array and SLEEP_LABELS, which run
	 * in step; index 0 means no sleep timer.
	 */
	private final static int[] SLEEP_MINUTES = {0, 5, 10, 15, 20, 30, 45, 60, 90, 120};
	
	public final static int[] SLEEP_LABELS = { 
			R.string.no_auto_sleep,//0
			R.string.auto_sleep_5min,//5
			R.string.auto_sleep_10min,//10
			R.string.auto_sleep_15min,//15
			R.string.auto_sleep_20min,//20
			R.string.auto_sleep_30min,//30
			R.string.auto_sleep_45min,//45
			R.string.auto_sleep_60min,//60
			R.string.auto_sleep_90min,//90
			R.string.auto_sleep_120min, };//120
		
	// 加载更多完成后更新播放队列，其他消息切换到下一首
	@SuppressLint("HandlerLeak")
	Handler playbackHandler = new Handler() {
		// what 1 comes from KwFetchThread after a further page has loaded, and rebuilds the queue
		// from the grown result while keeping currentIndex; the empty messages posted by onError
		// and onFinished take the else branch, so advancing always runs on the main thread.
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				List<KWSongItem> items = (List<KWSongItem>) MusicManager.getInstance()
						.getSongList().getResult();
				MusicManager.getInstance().setQueueWithIndex(items, currentIndex);
			} else {
				// 切换到下一首
				switchTrack(true, true);
			}
		}
	};
	@SuppressLint("HandlerLeak")
	Handler searchResultHandler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			// Receives KwSession fetch results and local search matches; only what 1 is handled.
			if (msg.what == 1) {
				if (msg.obj instanceof KwListRequest
						|| msg.obj instanceof KwSearchRequest) {
					KwRequest result = (KwRequest) msg.obj;
					List<Object> songs = (List<Object>) result.getResult();
					// An empty list has nothing to play, as a failed fetch.
					if (songs.isEmpty()) {
						return;
					}
					// A list request starts at a random song, and a search starts at its first
					// hit.
					if (!(msg.obj instanceof KwSearchRequest)) {
						currentIndex = random.nextInt(songs.size());
					} else {
						currentIndex = 0;
					}
					
					MusicManager.getInstance().setQueueWithIndex(songs, currentIndex);
					
					Object item = songs.get(currentIndex);

					
					// When the result holds list entries instead of songs, the chosen entry is
					// fetched again through this same handler until a list of songs arrives.
					if (item instanceof KwMusicItem) {
						KwMusicItem rankItem = (KwMusicItem) item;
						KwListRequest request = new KwListRequest(rankItem);
						KwSession.startFetch(MusicPlayService.this, request, searchResultHandler);
					} else if (item instanceof KWSongItem) {
						KWSongItem song = (KWSongItem) item;
						broadcastSongInfo(song.getName(), song.getArtist());

						// Keeps the request so loadMoreItems can ask it for the next page later.
						MusicManager.getInstance().setSongList(result);
						playSelected();
					}
				} else if (msg.obj instanceof LocalSongItem) {
					LocalSongItem item = (LocalSongItem)msg.obj;
					List<LocalSongItem> songs = new ArrayList<LocalSongItem>();
					songs.add(item);
					
					broadcastSongInfo(item.title, item.artist);
					
					currentIndex = 0;
					
					// A local match becomes a one-song queue with id -1, which no playlist reload
					// matches.
					MusicManager.getInstance().setQueueWithId(songs, -1);
					playSelected();
				}
			}
		}
	};
	@SuppressLint("HandlerLeak")
	private Handler seekHandler = new Handler() {
		// scheduleSeek replaces any waiting message, so a burst of seeks ends in one seek to the
		// last position, 150 ms after the last request.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// seek
				final int pos = msg.arg1;
				if (currentPlayer != null) {
					// The spoken position is only announced when the player really moves.
					if (currentPlayer.getPosition() != pos) {
						currentPlayer.seekTo(pos);
						Speaker.getInstance().speak("[n2]" + (AppUtils.formatTime(pos)));
					}
					// seekPending is only cleared when a player exists, so with no player
					// getPosition() keeps returning the pending position.
					seekPending = false;
				}
				break;
			}
		}
	};
	
	/**
	 * Voice clients receive the title under "musicName" and the artist under "songName".
	 */
	void broadcastSongInfo(String songTitle, String artist) {
		Intent intent = new Intent("com.elvator.dmvoice.musicMessage");
		intent.putExtra("musicName", songTitle);
		intent.putExtra("songName", artist);
		sendBroadcast(intent);
	}
	
	boolean seekPending = false;
	int pendingSeekPosition = 0;
	
	private SharedPreferences prefs = null;
	
	/**
	 * Returns false and leaves everything else alone when the queue is null or empty. In loop mode
	 * (1) with 5 tracks, index 4 forward gives (4 + 1) % 5 = 0 and index 0 backward gives (0 + 5 -
	 * 1) % 5 = 4; mode 2 picks at random; mode 3 keeps the index when a song completes on its own;
	 * any other mode goes to 0.
	 */
	boolean switchTrack(boolean forward, boolean isAutoComplete) {
		boolean result = false;
		nextDirection = forward;
		
		// The old source is released before the index changes, so its late download callbacks find
		// currentSong changed and stop themselves.
		releasePlayer();
		// Only switches made by the user push the sleep alarm back; automatic advances leave it
		// running.
		if (!isAutoComplete) {
			restartSleepTimer();
		}
		
		ArrayList<Object> localTrackList = MusicManager.getInstance().getQueue();
		if ((localTrackList != null) && localTrackList.size() != 0) {
			int trackCount = localTrackList.size();
			int playMode = Preferences.getInstance().getInt("music_play_mode", 1);
			switch (playMode) {
			case 1:// 循环播放:
				currentIndex = forward ? ((currentIndex + 1) % trackCount) : 
					((currentIndex + trackCount - 1) % trackCount);
				break;
			case 2:// 随机播放
				Random random = new Random();
				currentIndex = trackCount > 1 ? random.nextInt(trackCount) : 0;
				break;
			case 3: {// 单曲循环
				if (!isAutoComplete) {
					currentIndex = forward ? ((currentIndex + 1) % trackCount) : 
						((currentIndex + trackCount - 1) % trackCount);
				}
				break;
			}
			default: {
				currentIndex = 0;
			}
			}
			currentSong = new MusicSource(this, localTrackList.get(currentIndex));
			
			MusicManager.getInstance().setCurrentIndex(currentIndex);
			
			Object item = localTrackList.get(currentIndex);
			// A SongItem with no download link first fetches its play URL; SongLinkTask gets the
			// isAutoComplete flag to carry on from there.
			if (item instanceof SongItem && Fusion.isEmpty(((SongItem) item).getDownloadLink())) {
				SongItem song = (SongItem) item;
				SongLinkTask task = new SongLinkTask(this, isAutoComplete);
				MusicApi.requestPlayUrlAsync(song.getType(), song.getId(), task);
			} else if (item instanceof TitledUri) {
				useSystemPlayer();
				
				TitledUri uriItem = (TitledUri) item;
				systemPlayer.playUri(this, uriItem.getUri());
			} else {
				// While MusicManager reports itself active, a sound plays in place of the spoken
				// title.
				if (MusicManager.getInstance().isActive()) {
					MusicApplication.playNextNewsSound();
				} else {
					boolean reportsong = Preferences.getInstance().getBoolean("reportmusicnameinswicth", false);
					// Automatic advances are announced only when the "reportmusicnameinswicth"
					// preference is on; manual switches always are.
					if (!isAutoComplete || reportsong) {
						Speaker.getInstance().speak((forward ? "下一曲：" : "上一曲：") + currentSong.getTitle());
					}
				}
				if (voiceControlled) {
					broadcastSongInfo(currentSong.getTitle(), currentSong.getArtist());
				}
				playOrSkip();
			}
			// Called on every switch, so the next page is fetched while a few tracks are still
			// left.
			loadMoreItems();
			result = true;
		}
		return result;
	}
	
	/**
	 * While seekPending is set, getPosition reports the target; a seek to 90000 therefore reads
	 * 90000 until seekHandler applies it 150 ms later.
	 */
	private void scheduleSeek(int position) {
		if (seekHandler.hasMessages(1)) {
			seekHandler.removeMessages(1);
		}
		Message msg = seekHandler.obtainMessage(1, position, 0);
		seekHandler.sendMessageDelayed(msg, 150);
		seekPending = true;
		pendingSeekPosition = position;
	}
	
	final Random random = new Random();

	
	
	@Override
	public final int getPosition() {
		if (seekPending) {
			return pendingSeekPosition;
		} else {
			return currentPlayer == null ? 0 : currentPlayer.getPosition();
		}
	}

	/**
	 * Maps a mood word to a list id and fetches that list through searchResultHandler, which then
	 * starts a random song from it.
	 */
	private void searchByMood(String mood) {
		HashMap<String, Integer> moodMap = new HashMap<String, Integer>();
		
		moodMap.put("伤感", 140);
		moodMap.put("思念", 240414);
		moodMap.put("温暖", 141);
		moodMap.put("治愈", 240413);
		moodMap.put("郁闷", 142);
		moodMap.put("怀旧", 88116);
		moodMap.put("开心", 143);
		moodMap.put("甜蜜", 88114);
		moodMap.put("疲惫", 144);
		moodMap.put("兴奋", 88115);
		moodMap.put("寂寞", 145);
		moodMap.put("励志", 88113);
		moodMap.put("安静", 146);
		
		// Any other mood has no id: there is nothing to fetch.
		Integer id = moodMap.get(mood);
		if (id == null) {
			return;
		}
		
		KwListRequest request = new KwListRequest("sub_list");
		request.setDigest("5");
		request.setItemId(id);
		KwSession.startFetch(this, request, searchResultHandler);
	}
	
	/**
	 * pos is an index into the current queue; onStartCommand handles this intent in its default
	 * branch, which plays that item.
	 */
	public static void launch(Context context, int pos) {
		Intent intent = new Intent(context, MusicPlayService.class);
		intent.putExtra("positiontoplay", pos);
		context.startService(intent);
	}

	/**
	 * Asks for focus again every 3 seconds until it is granted or audioFocusRequested is cleared.
	 */
	private Runnable audioFocusRetry = new Runnable() {
		@Override
		public final void run() {
			if (audioFocusRequested) {
				if (audioManager.requestAudioFocus(MusicPlayService.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					playbackHandler.postDelayed(this, 3000);
				}
			}
		}
	};

	@Override
	public void onAudioFocusChange(int focusChange) {
		if ("Xiaomi_HM NOTE 1LTEW_dior".equals(AppUtils.getDeviceInfo())) {
			return;
		}
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			applyVolume();
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
		case AudioManager.AUDIOFOCUS_LOSS:
			if (volume > 10 && currentPlayer != null && currentPlayer.isPlaying()) {
				try {
					currentPlayer.setVolume(0.1f, 0.1f);
				} catch (Exception e) {
				}
			}
			break;
		}
	}

	/**
	 * 获取在线歌曲已缓冲的时长
	 */
	private int bufferedDuration() {
		// currentSong is used without a null check, so callers need a current song.
		int duration = (currentPlayer == null) ? 0 : currentPlayer.getDuration();
		long downloaded = currentSong.getSize();
		long fileLength = currentSong.getCacheFileLength();
		if (fileLength > 0) {
			// Scales the player's duration by the share of the cache file downloaded so far. For
			// example, 120000 ms with 1,000,000 of 4,000,000 bytes downloaded gives 30000 ms.
			// Returns 0 while there is no cache file or it is empty.
			return (int) (duration * downloaded / fileLength);
		}
		return 0;
	}

	/**
	 * Stops the other player before switching, so the two players never play together; it does
	 * nothing when the PCM player is already current.
	 */
	private void usePcmPlayer() {
		if (currentPlayer != null) {
			if (currentPlayer == pcmPlayer) {
				return;
			}
			currentPlayer.stop();
		}
		currentPlayer = pcmPlayer;
	}

	/**
	 * Same as usePcmPlayer, but switching to the system player.
	 */
	private void useSystemPlayer() {
		if (currentPlayer != null) {
			if (currentPlayer == systemPlayer) {
				return;
			}
			currentPlayer.stop();
		}
		currentPlayer = systemPlayer;
	}
	
	/**
	 * Clearing currentSong first lets onDownloadProgress ignore callbacks from the old source.
	 */
	private void releasePlayer() {	
		// Exceptions from stopping are swallowed, so callers always go on to start the next
		// source.
		try {
			if(currentSong != null) {
				currentSong.stop();
				currentSong = null;
			}
			if (currentPlayer != null) {
				currentPlayer.stop();
				currentPlayer.stop();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Acts only when fewer than 5 items are left from the current index, for example size 20 and
	 * index 16. The kind of the current item picks the source: a KW page is fetched on a thread
	 * and delivered to playbackHandler, while the other two loaders append straight into this same
	 * queue list.
	 */
	private void loadMoreItems() {
		final ArrayList<Object> list = MusicManager.getInstance().getQueue();
		if (list.size() - currentIndex < 5 && list.size() > currentIndex) {
			if (list.get(currentIndex) instanceof KWSongItem) {
				KwRequest songList = MusicManager.getInstance().getSongList();
				KwRequest request = null;
				if (songList != null && songList instanceof KwSearchRequest) {
					KwSearchRequest searchRequest = (KwSearchRequest) songList;
					request = searchRequest.hasMore() ? searchRequest.nextPage() : null;
				} else if (songList != null && songList instanceof KwListRequest) {
					KwListRequest listRequest = (KwListRequest) songList;
					request = listRequest.hasMore() ? listRequest.updateStart() : null;
				}
				if (request != null) {
					searchThread = new KwFetchThread(this, request, playbackHandler);
					searchThread.start();
				}
			} else if (list.get(currentIndex) instanceof SongItem) {
				final QqSongPageLoader loader = MusicManager.getInstance().getQqApi();
				if (loader != null && loader.hasNextPage()) {
					loader.setRefreshHandler(new RefreshRequestHandler() {
						@SuppressWarnings("unchecked")
						@Override
						public void onRefreshRequest(Object data) {
							List<SongItem> items = (List<SongItem>) data;
							list.addAll(items);
						}
					});
					loader.loadNextPage();
 				}
			} else if (list.get(currentIndex) instanceof BaseItem) {
				final PagedSourceQuery liveHandle = MusicManager.getInstance().getLiveHandle();
				if (liveHandle != null && liveHandle.hasMore()) {
					liveHandle.setRefreshRequestHandler(new RefreshRequestHandler() {
						public void onRefreshRequest(Object data) {
							List<BaseItem> items = (List<BaseItem>)data;
							for (int i = 0; i < items.size(); i++) {
								BaseItem item =  items.get(i);
								// Live items without a download URL are left out, so the queue
								// gains only playable entries.
								if (!TextUtils.isEmpty(item.getDownloadUrl())) {
									list.add(item);
								}
							}
						}
					});
					liveHandle.load();
				}
			}	
		}
	}

	
	/**
	 * Cancelled by playSelected, so a page fetched for the old queue does not replace the new one.
	 */
	private KwFetchThread searchThread;
	/**
	 * The last duration read from the player; the seek intent keeps the old value when no player
	 * exists.
	 */
	private int trackDuration;
	/**
	 * The start offset in ms for the next local file, set by the start intent and cleared by
	 * playSelected once it has been used.
	 */
	private int lastPosition = 0;
    /**
     * Index of the current item in MusicManager's queue; the methods that change it copy it back
     * through setCurrentIndex.
     */
    int currentIndex;
	
	/**
	 * Net songs either stream as radio on the system player or are downloaded, and
	 * onDownloadProgress opens them on the PCM player; a local song's display name is its file
	 * path.
	 */
	final void playOrSkip() {
		if (currentSong.isNetSong()) {
			if (currentSong.isRadioFm()) {
				useSystemPlayer();
				systemPlayer.playTrack(currentSong);
			} else {
				usePcmPlayer();
				currentSong.startDownload(this);
			}
		} else {
			final File songFile = new File(currentSong.getDisplayName());
			if (songFile.exists()) {
				useSystemPlayer();
				currentPlayer.open(songFile.getAbsolutePath());
			} else {
				final ArrayList<Object> list = MusicManager.getInstance().getQueue();
				if (list != null && currentIndex >= 0 && list.size() > currentIndex) {
					// A missing local file is removed from the queue before advancing, so
					// switchTrack does not land on it again; loop-all steps on from the index
					// before it, so the item that moved into its place is not skipped.
					list.remove(currentIndex);
					if (Preferences.getInstance().getInt("music_play_mode", 1) == 1) {
						currentIndex--;
					}
				}
				switchTrack(true, true);
			}
		}
	}

	/**
	 * 设置播放器音量
	 */
	private void applyVolume() {
		// For example, volume 70 sets both channels to 0.7; failures from the player are ignored.
		if (currentPlayer != null) {
			try {
				float v = (volume / 100f);
				currentPlayer.setVolume(v, v);
			} catch (Exception e) {
			}
		}
	}

	final Handler mainHandler = new Handler();
	/**
	 * Removing its own callbacks first means repeated posts from playSelected still leave a single
	 * loop running once a second.
	 */
	final Runnable progressSaver = new Runnable() {
		@Override
		public final void run() {
			mainHandler.removeCallbacks(progressSaver);
			if (currentPlayer != null && currentPlayer.isPlaying()) {
				// Progress is not reported during a pending seek, so the screen does not jump back
				// before the seek lands.
				if (MusicManager.getInstance().getListener() != null && !seekPending) {
					String title = currentSong.getTitle();
					int duration = currentPlayer.getDuration();
					int position = currentPlayer.getPosition();
					MusicManager.getInstance().getListener().onProgress(title, duration, position);
				}
				// For local songs the queue id, path and position are saved every second, so
				// playback can be restored at that point.
				if (currentSong != null && !currentSong.isNetSong()) {
					Preferences.getInstance().put("PlaylistID", String
							.valueOf(MusicManager.getInstance().getQueueId()));// 当前播放列表ID
					Preferences.getInstance().put("LastSongPath", currentSong.getDisplayName());// 当前播放路径
					Preferences.getInstance().put("LastPosition", getPosition());// 当前播放位置
					Preferences.getInstance().save();
					if (MusicManager.getInstance().getCallback() != null) {
						MusicManager.getInstance().getCallback().handleRightFling();
					}
				}
			}
			mainHandler.postDelayed(this, 1000);
		}
	};

	boolean pausedForCall = false;

	private BroadcastReceiver phoneStateReceiver = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.elvator.dmvoice.searchmusic".equals(intent.getAction())) {
				int searchType = intent.getIntExtra("searchType", 0);
				voiceControlled = true;
				if (searchType == 0) {
					final String singer = intent.getStringExtra("singer");
					final String songName = intent.getStringExtra("songname");
					final ArrayList<LocalSongItem> songs = MediaScanner.songs;
					if (songs.size() == 0) {
						MediaScanner.loadAllSongs(this);
					}
					if (AppUtils.isStorageReady(this) && songs.size() > 0) {
						// Local matching runs on a worker thread and hands its result to
						// searchResultHandler on the main thread. With both a name and a singer it
						// needs an exact match of both; otherwise a title containing the name or
						// an exact singer wins, and the first match in list order is used.
						new Thread(new Runnable() {
							@Override
							public void run() {
								boolean singerAndName = !TextUtils.isEmpty(songName) && !TextUtils.isEmpty(singer);
								LocalSongItem item = null;
								
								for (LocalSongItem l : songs) {
									if (singerAndName) {
										if (songName.equals(l.title) && singer.equals(l.artist)) {
											item = l;
											break;
										}
									} else {
										if (!TextUtils.isEmpty(songName) && l.title.contains(songName)) {
											item = l;
											break;
										}
										
										if (!TextUtils.isEmpty(singer) && singer.equals(l.artist)) {
											item = l;
											break;
										}
									}
								}
								// No local match falls back to an online search on singer and name
								// joined together.
								if (item == null) {
									KwSearchRequest request = new KwSearchRequest((singer == null ? "" : singer) + (songName == null ? "" : songName));
									KwSession.startFetch(MusicPlayService.this, request, searchResultHandler);
								} else {
									Message msg = new Message();
									msg.obj = item;
									msg.what = 1;
									searchResultHandler.sendMessage(msg);
								}
							}
						}).start();
					} else {
						KwSearchRequest request = new KwSearchRequest((singer == null ? "" : singer) + (songName == null ? "" : songName));
						KwSession.startFetch(MusicPlayService.this, request, searchResultHandler);					
					}
				} else if (searchType == 1) {
					final String mood = intent.getStringExtra("content");
					// 根据心情查询歌曲
					searchByMood(mood);
				} else {
					// Any other search type plays a random local song, or a random mood list when
					// storage is not ready or no songs are found.
					ArrayList<LocalSongItem> songs = MediaScanner.songs;
					if (songs.size() == 0) {
						MediaScanner.loadAllSongs(this);
						songs = MediaScanner.songs;
					}
					if (AppUtils.isStorageReady(this) && songs.size() > 0) {
						int pos = random.nextInt(songs.size());
						currentIndex = pos;
						
						MusicManager.getInstance().setQueueWithId(songs, -1);
						
						LocalSongItem item = songs.get(pos);
						String singer = item.artist;
						if (singer == null || singer.contains("unknown") ) {
							singer = "未知";
						}
						broadcastSongInfo(item.title, singer);
						playSelected();
					} else {
						String[] moodList = {"伤感", "怀旧", "励志", "兴奋", "甜蜜", "安静", "寂寞", "疲惫", "治愈", "开心", 
								"思念", "郁闷", "温暖"};
						// Math.random() is below 1, so the index runs from 0 to 12 and stays
						// inside the 13 moods.
						int pos = (int) (Math.random() * 13);
						searchByMood(moodList[pos]);
					}
				}
			} else if ("com.elvator.music.switchplayerstate".equals(intent.getAction())) {
				togglePause();
			} else if ("com.elvator.music.quickstart".equals(intent.getAction())) {
				// Toggles when a song is playing or paused, and otherwise opens the list screen in
				// a new task.
				if (currentPlayer != null && (currentPlayer.isPlaying() || currentPlayer.isPaused())) {
					togglePause(); // 切换播放或暂停状态
				} else {
					Intent i = new Intent(this, MusicList.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					startActivity(i);
				}
			} else if ("com.elvator.dmvoice.playnext".equals(intent.getAction())) {
				voiceControlled = true;
				int isNext = intent.getIntExtra("isNext", 0);
				// isNext 0 means forward; a queue of fewer than 2 songs only gets a spoken reply.
				if (MusicManager.getInstance().getQueue().size() < 2) {
					if (isNext == 0 ) {
						Speaker.getInstance().speakNow("没有下一首了！");
					} else {
						Speaker.getInstance().speakNow("没有上一首了！");
					}
				} else {
					switchTrack(isNext == 0, false);
				}
			} else if ("com.elvator.dmvoice.playspeed".equals(intent.getAction())) {
				voiceControlled = true;
				int speedType = intent.getIntExtra("speedType", 0);
				// Reads the position through the controller, so a pending seek target counts as
				// the current position and repeated jumps add up.
				int currentPosition = MusicManager.getInstance().getController().getPosition();	
				int setPosition;
				if (currentPlayer != null) {
					trackDuration = currentPlayer.getDuration(); 
				}
				if (speedType == 1) {
					setPosition = currentPosition - 15000;
				} else {
					setPosition = currentPosition +15000;
				}
				// A forward jump past the end of the track lands
				// 2 s before it. For example, duration 180000 and position 170000 gives 178000. A
				// backward jump below 0 is clamped to 0.
				if (trackDuration > 2000 && setPosition > trackDuration) {
					setPosition = trackDuration - 2000;
				} else if (setPosition < 0) {
					setPosition = 0;
				}
				MusicManager.getInstance().getController().seekTo(setPosition);
			} else {
				// The default branch plays the queue item at "positiontoplay", starting a local
				// file at "LastPosition" ms.
				currentIndex = intent.getIntExtra("positiontoplay", 0);
				
				MusicManager.getInstance().setCurrentIndex(currentIndex);
				
				lastPosition = intent.getIntExtra("LastPosition", 0);
				playSelected();
			}
		}
		return START_STICKY;
	}

	
	
	/**
	 * Does nothing when currentIndex is out of range. Otherwise it resets the sleep timer, stops
	 * any page fetch, starts the item by its kind, posts progressSaver and then deals with audio
	 * focus and volume.
	 */
	final void playSelected() {
		ArrayList<Object> localTrackList = MusicManager.getInstance().getQueue();
		if (currentIndex >= 0 && localTrackList.size() > currentIndex) {
			MusicManager.getInstance().setCurrentIndex(currentIndex);
			releasePlayer();
			restartSleepTimer();
			if (searchThread != null && searchThread.isAlive()) {
				searchThread.cancel();
			}
			Object currentTrack = localTrackList.get(currentIndex);
			if (currentTrack instanceof KWSongItem) {
				currentSong =  new MusicSource(this, (KWSongItem)currentTrack);
				currentSong.startDownload(this);
				mainHandler.post(progressSaver);
				loadMoreItems();
			} else if (currentTrack instanceof LocalSongItem) {
				currentSong =  new MusicSource(this, (LocalSongItem)currentTrack);
				final File songFile = new File(currentSong.getDisplayName());
				if (songFile.exists()) {
					useSystemPlayer();
					// A position saved on pause wins over the "LastPosition" extra. It is consumed
					// here, so the next open of the same file starts from 0 unless it is saved again.
					int savedPos = playPosStore.getPos(currentSong.getDisplayName());
					if (savedPos > 0) {
						lastPosition = savedPos;
						playPosStore.removePos(currentSong.getDisplayName());
					}
					currentPlayer.open(currentSong.getDisplayName());
					// A resumed file starts 2 s early, for example a saved 65000 gives 63000;
					// positions up to 2000 start at 0, and no seek is made when the position is
					// not below the duration.
					if (currentPlayer.getDuration() > lastPosition) {
						if (lastPosition > 2000) {
							currentPlayer.seekTo(lastPosition - 2000);
						} else {
							currentPlayer.seekTo(0);
						}
					}
					// Cleared so the offset is used once and does not apply to the next file.
					lastPosition = 0;
					mainHandler.post(progressSaver);
				} else {
					Speaker.getInstance().speakNow("文件不存在");
				}
			} else if (currentTrack instanceof StringPair) {
				currentSong = new MusicSource(this, (StringPair)currentTrack);
				currentSong.startDownload(this);
				mainHandler.post(progressSaver);
			} else if (currentTrack instanceof TitledUri) {
				TitledUri track = (TitledUri) currentTrack;
				currentSong =  new MusicSource(this, track);
				useSystemPlayer();
				systemPlayer.playUri(this, track.getUri());
				mainHandler.post(progressSaver);
			} else if (currentTrack instanceof SongItem || currentTrack instanceof BaseItem) {
				currentSong = new MusicSource(this, currentTrack);
				if (currentSong.isRadioFm()) {
					useSystemPlayer();
					systemPlayer.playTrack(currentSong);
				} else {
					currentSong.startDownload(this);
				}
				mainHandler.post(progressSaver);
				loadMoreItems();
			}
			
			// Only the first call asks for focus and starts the 3 s retry on denial; after that,
			// each call gives up focus and asks for it again.
			if (!audioFocusRequested) {
				final int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				audioFocusRequested = true;
				if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					playbackHandler.postDelayed(audioFocusRetry, 3000);
				}
			}
			audioManager.abandonAudioFocus(this);
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			applyVolume();
		}
	}

	/**
	 * Pauses playback when a call starts, and on one device model turns the shake listener on and
	 * off with the screen.
	 */
	class PhoneStateReceiver extends BroadcastReceiver {

		private boolean isCalling = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if ("HUAWEI_HUAWEI B199_B199".equals(AppUtils.getDeviceInfo())) {
					if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
						unregisterShakeListener();
						return;
					} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
						registerShakeListener();
						return;
					}
				}
				// An intent without a "state" extra clears isCalling before the checks below.
				if (intent.getStringExtra("state") == null) {
					isCalling = false;
				}
				// While a call pause is waiting, each further call event posts another pause 500
				// ms later and does nothing else.
				if (isCalling) {
					Message msg = Message.obtain();
					msg.obj = context;
					if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent
							.getAction())
							|| intent.getStringExtra("state").equals(
									TelephonyManager.EXTRA_STATE_OFFHOOK)) {
						pauseHandler.sendMessageDelayed(msg, 500);
					} else {
						pauseHandler.sendMessageDelayed(msg, 500);
					}
					return;
				}
				// Only a call pauses the player.
				if ((Intent.ACTION_NEW_OUTGOING_CALL.equals(intent
								.getAction()) || TelephonyManager.EXTRA_STATE_OFFHOOK
								.equals(intent.getStringExtra("state"))) && pauseIfPlaying()) {
					isCalling = true;
					Message msg = Message.obtain();
					msg.obj = context;
					pauseHandler.sendMessageDelayed(msg, 500);
				}
			} catch (Exception e) {

			}
		}

		Handler pauseHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Clears audioFocusRequested when music is still active, so the next playSelected
				// asks for focus and starts the retry again.
				isCalling = false;
				if (currentPlayer != null) {
					if (isPlaying()) {
						currentPlayer.pause();
					}
				}
				if (audioManager.isMusicActive()) {
					audioFocusRequested = false;
				}
			}
		};
	};

	@Override
	public final boolean isPlaying(){
		return currentPlayer != null && currentPlayer.isPlaying();
	}

	// 服务停止
	@Override
	public void onDestroy() {
		// Listeners are removed from both players before they stop, so stopping and releasing
		// cannot call back into the service while it is shutting down.
		if (receiverRegistered) {
			unregisterReceiver(remoteKeyReceiver);
			audioManager.unregisterMediaButtonEventReceiver(MEDIA_BUTTON_RECEIVER);
			receiverRegistered = false;
		}
		audioManager.abandonAudioFocus(this);
		// The same system setting is set to 1 or 0 by onStateChanged; 0 here marks that nothing
		// plays once the service is gone.
		Settings.System.putInt(this.getContentResolver(),
				"DMMusicPlaying", 0);
		unregisterReceiver(phoneStateReceiver);
		unregisterShakeListener();
		if (pcmPlayer != null) {
			pcmPlayer.setFinishListener(null);
			pcmPlayer.setErrorListener(null);
			pcmPlayer.setStateListener(null);
			pcmPlayer.stop();
			pcmPlayer.release();
		}
		if (systemPlayer != null) {
			systemPlayer.setFinishListener(null);
			systemPlayer.setErrorListener(null);
			systemPlayer.setStateListener(null);
			systemPlayer.stop();
			systemPlayer.release();
		}
		// Also ends the current song's download, which would otherwise open a player again later.
		releasePlayer();
		stopForeground(true);
		MusicManager.getInstance().setController(null);
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		try {
			if(MusicManager.playerService != null) {
				unbindService(MusicManager.serviceConnection);
			}
		} catch (Exception e) {}
		super.onDestroy();
	}

	@Override
	public final boolean playNext() {
		return switchTrack(true, false);
	}

	@Override
	public final boolean playPrevious() {
		return switchTrack(false, false);
	}

	@Override
	public final boolean togglePause() {
		restartSleepTimer();
		if (currentPlayer != null && currentPlayer.isPlaying()) {
			currentPlayer.pause();
			if (currentSong != null) {
				playPosStore.savePos(currentSong.getDisplayName(), getPosition());
			}
		} else if (currentPlayer != null && currentPlayer.isPaused()) {
			currentPlayer.resume();
			if (currentSong != null) {
				playPosStore.removePos(currentSong.getDisplayName());
			}
		}
		return isPlaying();
	}

	@Override
	public final MusicSource getCurrentSong() {
		return currentSong;
	}

	@Override
	public final boolean onError() {
		if (currentSong != null) {
			final ArrayList<Object> list = MusicManager.getInstance().getQueue();
			// A local file that fails on the PCM player is retried once on the system player. Any
			// other failure drops the item from the queue (radio streams are kept) and advances,
			// unless the download stopped because storage is full.
			if (!currentSong.isNetSong() && currentPlayer == pcmPlayer) {
				// 播放出错，切换播放器试试
				useSystemPlayer();
				currentPlayer.open(currentSong.getDisplayName());
			} else {
				if (!currentSong.isRadioFm() && list != null && currentIndex >= 0 
						&& list.size() > currentIndex) {
					list.remove(currentIndex);
					if (Preferences.getInstance().getInt("music_play_mode", 1) == 1) {
						currentIndex--;
					}
				}
				if (!currentSong.isStorageFull()) {
					playbackHandler.sendEmptyMessage(0);
				}
			}
		}
		return false;
	}

	@Override
	public final void onFinished() {
		if (currentSong.isRadioFm()) {
			playbackHandler.sendEmptyMessage(0);
			return;
		} else if (currentSong.isNetSong() && !currentSong.isFinished()) {
			// A net song that ends before its download is finished has only run out of cached
			// data. The position is remembered so onDownloadProgress can reopen the file and seek
			// there once more is cached.
			currentSong.setResumePosition(getPosition());
		} else {
			playbackHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public final void setVolume(int value) {
		volume = value;
		prefs.edit().putInt("music_volume", volume).commit();
		applyVolume();
	}

	@Override
	public final void seekTo(int value) {
		restartSleepTimer();
		if (systemPlayer != null && currentPlayer == systemPlayer) {
			systemPlayer.seekTo(value);
		} else if (currentSong == null) {
			// No song: nothing to seek in.
			return;
		} else if (currentSong.isRadioFm() && systemPlayer != null) {
			scheduleSeek(value);
		} else if (currentSong.isNetSong() && value > getPosition()
				&& (bufferedDuration() - value) < 5000) {
			// 歌曲缓冲中不能移动播放位置
			Speaker.getInstance().speak("歌曲缓冲中不能移动播放位置");
		} else {
			scheduleSeek(value);
		}
	}

	@Override
	public final void onStateChanged() {
		Settings.System.putInt(this.getContentResolver(), "DMMusicPlaying", isPlaying() ? 1 : 0);
		// Players report from their own threads; the open screen is refreshed on the main thread.
		mainHandler.post(new Runnable() {
			public void run() {
				if (MusicManager.getInstance().getCallback() != null) {
					MusicManager.getInstance().getCallback().handleRightFling();
				}
			}
		});
	}

	@Override
	public void stopIfCurrentQueue(long queueId) {
		if (MusicManager.getInstance().getQueueId() == queueId) {
			if (currentPlayer != null) {
				currentPlayer.stop();
			}
		}
	}
	
	@Override
	public void reloadPlaylist(long playlistId) {
		if (MusicManager.getInstance().getQueueId() == playlistId) {
			if (MediaScanner.loadPlaylistSongs(this, playlistId) == 0 && currentPlayer != null) {
				currentPlayer.stop();
				return;
			} else {
				MusicManager.getInstance().setQueueWithId(MediaScanner.songs, playlistId);
				boolean autoplay = true;	
				for (int i = 0; i < MediaScanner.songs.size(); i++) {
					if (MediaScanner.songs.get(i).path.equals(currentSong.getDisplayName())) {
						currentIndex = i;
						autoplay = false;
						break;
					}
				}
				if (autoplay) {
					currentIndex = 0;
					switchTrack(true, false);
				}
			}
		}
	}

	@Override
	public void onDownloadProgress(MusicSource song) {
		if (currentSong != song) {
			song.stop();
			return;
		} 
		int policy;
		if (!currentSong.isNetSong()) {
			useSystemPlayer();
			currentPlayer.open(currentSong.getDisplayName());
			policy = TrackPolicy.STATE_LOCAL;
		} else {
			usePcmPlayer();
			// A net song opens only on an idle player, and waits while its progress is at or under
			// a fixed threshold, the download is unfinished and less than 5 s is buffered past the
			// resume point. For example, 12000 ms buffered with resume 10000 leaves 2000 and
			// waits, while resume 0 opens from the start.
			if (currentPlayer.isIdle() && 
					!(currentSong.getProgress() <= 592000 && !currentSong.isFinished() 
					&& (bufferedDuration() - currentSong.getResumePosition()) < 5000)) {
				// if download cannot cache 5 seconds, wait.
				if (currentSong.getResumePosition() == 0) {
					currentPlayer.open(currentSong.getCacheFile().getAbsolutePath());
				} else if ((bufferedDuration() - currentSong.getResumePosition()) >= 5000) {
					currentPlayer.open(currentSong.getCacheFile().getAbsolutePath());
					currentPlayer.seekTo(currentSong.getResumePosition());
				}
			}
			policy = TrackPolicy.STATE_NET;
		}
		if (TrackPolicy.STATE_PAUSE == policy && currentPlayer != null && currentPlayer.isPlaying()) {
			currentPlayer.pause();
		}
	}

	@Override
	public void onDownloadEnded(boolean succeeded, MusicSource song) {
		if (!succeeded && currentSong == song && currentPlayer != null) {
			currentPlayer.stop();
		}
	}
	
	/**
	 * Static, so the level is shared by every use of the class; setVolume, volumeUp and volumeDown
	 * write it back to preferences.
	 */
	public static int volume = 100;

	@Override
	public final int volumeUp() {
		// Steps of 10; for example 90 becomes 100, and 100 stays at 100.
		if (volume >= 0 && volume < 100) {
			volume += 10;
			
			prefs.edit().putInt("music_volume", volume).commit();
			applyVolume();
		}
		return volume;
	}

	@Override
	public final int volumeDown() {
		// Steps of 10 with a floor of 10; for example 20 becomes 10, and 10 stays at 10.
		if (volume > 10 && volume <= 100) {
			volume -= 10;
			
			prefs.edit().putInt("music_volume", volume).commit();
			applyVolume();
		}
		return volume;
	}

	@Override
	public final boolean pauseIfPlaying() {
		boolean result = false;
		// Pauses the player when it is playing, and returns whether it did so.
		if (currentPlayer != null && currentPlayer.isPlaying()) {
			currentPlayer.pause();
			result = true;
		}
		return result;
	}

	@Override
	public final boolean resumeIfPaused() {
		boolean result = false;
		// Resumes the player when it is paused, and returns whether it did so.
		if (currentPlayer != null && currentPlayer.isPaused()) {
			currentPlayer.resume();
			result = true;
		}
		return result;
	}

	@Override
	public final void restartSleepTimer() {
		Intent intent = new Intent(this, OneShotAlarm.class);
		intent.setType("Music_AutoSleep");
		// Request code 0 with the "Music_AutoSleep" type gives the same PendingIntent each time,
		// so this cancel clears whatever sleep alarm was set before.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
		AlarmManager am = (AlarmManager)this.getSystemService(ALARM_SERVICE);
		am.cancel(pi);
		
		int value = Preferences.getInstance().getInt("Music_AutoSleep", 0);
		if (value != 0) {
			int minutes = SLEEP_MINUTES[value];
			Intent sleepIntent = new Intent(this, OneShotAlarm.class);
			sleepIntent.setType("Music_AutoSleep");
			PendingIntent sleepOperation = PendingIntent.getBroadcast(this, 0, sleepIntent, 0);
			AlarmManager alarmManager = (AlarmManager)this.getSystemService(ALARM_SERVICE);
			alarmManager.cancel(sleepOperation);
			
			final Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MINUTE, minutes);
			alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), sleepOperation);
		}
	}

	@Override
	public final void reapplySpeed() {
		if (systemPlayer != null) {
			systemPlayer.reapplySpeed();
		}
	}

}
