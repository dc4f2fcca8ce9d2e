/*
 * A lazily created, process-wide object through which activities, the playback service and
 * callbacks share playback state. This state is the current queue with its id and position, the
 * listener, controller and callback installed by other components, the online source loaders and
 * the current lyric. Apart from storing and returning these values it does no work. The static
 * ServiceConnection keeps playerService in step with the bound player service and passes each
 * change on to Speaker.
 */
package com.elvator.music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.elvator.callback.IPlayerService;
import com.elvator.callback.PlayerServiceStub;
import com.elvator.common.AppUtils;
import com.elvator.common.DataItem;
import com.elvator.common.Speaker;
import com.elvator.music.dmlive.PagedSourceQuery;
import com.elvator.music.kw.KwRequest;
import com.elvator.music.qq.QqSongPageLoader;

import java.util.ArrayList;
import java.util.List;

public final class MusicManager {

	private PlaybackListener listener = null;
	private PlaybackController controller = null;
	private PlayerCallback callback = null;
	private KwRequest<ArrayList<? extends DataItem>> songList;
	private QqSongPageLoader qqApi;
	private PagedSourceQuery liveHandle;

	/**
	 * Entries are untyped; SongLinkTask casts the entry at the service's current index to
	 * SongItem, so online queues must hold that type.
	 */
	private ArrayList<Object> queue = new ArrayList();
	private long queueId = -1;
	/**
	 * Not checked against the queue size by any setter here.
	 */
	private int currentIndex = 0;
	private boolean active = false;
	private MusicSelectActivity selectActivity = null;
	private boolean initialized = false;

	private String lyric;

	private static MusicManager instance = null;

	/**
	 * Created on the first call and reused from then on.
	 */
	public static MusicManager getInstance() {
		if (instance == null) {
			instance = new MusicManager();
		}

		return instance;
	}

	public final void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	public final void setSelectActivity(MusicSelectActivity selectActivity) {
		this.selectActivity = selectActivity;
	}

	public final void setLiveHandle(PagedSourceQuery liveHandle) {
		this.liveHandle = liveHandle;
	}

	public final void setSongList(KwRequest<ArrayList<? extends DataItem>> songList) {
		this.songList = songList;
	}

	public final void setQqApi(QqSongPageLoader qqApi) {
		this.qqApi = qqApi;
	}

	public final void setController(PlaybackController controller) {
		this.controller = controller;
	}

	public final void setListener(PlaybackListener listener) {
		this.listener = listener;
	}

	public final void setCallback(PlayerCallback callback) {
		this.callback = callback;
	}

	public final void setLyric(String lyric) {
		this.lyric = lyric;
	}

	public final void setQueueWithIndex(List<?> items, int currentIndex) {
		this.queue.clear();
		// Copies the elements into the held list, so later changes to the caller's list do not
		// alter the queue.
		this.queue.addAll(items);
		// -2 marks a queue set together with an index. The initial -1 means no queue has been set.
		this.queueId = -2;
		this.currentIndex = currentIndex;
	}

	public final void setQueueWithId(List<?> items, long queueId) {
		this.queue.clear();
		this.queue.addAll(items);
		// Unlike setQueueWithIndex, this leaves the current index unchanged.
		this.queueId = queueId;
	}

	public final void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public final PlaybackListener getListener() {
		return listener;
	}

	public final PlaybackController getController() {
		return controller;
	}

	public final PlayerCallback getCallback() {
		return callback;
	}

	public final KwRequest<ArrayList<? extends DataItem>> getSongList() {
		return songList;
	}

	public final QqSongPageLoader getQqApi() {
		return qqApi;
	}

	public final PagedSourceQuery getLiveHandle() {
		return liveHandle;
	}

	/**
	 * Returns the live list, not a copy, so changes made by callers change the shared queue.
	 */
	public final ArrayList<Object> getQueue() {
		return queue;
	}

	public final boolean isActive() {
		return active;
	}

	public final long getQueueId() {
		return queueId;
	}

	public final int getCurrentIndex() {
		return currentIndex;
	}

	public final boolean isInitialized() {
		return initialized;
	}

	public final String getLyric() {
		return lyric;
	}

	/**
	 * Null until the service connects and again after it disconnects.
	 */
	public static IPlayerService playerService = null;
	public static ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface wraps the binder as IPlayerService. Speaker receives the new value and
			// this same connection on connect and, with null, on disconnect.
			playerService = PlayerServiceStub.asInterface(service);
			Speaker.getInstance().bindPlayerService(playerService, AppUtils.appKey, serviceConnection);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			playerService = null;
			Speaker.getInstance().bindPlayerService(playerService, AppUtils.appKey, serviceConnection);
		}
	};

}
