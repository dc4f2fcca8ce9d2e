/*
 * Activity listing every song in MediaScanner.songs with a selection mark. In mode 1 it adds the
 * chosen songs to a playlist and in mode 2 it removes them; the mode and playlist ID come from the
 * launching intent. Taps toggle songs, and in mode 1 a leading command item selects all. A right
 * fling, or holding the center/enter key, collects the selected IDs, and applySelection writes
 * them through the playlist members table. Because mItemList holds the command item only in mode
 * 1, index arithmetic depends on mode.
 */
package com.elvator.music;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.b.a.b;
import com.elvator.common.CommandItem;
import com.elvator.common.ItemListProvider;
import com.elvator.common.ListLevelConfig;
import com.elvator.common.SoundEffectType;
import com.elvator.common.Speaker;
import com.elvator.common.gesture.TouchAction;
import com.elvator.common.gesture.TouchActionListener;
import com.elvator.music.tv.R;

/**
 * 从曲库添加歌曲到播放列表，或从播放列表移除歌曲的页面
 */
public class MusicSelectActivity extends MusicCommonListActivity {
	/**
	 * 数据项集合加载器
	 */
	ItemListProvider itemLoader = new ItemListProvider() {
		@Override
		public void fillItemList() {
			// 添加“全部选择”项
			mItemList.clear();
			// Only add mode gets the select-all item at index 0; every later item is a
			// SelectableSongItem.
			if (mode == 1) {
				mItemList.add(new CommandItem(R.string.allseled, getString(R.string.allseled)));
			}
			// 根据曲库构造数据项列表
			for (int i = 0; i < MediaScanner.songs.size(); i++) {
				mItemList.add(new SelectableSongItem(MediaScanner.songs.get(i)));
			}
		}
	};
	/**
	 * 选中某一项歌曲
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The command item exists only in mode 1 at index 0, so looping from 1 marks every
			// song.
			if (mItemList.get(position) instanceof CommandItem) {
				// 全部选中
				for (int i = 1; i < mItemList.size(); i++) {
					((SelectableSongItem) mItemList.get(i)).select();
				}
				Speaker.getInstance().speak("已全部选中");
				mListAdapter.notifyDataSetChanged();
			} else {
				SelectableSongItem item = ((SelectableSongItem) mItemList.get(position));
				item.toggleSelected();
				mListAdapter.notifyDataSetChanged();
			}
		}
	};
	/**
	 * 模式：1添加歌曲，2删除歌曲
	 */
	int mode = 1;
	/**
	 * 要添加或移除歌曲的播放列表ID
	 */
	private long playlistId = 0;
	/**
	 * 插入Provide的缓存区
	 */
	private ContentValues[] contentValuesBuffer = null;
	/**
	 * 已选中的ID列表
	 */
	private long[] selectedAudioIds = null;
	/**
	 * 已选中个数
	 */
	private int selectedCount = 0;

	/**
	 * Counts key-down repeats of the center/enter key; the tenth counts as a long press.
	 */
	int pressCount = 0;
	/**
	 * Set once per hold so the long-press action runs once; onKeyUp clears it.
	 */
	boolean longPressTriggered = false;
	/**
	 * True when the long press found at least one selected song, which lets the release apply the
	 * selection.
	 */
	boolean hasSelection = false;
	
	/**
	 * 收集已选中歌曲的ID
	 * 
	 * @return 已选中个数
	 */
	final int collectSelectedIds() {
		// Sized to the whole item list as an upper bound; only the first selectedCount entries are
		// filled, in list order. Example: items [all, A, B, C] with A and C selected give {A, C,
		// 0, 0} and a count of 2.
		selectedAudioIds = new long[mItemList.size()];
		// 若是添加歌曲，则从index=1开始，要过滤掉“全选”
		// 若是删除歌曲，则直接从index=0开始
		int nextIndex = 0;
		for (int i = mode == 1 ? 1 : 0; 
				i < selectedAudioIds.length; i++) {
			if (((SelectableSongItem) mItemList.get(i)).selected) {
				selectedAudioIds[nextIndex++] = ((SelectableSongItem) mItemList.get(i)).song.songId;
			}
		}
		selectedCount = nextIndex;
		return selectedCount;
	}

