/*
 * Runs a full-screen music playback screen, worked by touch gestures and hardware keys with spoken
 * feedback, which becomes a clip editor when launched with the audio_edit flag. onNewIntent reads
 * the launching intent, fills the MusicManager queue and starts MusicPlayService. The service
 * reports back through onProgress, which drives the seek bar and labels, and through onEnd, which
 * closes the screen. Gestures and key taps lead into seekBy, togglePlayPause, the volume helpers
 * and track changes, all acting on the controller that MusicManager holds. In edit mode the seek
 * bar shows trimmed time, ClipEditor maps between trimmed and original positions, and the paused
 * flag and progressTimer are shared by the pause, resume and segment playback paths.
 */
package com.elvator.music;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvator.common.AppUtils;
import com.elvator.common.Preferences;
import com.elvator.common.Speaker;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.gesture.GestureHelper;
import com.elvator.common.gesture.TouchAction;
import com.elvator.common.gesture.TouchActionListener;
import com.elvator.keys.KeyTapDetector;
import com.elvator.keys.KeyTapListener;
import com.elvator.music.clip.ClipEditor;
import com.elvator.music.clip.ClipListDialog;
import com.elvator.music.clip.MediaUtils;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.entity.SongItem;
import com.elvator.music.kw.KWSongItem;
import com.elvator.music.source.TimeSegment;
import com.elvator.music.tv.R;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("HandlerLeak")
@TargetApi(15)
public class MusicPlayUI extends TouchFormActivity implements KeyTapListener,
		PlaybackListener {

	TextView titleView;
	TextView currentTimeView;
	TextView durationView;
	TextView tipsView;
	SeekBar seekBar;
	
	/**
	 * Pixel size of one gesture step, a tenth of the screen width, set in onCreate.
	 */
	private int gestureUnit;
	/**
	 * Vertical drag distance in pixels that counts as one volume step.
	 */
	int verticalStep;
	/**
	 * Anchor of the current one-finger drag; set on its first MOVE event and reset after each
	 * volume step.
	 */
	float startX, startY;
	/**
	 * Read from the audio_edit extra in onNewIntent; when true the seek bar shows trimmed time and
	 * clipEditor is non-null.
	 */
	boolean editMode;
	String musicPath;
	/**
	 * Created only in edit mode and null otherwise, so every use of it sits behind an editMode
	 * check.
	 */
	ClipEditor clipEditor;
	/**
	 * Timer of the edit-mode playback in progress; cancelProgressTimer stops it and sets it to
	 * null before any new one is made.
	 */
	private CountDownTimer progressTimer;

	/**
	 * Dialog last passed to onPlayAt; it is refreshed only while it is showing.
	 */
	private ClipListDialog clipListDialog;

	/**
	 * Track length in ms from onProgress; reset to 0 by onNewIntent so that edit mode takes it
	 * from the first report only.
	 */
	int duration = 0;
	/**
	 * When true, track changes and play/pause are refused with a spoken wait tip, and seekBy
	 * changes nothing.
	 */
	boolean loading = false;

	/**
	 * True until a drag's first MOVE event records the anchor; MOVE_END sets it back.
	 */
	boolean firstTouch = true;

	/**
	 * Turns raw key down/up events into onKeyTap and long-press callbacks on this screen.
	 */
	private final KeyTapDetector keyHelper = new KeyTapDetector();

	/**
	 * Kept in step by each pause and resume path; progressRunnable resumes playback only when it
	 * is false.
	 */
	boolean paused = false;

	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {

		@Override
		public final void handleMessage(final Message msg) {

			switch (msg.what) {

			case KeyEvent.KEYCODE_POUND:

				seekBy(2000);
				break;
			}
		}
	};

	/**
	 * Runs 250 ms after the last seekBy, so a burst of seeks ends in one final seek and one spoken
	 * position.
	 */
	private final Runnable progressRunnable = new Runnable() {

		@Override
		public final void run() {

			final int progress = seekBar.getProgress();
			if (editMode) {

				// The bar shows trimmed time, so it is mapped back to a position in the full track
				// before seeking.
				final int position = clipEditor.toOriginalPosition(progress);
				MusicManager.getInstance().getController()
						.seekTo(position);
				// The position is set before and after resuming, so playback picks up from the new
				// point unless the user paused.
				if (!paused) {

					MusicManager.getInstance().getController().resumeIfPaused();
					MusicManager.getInstance().getController()
							.seekTo(position);
				}
				Speaker.getInstance().speak(
						"[n2]" + formatClipTime(progress));
			} else {

				Speaker.getInstance().speak(
						"[n2]" + AppUtils.formatTimeSpoken(progress));
			}
		}
	};

	/**
	 * Builds a spoken clip time. For 3,725,600 ms: hours 1; minutes (3,725,600 − 3,600,000) /
	 * 60,000 = 2, written with the zero prefix because hours > 0; seconds 5.6 s → 5 with remainder
	 * 600 ≥ 450, so a half second is added and the text reads 1 hour, zero 2 minutes, zero 5.5
	 * seconds.
	 */
	private static String formatClipTime(final int time) {

		String ret = "";
		final int hours = time / (60 * 60 * 1000);
		if (hours > 0) {

			ret += hours + "小时";
		}
		final int minutes = (time - hours * (60 * 60 * 1000)) / (60 * 1000);
		if (minutes < 10 && hours > 0) {

			ret += "零" + minutes + "分";
		} else {

			ret += minutes + "分";
		}
		final int seconds = (time - hours * (60 * 60 * 1000) - minutes * (60 * 1000)) / 1000;
		// Remainders under 450 ms round down to a whole second; 450 ms and above are spoken as .5.
		final boolean wholeSecond = time % 1000 < 450;

		if (seconds < 10) {

			return ret + "零" + seconds + (wholeSecond ? "秒" : ".5秒");
		} else {

			return ret + seconds + (wholeSecond ? "秒" : ".5秒");
		}
	}

	/**
	 * Keeps the time label in step with the bar, and turns user drags into seeks on the
	 * controller.
	 */
	private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(final SeekBar seekBar,
				final int progress, final boolean fromUser) {

			currentTimeView
					.setText(AppUtils.formatTime(progress));

			if (fromUser) {

				// In edit mode the dragged value is trimmed time and must be mapped to the
				// original track first.
				MusicManager.getInstance().getController().seekTo(editMode ? clipEditor.toOriginalPosition(progress) : progress);
			} else if (editMode
					&& MusicPlayUI.this.seekBar.getProgress() == MusicPlayUI.this.seekBar
							.getMax()) {

				pauseIfPlaying();
				// Also when a seek has already paused the player, so that progressRunnable does not resume.
				paused = true;
				cancelProgressTimer();
				// refreshClipListIfShowing returns true only when the clip list dialog is showing, after
				// refreshing it, and the spoken hint depends on that.
				if (refreshClipListIfShowing()) {

					Speaker.getInstance().speak("点击播放虫听");
				} else {

					Speaker.getInstance().speak("播放完毕，虫听请点击屏幕继续");
				}
			}
		}

		@Override
		public void onStartTrackingTouch(final SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {

			final int progress = seekBar.getProgress();
			// The final thumb position is applied again when the drag ends.
			MusicManager.getInstance().getController().seekTo(editMode ? clipEditor.toOriginalPosition(progress) : progress);
		}
	};

	/**
	 * In edit mode, once a start is marked, moves a mark to the very start (0) or end (bar max).
	 * It returns editMode in any case, so callers treat the gesture as used and skip the track
	 * change even when nothing was marked.
	 */
	private boolean markStartOrEnd(final boolean start) {

		if (editMode) {

			if (clipEditor.isStartMarked()) {

				// 首末节点上
				if (start) {

					clipEditor.markPosition(MusicPlayUI.this, 0);
				} else {

					clipEditor.markPosition(MusicPlayUI.this, seekBar.getMax());
				}
			}
		}
		return editMode;
	}

	/**
	 * Moves by offset ms. Outside edit mode it starts from the controller's position and clamps
	 * it: at position 179,000 with offset 2000 and duration 180,000, 181,000 becomes 178,000. In
	 * edit mode it pauses and moves only the bar, within 0..max, leaving the real seek to
	 * progressRunnable.
	 */
	final void seekBy(final int offset) {

		if (!editMode) {

			int pos = MusicManager.getInstance().getController().getPosition()
					+ offset;
			if (pos > duration) {

				pos = duration - 2000;
			} else if (pos < 0) {

				pos = 0;
			}

			if (!loading) {

				MusicManager.getInstance().getController().seekTo(pos);
				seekBar.setProgress(pos);
			}

		} else {

			MusicManager.getInstance().getController().pauseIfPlaying();
			int pos = seekBar.getProgress() + offset;
			if (pos > seekBar.getMax()) {

				pos = seekBar.getMax();
			} else if (pos < 0) {

				pos = 0;
			}

			seekBar.setProgress(pos);
		}

		// Any pending runnable is replaced, so only the last of several quick seeks is acted on
		// after 250 ms.
		if (!loading) {
			handler.removeCallbacks(progressRunnable);
			handler.postDelayed(progressRunnable, 250);
		}
	}

	/**
	 * The controller's volumeDown result is spoken as a percentage; with no controller nothing is
	 * said.
	 */
	private static void lowerVolume() {

		if (MusicManager.getInstance().getController() != null) {

			final int volume = MusicManager.getInstance().getController()
					.volumeDown();
			Speaker.getInstance().speak("音乐音量设置为百分之" + volume);
		}
	}

	private static void raiseVolume() {

		if (MusicManager.getInstance().getController() != null) {

			final int volume = MusicManager.getInstance().getController()
					.volumeUp();
			Speaker.getInstance().speak("音乐音量设置为百分之" + volume);
		}
	}

	/**
	 * Does nothing when no controller exists yet.
	 */
	static void playPrevious() {

		if (MusicManager.getInstance().getController() != null) {

			MusicManager.getInstance().getController().playPrevious();
		}
	}

	static void playNext() {

		if (MusicManager.getInstance().getController() != null) {

			MusicManager.getInstance().getController().playNext();
		}
	}

	static void showLoadingTip() {

		Speaker.getInstance().speak("歌曲准备中，请稍候");
	}

	/**
	 * Opens MusicPlayMenu with request code 1 for the queue entry playing now; onActivityResult
	 * closes this screen if the menu reports a deletion.
	 */
	final void openPlayMenu() {

		// isActive is checked first, so markPausedPosition, which marks a position as a side effect,
		// runs only when the manager is inactive. In edit mode while paused, a long press marks
		// the current point instead of opening the menu.
		if (!MusicManager.getInstance().isActive() && !markPausedPosition()) {

			final int currentPlayingId = MusicManager.getInstance().getCurrentIndex();
			final ArrayList<Object> queue = MusicManager.getInstance().getQueue();
			// A position no longer in the queue (its song failed and was dropped) opens no menu.
			final Object item = currentPlayingId >= 0 && currentPlayingId < queue.size()
					? queue.get(currentPlayingId) : null;

			// Only these entry types get a menu; a TitledUri or StringPair entry does not.
			if ((item instanceof KWSongItem)
					|| (item instanceof SongItem)
					|| (item instanceof BaseItem)
					|| (item instanceof LocalSongItem)) {

				final Intent intent = new Intent(MusicPlayUI.this,
						MusicPlayMenu.class);
				intent.putExtra("playUI_Enter", true);
				intent.putExtra("positiontoplay", currentPlayingId);
				startActivityForResult(intent, 1);
			}
		}
	}

	/**
	 * In edit mode while paused, marks the bar's trimmed position and returns true, so the caller
	 * skips its own action.
	 */
	private boolean markPausedPosition() {

		if (editMode && paused) {

			final int progress = seekBar.getProgress();
			clipEditor.markPosition(MusicPlayUI.this, progress);
			return true;
		}
		return false;
	}

	/**
	 * Saves the edited clip of musicPath; ignored outside edit mode.
	 */
	final void exportClip() {

		if (editMode) {

			clipEditor.saveClip(MusicPlayUI.this, musicPath);
		}
	}

	/**
	 * Toggles playback and records paused as the inverse of togglePause's result. On resume in
	 * edit mode it seeks to the mapped position, restarting from 0 if the bar sat at its end, and
	 * runs a timer that watches the position.
	 */
	final void togglePlayPause() {

		final PlaybackController controller = MusicManager.getInstance()
				.getController();
		cancelProgressTimer();
		final int progress = seekBar.getProgress();
		paused = !controller.togglePause();

		if (paused) {

			Speaker.getInstance().speak("暂停，[n2]" + AppUtils.formatTimeSpoken(progress));
		} else {

			if (editMode) {

				int pos;
				if (seekBar.getProgress() == seekBar.getMax()) {

					pos = 0;
					seekBar.setProgress(0);
				} else {

					pos = clipEditor.toOriginalPosition(progress);
					Speaker.getInstance().speak("继续");
				}
				controller.seekTo(pos);

				// The timer runs for the trimmed length of the track and checks the position every
				// 100 ms.
				progressTimer = new CountDownTimer(
						clipEditor.toEditedPosition(duration), 100) {

					@Override
					public final void onTick(final long remaining) {

						final int pos = MusicManager.getInstance()
								.getController().getPosition();
						final TimeSegment segment = clipEditor
								.segmentAt(pos);

						// When the current original position lies in a segment, playback jumps to
						// that segment's weight value.
						if (segment != null) {

							MusicManager.getInstance().getController()
									.seekTo(segment.getWeight());
						}
					}

					@Override
					public final void onFinish() {

					}
				};
				progressTimer.start();
			}
		}
	}

	/**
	 * The returned flag tells callers whether the dialog was showing, which selects their spoken
	 * hint.
	 */
	final boolean refreshClipListIfShowing() {

		if (clipListDialog != null && clipListDialog.isShowing()) {

			clipListDialog.refresh();
			return true;
		}
		return false;
	}

	/**
	 * Cleared even when already cancelled, so a later null check sees no timer.
	 */
	final void cancelProgressTimer() {

		if (progressTimer != null) {

			progressTimer.cancel();
		}
		progressTimer = null;
	}

	/**
	 * After a segment is removed the trimmed length shrinks by its length: max 180,000 and length
	 * 20,000 give 160,000. The bar then moves to the segment's start.
	 */
	public final void onItemDeleted(final TimeSegment segment) {
		
		pauseIfPlaying();
		
		final int max = seekBar.getMax() - segment.getLength();
		seekBar.setMax(max);
		durationView.setText(AppUtils.formatTime(max));
		// 修改durationView显示，修改seekBar max，滑到start点
		final int start = segment.getStart();
		seekBar.setProgress(start);
		Fusion.syncTTS("已删除！");
	}

	/**
	 * Plays a segment from the clip list, or pauses if something is playing. If the bar is inside
	 * the segment, play runs from there: start 10,000, end 30,000 and bar 15,000 give 15,000 ms of
	 * play. Otherwise play starts at the segment start, and a timer stops it at the segment end.
	 */
	public final void onPlayAt(final TimeSegment segment, final ClipListDialog dialog) {

		if (pauseIfPlaying()) { // 暂停，再点击会播放
			Fusion.syncForceTTS("暂停");
			dialog.refresh();
			return;
		} else {

			paused = false;
		}
		// 是否设置了当前点为播放点
		int length = segment.getLength();
		final int start = segment.getStart();
		if (seekBar.getProgress() > start
				&& seekBar.getProgress() < segment.getEnd()) {

			length = (int) (segment.getEnd() - seekBar.getProgress());
		} else {

			seekBar.setProgress(start);
			MusicManager.getInstance().getController()
					.seekTo(clipEditor.toOriginalPosition(start));
		}

		clipListDialog = dialog;
		// Playback was found not playing above, so this toggle starts it.
		MusicManager.getInstance().getController().togglePause();
		refreshClipListIfShowing();
		progressTimer = new CountDownTimer(length, 100) {

			@Override
			public final void onTick(final long millisUntilFinished) {

			}

			// At the segment end the bar is pinned to the end point, playback is paused and paused
			// is set, so the next tap plays the segment again.
			@Override
			public final void onFinish() {

				Speaker.getInstance().speak("点击播放虫听");
				seekBar.setProgress(segment.getEnd());
				pauseIfPlaying();
				refreshClipListIfShowing();
				paused = true;
			}
		};
		progressTimer.start();
	}

	/**
	 * Progress report from the playback service. The seek bar listener is attached here, so user
	 * drags seek only once a track has reported.
	 */
	@Override
	public final void onProgress(final String title, final int duration,
			final int progress) {

		titleView.setText(title);
		seekBar.setOnSeekBarChangeListener(seekBarListener);
		if (editMode) {

			// In edit mode the length is taken once per intent, so later reports do not reset the
			// bar max after deletions shrink it.
			if (this.duration == 0) {

				this.duration = duration;
				durationView.setText(AppUtils.formatTime(this.duration));
				seekBar.setMax(this.duration);
			}
			// The service reports original positions; the bar shows them mapped into trimmed time.
			seekBar.setProgress(clipEditor.toTrimmedPosition(progress));
		} else {

			this.duration = duration;
			durationView.setText(AppUtils.formatTime(this.duration));
			seekBar.setMax(this.duration);
			seekBar.setProgress(progress);
		}

		// Gesture hints are shown only when the manager is inactive and the current index points
		// inside the queue.
		if (!MusicManager.getInstance().isActive()) {

			// 获取当前播放歌曲序号
			final int currentPlayingId = MusicManager.getInstance().getCurrentIndex();
			final ArrayList<Object> queue = MusicManager.getInstance()
					.getQueue();

			if (currentPlayingId < 0 || queue == null
					|| currentPlayingId >= queue.size()) {

				return;
			}

			final Object item = queue.get(currentPlayingId);
			String tip;
			// Online song entries get the hint that includes long press for the menu; edit mode
			// gets the hint for marking a start point.
			if ((item instanceof KWSongItem)
					|| (item instanceof SongItem)) {

				tip = "单击暂停或继续\n上滑播放上一曲，下滑播放下一曲\n左滑快退，右滑快进\n长按进入操作界面";
			} else if (editMode) {

				tip = "长按设为起始点\n再次长按弹出操作菜单";
			} else {

				tip = "单击暂停或继续\n上滑播放上一曲，下滑播放下一曲\n左滑快退，右滑快进";
			}
			tipsView.setText(tip);
		}
	}

	/**
	 * Writes the segment of musicPath into a folder on external storage, in the background under a
	 * progress dialog. The segment's order and weight values are the bounds passed to extractClip.
	 */
	public final void saveClip(final String filename,
			final TimeSegment segment) {

		AsyncTaskDialog.open(this, null, "保存", new IAsyncTask() {

			final File dir = new File(Environment.getExternalStorageDirectory(),
					"音乐修剪");

			@Override
			public Integer doInBackground(final AsyncTaskDialog taskDialog) {

				if (!dir.isDirectory()) {

					dir.mkdir();
				}
				final File file = new File(dir, filename);
				if (MediaUtils.extractClip(musicPath, file.getAbsolutePath(),
						segment.getOrder(), segment.getWeight())) {

					// 200 marks success to the dialog and -1 failure; a failure shows nothing
					// further because onFail returns false.
					return 200;
				}
				return -1;
			}

			@Override
			public void onCanceled() {

			}

			@Override
			public boolean onFail(final int result) {

				return false;
			}

			@Override
			public boolean onSuccess() {

				// The saved file is scanned so that the media library lists it.
				Fusion.syncTTS("文件已保存至储存卡、音乐修剪目录");
				final File file = new File(dir, filename);
				MediaUtils.scanMediaFile(MusicPlayUI.this,
						file.getAbsolutePath());
				return true;
			}
		});
	}

	/**
	 * Always cancels the edit timer first, so no timer can restart or move playback after this
	 * pause.
	 */
	public final boolean pauseIfPlaying() {

		cancelProgressTimer();
		// Returns true, and sets paused, only when the controller reports playing.
		if (MusicManager.getInstance().getController().isPlaying()) {

			MusicManager.getInstance().getController().pauseIfPlaying();
			paused = true;
			return true;
		} else {

			return false;
		}
	}

	/**
	 * The service has no more to play, so the screen closes with RESULT_OK.
	 */
	@Override
	public final void onEnd() {

		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		// The menu returns deleted=true when the current song was removed; the screen closes as
		// well.
		if (resultCode == RESULT_OK && intent != null
				&& intent.getBooleanExtra("deleted", false)) {

			finish();
		}
	}

	@Override
	public void onBackPressed() {

		// If nothing is playing, a spoken back cue is given. If playing while the manager is
		// active, playback is toggled before leaving.
		if (MusicManager.getInstance().getController() != null) {

			if (!MusicManager.getInstance().getController().isPlaying()) {

				Speaker.getInstance().speakNow("返回");
			} else {

				if (MusicManager.getInstance().isActive()) {

					MusicManager.getInstance().getController().togglePause();
				}
			}
		}

		setResult(RESULT_OK);
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Registered before any setup, so progress reports reach this screen from the start.
		MusicManager.getInstance().setListener(this);
		// The setup flag makes this setup run once per process.
		if (!MusicManager.getInstance().isInitialized()) {

			AppUtils.init(this);
			Preferences.load(getFilesDir().getAbsolutePath() + "/config.data");
			AppUtils.initActivity(this);
			Speaker.getInstance().init(this);
			MusicManager.getInstance().setInitialized(true);
		}

		// Binds the speech service of the companion app only when that package is installed.
		if (AppUtils.isPackageInstalled(this, getPackageName()) && AppUtils.isPackageInstalled(this, "com.elvator.phoneapp.tv")) {

			bindService(new Intent("com.elvator.phoneapp.SpeakServiceForApp").setPackage("com.elvator.phoneapp.tv"), MusicManager.serviceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Spoken help text for this screen, covering tap, flings and drags.
		mContextHelpString = getString(R.string.music_w)
				+ "，单击，暂停播放或继续播放。"
				+ "单指快速下滑，播放下一曲。"
				+ "单指快速上滑，播放上一曲。"
				+ "单指左右右拖动，快速调节进度。"
				+ "双指左右右拖动，小幅度调节进度。"
				+ "单指上下拖动，调节音乐音量！";

		setContentView(R.layout.playmusic);
		titleView = (TextView) findViewById(R.id.musicname);
		currentTimeView = (TextView) findViewById(R.id.currenttime);
		currentTimeView.setText("00:00");
		durationView = (TextView) findViewById(R.id.duration);

		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		seekBar.setProgress(0);
		tipsView = (TextView) findViewById(R.id.op_tips);

		// Handles the launching intent the way a later one is handled, setting editMode,
		// clipEditor and musicPath before any gesture can use them.
		onNewIntent(getIntent());
		final View view = findViewById(R.id.linearlayout);

		// Gesture distances scale with screen width: on a 1080 px screen one vertical step is 108
		// px.
		gestureUnit = Speaker.getInstance().getScreenWidth() / 10;
		verticalStep = gestureUnit;
		final GestureHelper gestureDetector = new GestureHelper(this, view);
		gestureDetector.setEnabled(true);
		gestureDetector.registerListener(TouchAction.LONG_PRESS,
				new TouchActionListener() {

					@Override
					public final void onTouchActionPerformed(
							final MotionEvent event, final TouchAction action) {

						// 弹出播放菜单
						openPlayMenu();
					}
				});

		// A drag that is mostly vertical changes volume by one step per anchor move; a mostly
		// horizontal one seeks.
		gestureDetector.registerListener(TouchAction.MOVE, new TouchActionListener() {

			@Override
			public final void onTouchActionPerformed(
					final MotionEvent event, final TouchAction action) {

				if (firstTouch) {

					firstTouch = false;
					startX = event.getX();
					startY = event.getY();
				} else {

					final int distX = (int) (event.getX() - startX);
					final int distY = (int) (event.getY() - startY);
					if (Math.abs(distX) < Math.abs(distY)) {

						// Down is positive in screen y, so dragging down lowers volume. Any move
						// of a full step or more gives exactly one step, and then the anchor moves
						// to the current point.
						final int volume = distY / verticalStep;
						if (volume != 0) {

							if (volume > 0) {

								lowerVolume();
							} else {

								raiseVolume();
							}
							startX = event.getX();
							startY = event.getY();
						}
					} else {

						final float distance = action.getDistance();

						// Seeks by the fraction of screen width moved times the bar max: 108 px on
						// a 1080 px screen with max 200,000 gives 20,000 ms.
						final int offset = (int) (distance
								/ Speaker.getInstance().getScreenWidth() * seekBar.getMax());
						seekBy(offset);
					}
				}
			}
		});

		gestureDetector.registerListener(TouchAction.MOVE_END, new TouchActionListener() {

			@Override
			public final void onTouchActionPerformed(
					final MotionEvent event, final TouchAction action) {

				firstTouch = true;
			}
		});

		gestureDetector.registerListener(TouchAction.TWO_FINGER_FLING_LEFT, new TouchActionListener() {

			@Override
			public final void onTouchActionPerformed(
					final MotionEvent event, final TouchAction action) {

				seekBy(-500);
			}
		});

		gestureDetector.registerListener(TouchAction.TWO_FINGER_FLING_RIGHT, new TouchActionListener() {

			@Override
			public final void onTouchActionPerformed(
					final MotionEvent event, final TouchAction action) {

				seekBy(500);
			}
		});

		gestureDetector.registerListener(TouchAction.TWO_FINGER_MOVE, new TouchActionListener() {

			@Override
			public final void onTouchActionPerformed(
					final MotionEvent event, final TouchAction action) {

				// Moves over 20 px or of zero are ignored, so two-finger drags give only fine
				// seeks.
				final float distance = action.getDistance();
				if (Math.abs(distance) > 20 || distance == 0) {

					return;
				}

				// Scaled by the track length, capped at 5 minutes: 10 px on a 1000 px screen with
				// a 10-minute track gives 300,000 × 0.01 = 3000 ms.
				final float fraction = distance / Speaker.getInstance().getScreenWidth();
				int max = 5 * 60 * 1000;
				if (duration <= max) {

					max = duration;
				}
				final int seek = (int) (max * fraction);
				seekBy(seek);
			}
		});

		gestureDetector.registerListener(TouchAction.FLING_LEFT, new TouchActionListener() {

			@Override
			public final void onTouchActionPerformed(
					final MotionEvent event, final TouchAction action) {

				onBackPressed();
			}
		});

		gestureDetector.registerListener(TouchAction.FLING_RIGHT, new TouchActionListener() {

			@Override
			public final void onTouchActionPerformed(
					final MotionEvent event, final TouchAction action) {

				exportClip();
			}
		});

		gestureDetector.registerListener(TouchAction.FLING_UP, new TouchActionListener() {

			@Override
			public final void onTouchActionPerformed(
					final MotionEvent event, final TouchAction action) {

				// In edit mode an upward fling marks the start instead of changing track.
				if (!markStartOrEnd(true)) {

					if (!loading) {

						playPrevious();
					} else {

						showLoadingTip();
					}
				}
			}
		});

		gestureDetector.registerListener(TouchAction.FLING_DOWN, new TouchActionListener() {

			@Override
			public final void onTouchActionPerformed(
					final MotionEvent event, final TouchAction action) {

				if (!markStartOrEnd(false)) {

					if (!loading) {

						playNext();
					} else {

						showLoadingTip();
					}
				}
			}
		});

		gestureDetector.registerListener(TouchAction.SINGLE_TAP, new TouchActionListener() {

			@Override
			public final void onTouchActionPerformed(
					final MotionEvent event, final TouchAction action) {

				if (!loading) {

					togglePlayPause();
				} else {

					showLoadingTip();
				}
			}
		});
		keyHelper.setListener(this);
	}

	@Override
	protected void onDestroy() {

		// The edit timers and a pending seek or # key end with the screen.
		cancelProgressTimer();
		// A null token removes every pending callback and message on this handler.
		handler.removeCallbacksAndMessages(null);
		try {
			if (MusicManager.playerService != null) {

				unbindService(MusicManager.serviceConnection);
			}
		} catch (final Exception e) {

		}
		// Cleared so the manager no longer calls back into a destroyed screen, unless a player
		// screen below has taken it back on resume.
		if (MusicManager.getInstance().getListener() == this) {
			MusicManager.getInstance().setListener(null);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// Back goes to the system so that onBackPressed runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			return super.onKeyDown(keyCode, event);
		}

		keyHelper.onKeyDown(keyCode, event);

		switch (keyCode) {

		// LEFT falls through to RIGHT on purpose, so both share the held-key handling below.
		case KeyEvent.KEYCODE_DPAD_LEFT:

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			// Within the first second of a hold nothing happens; after that, each repeat seeks by
			// the bar's key increment.
			if (event.getEventTime() - event.getDownTime() <= 1000) {

				return true;
			}

			final int adjust = seekBar.getKeyProgressIncrement();
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {

				seekBy(-adjust);
			} else {

				seekBy(adjust);
			}
		}
		return true;
	}

	@Override
	public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:

			markStartOrEnd(true);
			break;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			markStartOrEnd(false);
			break;

		// Enter or centre held: in edit mode while paused this marks a point; otherwise it opens
		// the menu unless a track is loading.
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER: {
			if (markPausedPosition()) {
				return true;
			}
			if (loading) {
				return true;
			}
			openPlayMenu();
			break;
		}
		}
		return true;
	}

	@Override
	public boolean onKeyTap(final int keyCode) {

		// A # message still pending means this is the second # tap within 1000 ms.
		final boolean twice = handler.hasMessages(keyCode);
		handler.removeMessages(keyCode);

		switch (keyCode) {

		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER: {

			if (!loading) {

				togglePlayPause();
			} else {

				showLoadingTip();
			}
			break;

		}
		case KeyEvent.KEYCODE_POUND: {

			// A double # exports the clip; a single # becomes a 2 s forward seek when the delayed
			// message fires.
			if (twice) {
				exportClip();
			} else {

				handler.sendEmptyMessageDelayed(keyCode, 1000);
			}
			break;
		}
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_UP:
			if (!markStartOrEnd(keyCode == KeyEvent.KEYCODE_DPAD_UP)) {

				if (!loading) {

					if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

						playNext();
					} else {

						playPrevious();
					}
				} else {

					showLoadingTip();
				}
			}
			break;

		case KeyEvent.KEYCODE_STAR: {

			seekBy(-2000);
			break;
		}
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT: {
			int adjust = seekBar.getKeyProgressIncrement();
			// Edit mode uses a fixed 500 ms step for finer cuts.
			if (editMode) {

				adjust = 500;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {

				seekBy(-adjust);
			} else {

				seekBy(adjust);
			}
			break;
		}
		default:
			if (keyCode >= KeyEvent.KEYCODE_0
					&& keyCode <= KeyEvent.KEYCODE_9) {

				// Digit keys set volume in tens: 3 gives 30 %, and 0 gives 100 % instead of
				// silence.
				int volume = (keyCode - KeyEvent.KEYCODE_0) * 10;

				if (volume == 0) {

					volume = 100;
				}

				if (MusicManager.getInstance().getController() != null) {
					
					MusicManager.getInstance().getController()
							.setVolume(volume);
					Speaker.getInstance().speak("音乐音量设置为百分之" + volume);
				}
			}
		}
		return true;
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			return super.onKeyUp(keyCode, event);
		}

		// Passes the release to the detector, which decides between tap and long press.
		keyHelper.onKeyUp(keyCode);
		return true;
	}

	@Override
	protected void onNewIntent(final Intent intent) {

		// Each intent restarts the screen's state: duration goes to 0 so onProgress reads the new
		// length, and the edit mode and editor are rebuilt from the extras.
		final int position = intent.getIntExtra("positiontoplay", -1);
		musicPath = intent.getStringExtra("MusicPathName");
		final boolean onlyOne = intent.getBooleanExtra("music_from_market", false);
		duration = 0;
		editMode = intent.getBooleanExtra("audio_edit", false);
		if (editMode) {

			clipEditor = new ClipEditor(musicPath);
		} else {

			clipEditor = null;
		}

		// A content URI is used only when neither a queue position nor a path was passed. The display
		// name of the first row becomes the title, falling back to the last path segment. On an
		// exception, the later branches are tried.
		if (position == -1 && musicPath == null && intent.getData() != null) {

			try {
				final Uri uri = intent.getData();

				String title = uri.getLastPathSegment();
				final Cursor cursor = getContentResolver().query(
						intent.getData(), new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
				if (cursor != null) {

					if (cursor.moveToFirst()) {

						title = cursor.getString(0);
					}
					cursor.close();
				}
				final Intent playIntent = new Intent();
				playIntent.setClass(this, MusicPlayService.class);
				final ArrayList list = new ArrayList();
				list.add(new TitledUri(uri, title));
				MusicManager.getInstance().setQueueWithId(list, -1);
				playIntent.putExtra("positiontoplay", 0);
				startService(playIntent);
				return;
			} catch (final Exception e) {

				e.printStackTrace();
			}
		}

		// A queue position replays the existing queue from that entry, passing a saved resume
		// point as LastPosition.
		if (position != -1) {

			final Intent playIntent = new Intent();
			playIntent.setClass(this, MusicPlayService.class);
			playIntent
					.putExtra("positiontoplay",
							intent.getIntExtra("positiontoplay", 0));
			playIntent.putExtra("LastPosition",
					intent.getIntExtra("LastPosition", 0));
			startService(playIntent);
		} else if (musicPath != null) {

			// This path value only opens the view; if nothing is playing it writes 0 to the
			// DMMusicPlaying system setting and closes.
			if ("cmd_music_view".equals(musicPath)) {

				if (MusicManager.getInstance().getController() == null
						|| !MusicManager.getInstance().getController()
								.isPlaying()) {

					Settings.System.putInt(getContentResolver(),
							"DMMusicPlaying", 0);
					// 返回上一界面
					finish();
				}
			} else if (!onlyOne) {

				final Intent playIntent = new Intent();
				playIntent.setClass(this, MusicPlayService.class);
				final ArrayList list = new ArrayList();

				final File file = new File(musicPath);
				// A missing file closes the screen; otherwise the file becomes a one-entry queue.
				if (!file.exists()) {

					finish();
				} else {

					list.add(new LocalSongItem(0, file.getName(), file
							.getAbsolutePath(), null));
					MusicManager.getInstance().setQueueWithId(list, -1);
					playIntent.putExtra("positiontoplay", 0);
					startService(playIntent);
				}
			} else {
				// 以传入的歌曲名和路径单独播放
				final Intent playIntent = new Intent();
				playIntent.setClass(this, MusicPlayService.class);
				final ArrayList list = new ArrayList();
				final String name = intent
						.getStringExtra("songname_from_market");
				// A market track is queued as a pair of its name and path.
				list.add(new StringPair(name, musicPath));
				MusicManager.getInstance().setQueueWithId(list, -1);
				playIntent.putExtra("positiontoplay", 0);
				startService(playIntent);
			}
		}
	}

	@Override
	protected void onPause() {

		// Playback pauses whenever this screen leaves the foreground.
		super.onPause();
		final PlaybackController controller = MusicManager.getInstance()
				.getController();
		if (controller != null) {

			if (controller.isPlaying()) {

				controller.pauseIfPlaying();
			}
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Listener is taken back on return, as another player screen may have held it meanwhile.
		MusicManager.getInstance().setListener(this);
		if (!MusicManager.getInstance().isActive()) {

			Speaker.getInstance().speak("音乐播放界面");
		} else {

			Speaker.getInstance().speak("，");
		}
	}
}