	/**
	 * 确认选择列表
	 */
	final void applySelection() {
		// 若是为播放列表添加歌曲
		if (mode == 1) {
			// Trims the ID buffer to exactly the selected entries before rows are built.
			long[] itemIds = new long[selectedCount];
			System.arraycopy(selectedAudioIds, 0, itemIds, 0, selectedCount);
			final int total = itemIds.length;
			int base = 0;
			final ContentResolver resolver = getContentResolver();
			// The current member count becomes the base play order, so new songs follow the ones
			// already in the playlist.
			final String[] cols = new String[] { "count(*)" };
			final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
			final Cursor cur = resolver.query(uri, cols, null, null, null);
			if (cur == null) {
				Speaker.getInstance().speak("添加失败");
			} else {
				cur.moveToFirst();
				base = cur.getInt(0);
				cur.close();
				int i = 0;
				int insertedCount = 0;
				// 循环添加列表项
				for (int offSet = 0; offSet < total; offSet += 1000) {
					int len = 1000;
					if (offSet + len > total) {
						len = total - offSet;
					}
					// The buffer is reused across batches of equal size and reallocated only when
					// the length changes, as for a final short batch; reused ContentValues have
					// both keys overwritten.
					if (contentValuesBuffer == null || contentValuesBuffer.length != len) {
						contentValuesBuffer = new ContentValues[len];
					}
					for (i = 0; i < len; i++) {
						if (contentValuesBuffer[i] == null) {
							contentValuesBuffer[i] = new ContentValues();
						}
						contentValuesBuffer[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + offSet + i);
						contentValuesBuffer[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, itemIds[offSet + i]);
					}
					// bulkInsert's returned row count is summed for the spoken total.
					insertedCount += resolver.bulkInsert(uri, contentValuesBuffer);
				}
				Speaker.getInstance().speak("共添加[n2]" + insertedCount + "首歌曲");
				if(MusicManager.getInstance().getController() != null) {
					MusicManager.getInstance().getController().reloadPlaylist(playlistId);
				}
			}
		} else if(mode == 2) {
			String[] itemIds = new String[selectedCount];
			// Builds one ? placeholder per selected ID, comma-separated, so three IDs yield ?,?,?
			// for the IN clause, with the IDs passed as string arguments.
			StringBuilder inSetBuilder = new StringBuilder();
			for (int i = 0; i < itemIds.length; i++) {
				itemIds[i] = String.valueOf(selectedAudioIds[i]);
				if(i == itemIds.length - 1) {
					inSetBuilder.append("?");
				} else {
					inSetBuilder.append("?,");
				}
			}
			int deletedCount = getContentResolver().delete(
					MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), 
					MediaStore.Audio.Playlists.Members.AUDIO_ID + " in (" + inSetBuilder + ")", 
					itemIds);
			Speaker.getInstance().speak("共删除[n2]" + deletedCount + "首歌曲");
		}
		
		// The player reloads this playlist after either mode so playback reflects the change.
		if(MusicManager.getInstance().getController() != null) {
			MusicManager.getInstance().getController().reloadPlaylist(playlistId);
		}
		
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Mode defaults to add (1) and the playlist ID to 0 when the intent omits them.
		mode = getIntent().getIntExtra("mode", 1);
		playlistId = getIntent().getLongExtra("playlistId", 0);
		ListLevelConfig listLevelConfig = new ListLevelConfig(null, itemClickListener, itemLoader, itemLoader);
		if (mode == 1) {
			listLevelConfig.setStrings(getString(R.string.musicselectview), 
					getString(R.string.musicselectview) + "," +
					"该界面是个列表界面, 每一项为一个歌曲，点击选中要添加到播放列表的歌曲，选择完成后右滑添加歌曲到播放列表");
		} else if (mode == 2){
			listLevelConfig.setStrings(getString(R.string.musicselectview), 
					getString(R.string.musicselectview) + "," +
					"该界面是个列表界面, 每一项为播放列表中的一个歌曲，点击选中要从播放列表移除的歌曲，选择完成后右滑从播放列表内移除选中歌曲"
					);
		}
		this.notifyNewLevelEnter(this, listLevelConfig);
		
		// 右划手势
		mListView.setTouchActionListener(TouchAction.FLING_RIGHT, new TouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent ev, TouchAction action) {
				// Collecting first fills selectedAudioIds and selectedCount, which applySelection
				// reads.
				if(collectSelectedIds() <= 0) {
					Speaker.getInstance().speak("您没有选中任何歌曲");
				}
				applySelection();
			}
		});
	}
	
	@Override
	protected void onResume() {
		// Registers this screen with MusicManager; the registration is cleared in onDestroy.
		MusicManager.getInstance().setSelectActivity(this);
		super.onResume();
		b.b(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		b.a(this);
	}

	@Override
	protected void onDestroy() {
		MusicManager.getInstance().setSelectActivity(null);
		super.onDestroy();
	}

	/**
	 * A message with what 1 redraws the list on the thread that created this handler.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mListAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	/**
	 * 按键处理：长按确认键选中并提交
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A held key repeats key-down events, so pressCount grows until the tenth event triggers
		// the long press.
		if (keyCode == this.getCenterKeyCode() || keyCode == this.getEnterKeyCode()) {
			pressCount++;
			if (pressCount >= 10 && !longPressTriggered) {
				longPressTriggered = true;
				
				// 播放音效
				Speaker.getInstance().playEffect(SoundEffectType.EFFECT_TYPE_NAV_RIGHT);

				// The long press only collects and announces the selection; applying it waits for
				// the key release.
				int count = collectSelectedIds();
				if (count > 0) {
					hasSelection = true;
					Speaker.getInstance().speak("您已选中" + count + "首歌曲");
				} else {
					Speaker.getInstance().speak("您没有选中任何歌曲");
				}
				
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == this.getCenterKeyCode() || keyCode == this.getEnterKeyCode()) {
			// Releasing after a long press applies the selection if any song was chosen, consumes
			// the event and resets state for the next press.
			if (longPressTriggered) {
				// 确认选择列表
				if (hasSelection) {
					applySelection();
				}
				pressCount = 0;
				longPressTriggered = false;
				hasSelection = false;
				return true;
			}
		}
		
		// A short press, or any other key, resets the long-press state before the base class
		// handles the release.
		pressCount = 0;
		longPressTriggered = false;
		hasSelection = false;
		return super.onKeyUp(keyCode, event);
	}
}
