/*
 * Builds a spoken, multi-level menu for playing local music. A root list leads to local songs,
 * search, folders, playlists, settings, network screens and a resume-last-song entry. Each level
 * is a ListLevelConfig that pairs either a string-id array or an ItemListProvider (which refills
 * the shared mItemList) with a click listener. Levels are pushed with notifyNewLevelEnter and
 * popped with notifyBackToPreviousLevel. Listeners share state through fields such as
 * selectedPlaylist and selectedDirIndex, which an outer level must set before an inner level reads
 * them, and through the static lists in MediaScanner. Settings are saved to Preferences at once,
 * playback goes through MusicManager's controller, and activity results return by request code to
 * onActivityResult.
 */
package com.elvator.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Audio.Playlists;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;

import com.b.a.b;
import com.elvator.common.AppNameAnnouncer;
import com.elvator.common.AppUtils;
import com.elvator.common.CommandItem;
import com.elvator.common.DataItem;
import com.elvator.common.DialogActivity;
import com.elvator.common.ItemListProvider;
import com.elvator.common.ListLevelConfig;
import com.elvator.common.Preferences;
import com.elvator.common.Speaker;
import com.elvator.music.downloadmanager.DownloadMainActivity;
import com.elvator.music.dmlive.DMLiveMainActivity;
import com.elvator.music.kw.KWMainActivity;
import com.elvator.music.tv.R;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;

import java.io.File;
import java.util.List;

/**
 * Implements PlayerCallback: onCreate and onResume register this instance with MusicManager, and
 * onDestroy clears it.
 */
public class MusicList extends MusicCommonListActivity implements PlayerCallback
{
	/**
	 * A right fling acts only at the root level. There it posts what 2 so the handler rebuilds the
	 * main menu from the current playing state and the saved last song.
	 */
	@Override
	public final void handleRightFling()
	{
		if(mCurrentLevel == 1)
		{
			handler.sendEmptyMessage(2);
		}
	}
    
    /**
     * Display order of the play-mode level. The listener maps rows by string id, so the stored
     * music_play_mode values stay allloop 1, alllooprandom 2 and singleloop 3 whatever this order
     * is.
     */
    int[] loopModeNames = new int[] {R.string.allloop, R.string.alllooprandom, R.string.singleloop};
    int[] openCloseNames = new int[] {R.string.open, R.string.close};
    /**
     * Stores the chosen play mode and returns to the settings level. musicSettingsProvider reads
     * the same key, with default 1, to describe the mode.
     */
    AdapterView.OnItemClickListener loopModeClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The row's string id, not its position, selects the mode.
            CommandItem item = (CommandItem) mItemList.get(position);
            switch (item.cmdStrId)
            {
                case R.string.allloop:
                    Preferences.getInstance().put("music_play_mode", 1);
                    notifyBackToPreviousLevel(MusicList.this);
                    break;
                case R.string.singleloop:
                    Preferences.getInstance().put("music_play_mode", 3);
                    notifyBackToPreviousLevel(MusicList.this);
                    break;
                case R.string.alllooprandom:
                    Preferences.getInstance().put("music_play_mode", 2);
                    notifyBackToPreviousLevel(MusicList.this);
                    break;
            }
			// Saving runs after the switch even when no case matched, so an unknown id saves
			// unchanged preferences and stays on this level.
			Preferences.save();
        }
    };
    
    /**
     * Handles a pick in the sleep-time level. That level is built from
     * MusicPlayService.SLEEP_LABELS, so the row position is stored as an index into that array.
     */
    AdapterView.OnItemClickListener sleepTimerClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // For example, picking the third label stores 2, and musicSettingsProvider later shows
            // SLEEP_LABELS[2] as the row description.
            Preferences.getInstance().put("Music_AutoSleep", position);
            // The sleep countdown restarts from now only when a controller exists and is playing.
            if(MusicManager.getInstance().getController() != null
					&& MusicManager.getInstance().getController().isPlaying()) {
                MusicManager.getInstance().getController().restartSleepTimer();
			}
			Preferences.save();
            notifyBackToPreviousLevel(MusicList.this);
            Speaker.getInstance().speak("定时睡眠设置成功");
        }
    };
    
    /**
     * Builds the two rows of the song-filter level, each carrying the current filter as its
     * description.
     */
    ItemListProvider allSongFilterProvider = new ItemListProvider()
    {
        public final void fillItemList() 
        {
            mItemList.clear();
            
            String des = null;
            // allsongfilter defaults to 1 (all formats). Any value other than 1 or 2 keeps des
            // null, so the format row has no description.
            switch (Preferences.getInstance().getInt("allsongfilter", 1))
            {
            case 1:
                des = getString(R.string.showallformat);
                break;
            case 2:
                des = getString(R.string.showmp3);
                break;
            }
            CommandItem item = new CommandItem(R.string.formatfilter, getString(R.string.formatfilter), des);
            mItemList.add(item);

            // allsongfilterbysize runs from 1 (no size limit) to 4. Other values hit default and
            // reset des, so format text is not carried into the size row.
            switch (Preferences.getInstance().getInt("allsongfilterbysize", 1))
            {
            case 1:
                des = getString(R.string.showallsize);
                break;
            case 2:
                des = getString(R.string.show05m);
                break;
            case 3:
                des = getString(R.string.show1m);
                break;
            case 4:
                des = getString(R.string.show15m);
                break;
            default:
                des = null;
                break;
            }
            item = new CommandItem(R.string.sizefilter, getString(R.string.sizefilter), des);
            mItemList.add(item);
        }
    };
    
    /**
     * Opens the matching filter sub-level. Both sub-levels use fixed string-id arrays, so no
     * provider is passed.
     */
    AdapterView.OnItemClickListener allSongFilterClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            CommandItem item = (CommandItem) mItemList.get(position);
            switch (item.cmdStrId)
            {
                case R.string.formatfilter:
                {
                    // Each filter sub-level saves its choice and then pops back to this level.
                    ListLevelConfig levelCfg = new ListLevelConfig(formatFilterStrIds, formatFilterClickListener, null, null);
                    levelCfg.setStrings(getString(R.string.formatfilter_view), getString(R.string.formatfilter_view) + ",该界面是个列表界面, 包含显示所有格式和显示mp3、2个选项，选中并点击，进行显示歌曲格式过滤");
                    notifyNewLevelEnter(MusicList.this, levelCfg);
                    break;
                }
                case R.string.sizefilter:
                {
                    ListLevelConfig levelCfg = new ListLevelConfig(sizeFilterStrIds, sizeFilterClickListener, null, null);
                    levelCfg.setStrings(getString(R.string.sizefilter_view), getString(R.string.sizefilter_view) + ",该界面是个列表界面, 包含显示所有大小、显示大于0.5M、显示大于1M、显示大于1.5M、4个选项，选中并点击，进行显示歌曲大小过滤");
                    notifyNewLevelEnter(MusicList.this, levelCfg);
                    break;
                }
            }
        }
    };
    
    /**
     * Row labels for the two filter sub-levels. Their listeners switch on the string id and write
     * the 1-based values that allSongFilterProvider reads back.
     */
    int[] formatFilterStrIds = new int[] { R.string.showallformat, R.string.showmp3 };
    int[] sizeFilterStrIds = new int[] { R.string.showallsize, R.string.show05m, R.string.show1m, R.string.show15m };
    /**
     * Maps showallformat to 1 and showmp3 to 2, saves, returns to the filter level and speaks a
     * confirmation.
     */
    AdapterView.OnItemClickListener formatFilterClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            CommandItem item = (CommandItem) mItemList.get(position);
            switch (item.cmdStrId)
            {
                case R.string.showallformat:
                    Preferences.getInstance().put("allsongfilter", 1);
                    break;
                case R.string.showmp3:
                    Preferences.getInstance().put("allsongfilter", 2);
                    break;
            }
			Preferences.save();
            notifyBackToPreviousLevel(MusicList.this);
            Speaker.getInstance().speak("格式过滤设置成功");
        }
    };
    
    /**
     * Maps the four size options to 1 through 4. For example, show1m stores 3, which
     * allSongFilterProvider turns back into the show1m description.
     */
    AdapterView.OnItemClickListener sizeFilterClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            CommandItem item = (CommandItem) mItemList.get(position);
            switch (item.cmdStrId)
            {
                case R.string.showallsize:
                    Preferences.getInstance().put("allsongfilterbysize", 1);
                    break;
                case R.string.show05m:
                    Preferences.getInstance().put("allsongfilterbysize", 2);
                    break;
                case R.string.show1m:
                    Preferences.getInstance().put("allsongfilterbysize", 3);
                    break;
                case R.string.show15m:
                    Preferences.getInstance().put("allsongfilterbysize", 4);
                    break;
            }
			Preferences.save();
            notifyBackToPreviousLevel(MusicList.this);
            Speaker.getInstance().speak("大小过滤设置成功");
        }
    };
    
    /**
     * Dispatches settings rows by string id. Play mode, sleep time and filters push sub-levels,
     * while the four boolean rows toggle in place.
     */
    AdapterView.OnItemClickListener musicSettingsClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            CommandItem item = (CommandItem) mItemList.get(position);
            switch (item.cmdStrId)
            {
                case R.string.musicplaymode:
                {
                    ListLevelConfig levelCfg = new ListLevelConfig(loopModeNames, loopModeClickListener, null, null);
                    levelCfg.setStrings("音乐播放模式设置界面", "音乐播放模式设置界面,在此界面您可以选择单曲循环播放或者全部歌曲重复顺序播放或者全部歌曲重复随机播放");
                    notifyNewLevelEnter(MusicList.this, levelCfg);
                    break;
                 }
                
                case R.string.yyy_nextsong:
                {
                	// The accelerometer probe runs only when turning the feature on; turning it
                	// off goes straight to the toggle.
                	if(!Preferences.getInstance().getBoolean("YYY_Open", false))
                	{
                		SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        				Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        				SensorEventListener probe = new SensorEventListener(){
        					@Override
        					public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        					@Override
        					public void onSensorChanged(SensorEvent evt)
        					{
        						//这里加个空的实现类，只为测试手机是否支持加速度传感器
        					}
        				};
        				// Probe for an accelerometer before enabling shake-to-skip.
        				// registerListener returns false when the sensor cannot be registered,
        				// including when getDefaultSensor returned null. On failure the break
        				// leaves YYY_Open unchanged and the list is not refreshed.
        				if(!sm.registerListener(probe, sensor, SensorManager.SENSOR_DELAY_GAME))
        				{
        					Speaker.getInstance().speak("摇一摇切歌开启失败，您的手机不支持加速度传感器");
        					break;
        				}
        				sm.unregisterListener(probe);
                	}
                	// The flag is read again here because this point is reached both after a
                	// successful probe and when the feature was already on.
                	boolean wasOn = Preferences.getInstance().getBoolean("YYY_Open", false);
        			Preferences.getInstance().put("YYY_Open", !wasOn);
        			Preferences.save();
        			if(wasOn) Speaker.getInstance().speak("已关闭");
        			else Speaker.getInstance().speak("已开启");
                	// Refilling the provider and notifying the adapter updates the row's on/off
                	// description without leaving the level.
                	musicSettingsProvider.fillItemList();
                	mListAdapter.notifyDataSetChanged();
                    break;
                }
                
                case R.string.yyy_vibrate:
                {
                	// Shake vibration defaults to on, matching the default in
                	// musicSettingsProvider, so the first toggle turns it off.
                	boolean wasOn = Preferences.getInstance().getBoolean("YYYvibrate_Open", true);
        			Preferences.getInstance().put("YYYvibrate_Open", !wasOn);
        			Preferences.save();
        			if(wasOn) Speaker.getInstance().speak("已关闭");
        			else Speaker.getInstance().speak("已开启");
        			musicSettingsProvider.fillItemList();
                	mListAdapter.notifyDataSetChanged();
                    break;
                }
                
                case R.string.autosleepsetting:
                {
                    // The labels array doubles as the row source, so a row position equals the
                    // index stored by sleepTimerClickListener.
                    ListLevelConfig levelCfg = new ListLevelConfig(MusicPlayService.SLEEP_LABELS,
                            sleepTimerClickListener, null, null);
                    levelCfg.setStrings(getString(R.string.auto_sleep_time_w),
                            getString(R.string.auto_sleep_time_w) + "，该界面是个列表界面，每一项为一个睡眠时间项，选中并点击，设置音乐定时睡眠时间");
                    notifyNewLevelEnter(MusicList.this, levelCfg);
                    break;
                }
                
                case R.string.allsongfilter:
                {
                    // Passes allSongFilterProvider in both provider slots and no fixed ids, so the
                    // rows reflect the current filter preferences.
                    ListLevelConfig levelCfg = new ListLevelConfig(null, allSongFilterClickListener, allSongFilterProvider, allSongFilterProvider);
                    levelCfg.setStrings(getString(R.string.allsongfilter_view), getString(R.string.allsongfilter_view) + ",该界面是个列表界面, 包含格式过滤和大小过滤2个选项，选中并点击，进行显示歌曲过滤");
                    notifyNewLevelEnter(MusicList.this, levelCfg);
                    break;
                }
                
                case R.string.savecachefile:
                {
                	// Same toggle pattern as the rows above: read, store the negation, save, speak
                	// the new state, then redraw the settings list.
                	boolean wasOn = Preferences.getInstance().getBoolean("savecachefile", false);
        			Preferences.getInstance().put("savecachefile", !wasOn);
        			Preferences.save();
        			if(wasOn) Speaker.getInstance().speak("已关闭");
        			else Speaker.getInstance().speak("已开启");
        			musicSettingsProvider.fillItemList();
                	mListAdapter.notifyDataSetChanged();
                    break;
                }
                case R.string.reportmusicnameinswicth:
                {
                	boolean wasOn = Preferences.getInstance().getBoolean("reportmusicnameinswicth", false);
        			Preferences.getInstance().put("reportmusicnameinswicth", !wasOn);
        			Preferences.save();
        			if(wasOn) Speaker.getInstance().speak("已关闭");
        			else Speaker.getInstance().speak("已开启");
        			musicSettingsProvider.fillItemList();
                	mListAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    };
    
    /**
     * Rebuilds the settings rows in a fixed order, each with its current value as description. The
     * click listener finds rows by string id, so reordering here does not change which action a
     * row triggers.
     */
    ItemListProvider musicSettingsProvider = new ItemListProvider()
    {
        public final void fillItemList()
        {
            mItemList.clear();
            CommandItem item = new CommandItem(R.string.musicplaymode, getString(R.string.musicplaymode));
            // music_play_mode defaults to 1. A value outside 1 to 3 leaves the description unset.
            switch (Preferences.getInstance().getInt("music_play_mode", 1))
            {
                case 1:
                    item.cmdDes = getString(R.string.allloop);
                    break;
                case 2:
                    item.cmdDes = getString(R.string.alllooprandom);
                    break;
                case 3:
                    item.cmdDes = getString(R.string.singleloop);
                    break;
            }
            mItemList.add(item);

            
            item = new CommandItem(R.string.autosleepsetting, getString(R.string.autosleepsetting));
            // Music_AutoSleep is the row index written by sleepTimerClickListener and defaults to
            // the first label.
            int sleepIdx = Preferences.getInstance().getInt("Music_AutoSleep", 0);
            item.cmdDes = getString(MusicPlayService.SLEEP_LABELS[sleepIdx]);
            mItemList.add(item);

            
            item = new CommandItem(R.string.yyy_nextsong, getString(R.string.yyy_nextsong));
            // YYY_Open defaults to off and YYYvibrate_Open to on. The toggles in
            // musicSettingsClickListener use the same defaults, so the displayed and flipped
            // states agree.
            if(Preferences.getInstance().getBoolean("YYY_Open", false)) item.cmdDes = getString(R.string.open);
            else item.cmdDes = getString(R.string.close);
            mItemList.add(item);

            item = new CommandItem(R.string.yyy_vibrate, getString(R.string.yyy_vibrate));
            if(Preferences.getInstance().getBoolean("YYYvibrate_Open", true)) item.cmdDes = getString(R.string.open);
            else item.cmdDes = getString(R.string.close);
            mItemList.add(item);
            
            
            // This row has no description; it only opens the filter level.
            item = new CommandItem(R.string.allsongfilter, getString(R.string.allsongfilter));
            mItemList.add(item);
            
            item = new CommandItem(R.string.savecachefile, getString(R.string.savecachefile));
            if(Preferences.getInstance().getBoolean("savecachefile", false)) item.cmdDes = getString(R.string.open);
            else item.cmdDes = getString(R.string.close);
            mItemList.add(item);
            
            item = new CommandItem(R.string.reportmusicnameinswicth, getString(R.string.reportmusicnameinswicth));
            if(Preferences.getInstance().getBoolean("reportmusicnameinswicth", false)) item.cmdDes = getString(R.string.open);
            else item.cmdDes = getString(R.string.close);
            mItemList.add(item);

        }
    };
    
    /**
     * Lists stored playlists from the media store, then appends a create-playlist command as the
     * last row even when no playlists exist.
     */
    ItemListProvider playlistProvider = new ItemListProvider()
    {
        public final void fillItemList()
        {
            mItemList.clear();
            String[] projection = new String[] {
                Playlists._ID,
                Playlists.NAME
            };
            // Column indexes 0 and 1 below follow the projection order: id, then name.
            Cursor cursor = getContentResolver().query(Playlists.EXTERNAL_CONTENT_URI, projection, null, null, null);
            // The cursor is closed on both the filled and the empty branch. A null cursor yields a
            // list holding only the create row.
            if(cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do
                {
                    mItemList.add(new PlaylistItem(cursor.getLong(0), cursor.getString(1)));
                }
                while(cursor.moveToNext());
                cursor.close();
            }
            else if(cursor != null)
            {
                cursor.close();
            }
            // playlistClickListener treats any CommandItem as this create row, and this is the
            // only CommandItem added here.
            mItemList.add(new CommandItem(R.string.createplaylist, getString(R.string.createplaylist)));
        }
    };
    
    /**
     * Set when a playlist row is clicked. The option listener, addToPlaylistClickListener and
     * request codes 6 and 7 all read it, so it must be set before the options level is entered.
     */
    PlaylistItem selectedPlaylist;
    /**
     * Option rows for a playlist. The listener switches on string id, so this order only affects
     * presentation.
     */
    int[] playlistOptionStrIds = new int[] {R.string.playplaylist, R.string.addtoplaylist, R.string.deletefromplaylist, 
            R.string.viewplaylist, R.string.deleteplaylist};
    
    /**
     * Acts on selectedPlaylist. Branches that need songs first load them into MediaScanner.songs
     * and speak a message when the count is zero.
     */
    AdapterView.OnItemClickListener playlistOptionClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            CommandItem item = (CommandItem) mItemList.get(position);
            switch (item.cmdStrId)
            {
                case R.string.playplaylist:
                    // Only a positive count from loading the playlist sets the queue with the
                    // playlist id and opens the player at position 0.
                    if(MediaScanner.loadPlaylistSongs(MusicList.this, selectedPlaylist.playlistId) > 0)
                    {
                        Intent intent = new Intent(MusicList.this, MusicPlayUI.class);
                        MusicManager.getInstance().setQueueWithId(MediaScanner.songs, selectedPlaylist.playlistId);
                        intent.putExtra("positiontoplay", 0);
                        startActivity(intent);
                    }
                    else
                        Speaker.getInstance().speak("播放列表内没歌曲");
                    break;
                    
                case R.string.viewplaylist:
                    if(MediaScanner.loadPlaylistSongs(MusicList.this, selectedPlaylist.playlistId) > 0)
                    {
                        // Shows the loaded playlist songs as a fragment. lastClickedIndex,
                        // starting at -1, lets a second click on the same song reach
                        // openPlayerIfPlaying instead of always relaunching.
                        MusicListFragment f = new MusicListFragment(MusicList.this)
	                    {
                            private int lastClickedIndex = -1;
							@Override
							public void onRightFling()
							{
								// The selection comes from the activity's list view. A value of -1
								// means nothing is selected, so only a spoken hint is given.
								int selectedIdx = MusicList.this.mListView.getSelectedPosition();
                                if(selectedIdx == -1) {
                                    Fusion.syncTTS("请先选择一首歌曲，再右滑操作！");
                                } else {
                                    MusicManager.getInstance().setQueueWithId(MediaScanner.songs, -1);
                                    MusicPlayMenu.launch(mActivity, selectedIdx);
                                }
								
							}
							
	                        @Override
	                        public void fillListView(List<DataItem> items)
	                        {
	                            items.addAll(MediaScanner.songs);
	                        }
	
	                        @Override
	                        public String getPromptText()
	                        {
	                            return MusicList.this.getString(R.string.allsongview);
	                        }
	
	                        @Override
	                        public void onDataItemClicked(DataItem item)
	                        {
	                            // The index is looked up in MediaScanner.songs, the same list the
	                            // fragment was filled from, so it matches the queue set below.
	                            int clickedIndex = MediaScanner.songs.indexOf(item);
                                // The short-circuit order matters. A different song always
                                // relaunches, while the same song calls openPlayerIfPlaying and
                                // relaunches only when that returns false.
                                if(lastClickedIndex != clickedIndex || !MusicList.this.openPlayerIfPlaying()) {
                                    MusicManager.getInstance().setQueueWithId(MediaScanner.songs, -1);
                                    MusicPlayService.launch(mActivity, clickedIndex);
                                }
                                lastClickedIndex = clickedIndex;
	                        }
	                    };
	                    enter(f);
                    }
                    else
                        Speaker.getInstance().speak("播放列表内没歌曲");
                    break;
                    
                case R.string.deleteplaylist:
                {
                    // Deletion waits for confirmation from DialogActivity, whose answer returns
                    // under request code 6.
                    Intent i = new Intent(MusicList.this, DialogActivity.class);
                    i.putExtra("PromptString", "您确定要删除歌曲播放列表：" + selectedPlaylist.name + "吗？");
            		startActivityForResult(i, 6);
                    break;
                }
                
                case R.string.addtoplaylist:
                {
                    // Only a positive count from loadSongsExcludingPlaylist opens the folder
                    // picker; zero speaks a message instead.
                    if(MediaScanner.loadSongsExcludingPlaylist(MusicList.this, selectedPlaylist.playlistId) > 0)
                    {
                        ListLevelConfig levelCfg = new ListLevelConfig(null, addToPlaylistClickListener, addToPlaylistProvider, addToPlaylistProvider);
                        levelCfg.setStrings(getString(R.string.songdirsview), getString(R.string.songdirsview) + ",该界面是个列表界面, 每一项为一个歌曲目录，选中并点击，进入该目录歌曲列表");
                        notifyNewLevelEnter(MusicList.this, levelCfg);
                    }
                    else
                    {
                        Speaker.getInstance().speak("本地没有歌曲");
                    }
                    break;
                }
                
                case R.string.deletefromplaylist:
                {
                    if(MediaScanner.loadPlaylistSongs(MusicList.this, selectedPlaylist.playlistId) > 0)
                    {
                        // MusicSelectActivity is started with mode 2 here and with mode 1 from
                        // addToPlaylistClickListener, each time carrying the playlist id.
                        Intent intent = new Intent(MusicList.this, MusicSelectActivity.class);
                        intent.putExtra("mode", 2);
                        intent.putExtra("playlistId", selectedPlaylist.playlistId);
                        startActivity(intent);
                    }
                    else
                    {
                        Speaker.getInstance().speak("播放列表内没歌曲");
                    }
                    break;
                }
            }
        }
    };
    
    /**
     * The create row is recognised by its type, not its position. A created playlist returns under
     * request code 5, which refills this level on RESULT_OK.
     */
    AdapterView.OnItemClickListener playlistClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            if(mItemList.get(position) instanceof CommandItem)
            {
                Intent i = new Intent(MusicList.this, CreatePlaylist.class);
                startActivityForResult(i, 5);
            }
            else
            {
                // Stored before entering the options level so that its listeners know which
                // playlist to act on.
                selectedPlaylist = (PlaylistItem) mItemList.get(position);
                ListLevelConfig levelCfg = new ListLevelConfig(playlistOptionStrIds, playlistOptionClickListener, null, null);
                levelCfg.setStrings(getString(R.string.playlistoptview), getString(R.string.playlistoptview) + ",该界面是个列表界面, 包含播放、删除和察看3个选项，选中并点击，对播放列表进行不同的操作");
                notifyNewLevelEnter(MusicList.this, levelCfg);
            }
        }
    };
    
    /**
     * Folder rows follow MediaScanner.folders order, so a row position is also the folder index
     * that songDirsClickListener stores.
     */
    ItemListProvider songDirsProvider = new ItemListProvider()
    {
        public final void fillItemList() 
        {
            mItemList.clear();
            mItemList.addAll(MediaScanner.folders);
        }
    };
    
    /**
     * Reads selectedDirIndex, which songDirsClickListener sets before pushing this level.
     */
    ItemListProvider allSongProvider = new ItemListProvider()
    {
        public final void fillItemList() 
        {
            mItemList.clear();
            mItemList.addAll(MediaScanner.folders.get(selectedDirIndex).songs);
        }
    };
    
    /**
     * Index into MediaScanner.folders for the folder-songs level; it starts at 0.
     */
    int selectedDirIndex = 0;
    /**
     * Copies the chosen folder's songs into MediaScanner.songs so that row positions match queue
     * indexes. For example, clicking row 3 starts the folder's fourth song.
     */
    AdapterView.OnItemClickListener allSongClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        {
            MediaScanner.songs.clear();
            MediaScanner.songs.addAll(MediaScanner.folders.get(selectedDirIndex).songs);
            Intent intent = new Intent(MusicList.this, MusicPlayUI.class);
			// Queue id -2 marks a folder queue. The last-played restore treats it like -1 and
			// reloads all songs.
			MusicManager.getInstance().setQueueWithId(MediaScanner.songs, -2);
            intent.putExtra("positiontoplay", position);
            startActivity(intent);
        }
    };
    
    /**
     * Row 0 is an all-songs command followed by the folders, so folder rows sit one place after
     * their folder index.
     */
    ItemListProvider addToPlaylistProvider = new ItemListProvider()
    {
        public final void fillItemList() 
        {
            mItemList.clear();
            mItemList.add(new CommandItem(R.string.allsongforplaylist, getString(R.string.allsongforplaylist)));
            mItemList.addAll(MediaScanner.folders);
        }
    };
    
    AdapterView.OnItemClickListener addToPlaylistClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        {
            // Row 0 gathers the songs of every folder into MediaScanner.songs; any other row takes
            // a single folder.
            if(mItemList.get(position) instanceof CommandItem)
            {
                MediaScanner.songs.clear();
                for(int i = 0; i < MediaScanner.folders.size(); i++) {
                    MediaScanner.songs.addAll(MediaScanner.folders.get(i).songs);
                }
            }
            else
            {
                MediaScanner.songs.clear();
                // Subtracting one skips the command row. For example, row 2 maps to
                // MediaScanner.folders.get(1).
                MediaScanner.songs.addAll(MediaScanner.folders.get(position - 1).songs);
            }
            
            Intent intent = new Intent(MusicList.this, MusicSelectActivity.class);
            intent.putExtra("mode", 1);
            intent.putExtra("playlistId", selectedPlaylist.playlistId);
            // Request code 7 makes onActivityResult reload the remaining songs and then either
            // refresh this level or leave it.
            startActivityForResult(intent, 7);
        }
    };
    
    /**
     * Stores the clicked row as the folder index before pushing the song level, whose provider
     * reads it.
     */
    AdapterView.OnItemClickListener songDirsClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        {
            selectedDirIndex = position;
            ListLevelConfig levelCfg = new ListLevelConfig(null, allSongClickListener, allSongProvider, allSongProvider);
            levelCfg.setStrings(getString(R.string.allsongview), getString(R.string.allsongview) + ",该界面是个列表界面, 每一项为一个歌曲，选中并点击，播放该歌曲");
            notifyNewLevelEnter(MusicList.this, levelCfg);
        }
    };
    
    /**
     * Root-level listener. Command rows are dispatched by string id and the last-played row by its
     * type.
     */
    AdapterView.OnItemClickListener localSongsClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            DataItem item = mItemList.get(position);
            if(item instanceof CommandItem)
            {
                if(((CommandItem)item).cmdStrId == R.string.localsongs)
                {
                	b.a(MusicList.this, "Music_2");
                    // Only a positive count from loadAllSongs opens the song fragment, which lists
                    // MediaScanner.songs as that call left it.
                    if(MediaScanner.loadAllSongs(MusicList.this) > 0)
                    {
                        MusicListFragment f = new MusicListFragment(MusicList.this)
                        {
                            private int lastClickedIndex = -1;
							@Override
							public void onRightFling()
							{
								int selectedIdx = MusicList.this.mListView.getSelectedPosition();
                                if(selectedIdx == -1) {
                                    Fusion.syncTTS("请先选择一首歌曲，再右滑操作！");
                                } else {
                                    MusicManager.getInstance().setQueueWithId(MediaScanner.songs, -1);
                                    MusicPlayMenu.launch(mActivity, selectedIdx);
                                }
								
							}
							
                            @Override
                            public void fillListView(List<DataItem> items)
                            {
                                items.addAll(MediaScanner.songs);
                            }
    
                            @Override
                            public String getPromptText()
                            {
                                return MusicList.this.getString(R.string.allsongview);
                            }
    
                            @Override
                            public void onDataItemClicked(DataItem item)
                            {
                                int idx = MediaScanner.songs.indexOf(item);
                                if(lastClickedIndex != idx || !MusicList.this.openPlayerIfPlaying()) {
                                    MusicManager.getInstance().setQueueWithId(MediaScanner.songs, -1);
                                    MusicPlayService.launch(mActivity, idx);
                                }
                                lastClickedIndex = idx;
                            }
                        };
                        enter(f);
                    }
                    else {
                    	Speaker.getInstance().speak("没有找到任何本地歌曲");
                    }
                }
                else if(((CommandItem)item).cmdStrId == R.string.localsongsearch)
                {
                	b.a(MusicList.this, "Music_1");
                    // The search text returns through onInput. searchSongs fills
                    // MediaScanner.songs, and a zero count only speaks a not-found message.
                    InputDialog.openInput(MusicList.this, "请输入要搜索的歌曲信息", null, null,
                            InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, new InputDialog.IInputHandler()
                    {

                        @Override
                        public void onInput(String inputString)
                        {
                            if(MediaScanner.searchSongs(MusicList.this, inputString) > 0)
                            {
                                MusicListFragment f = new MusicListFragment(MusicList.this)
    	                        {
                                    private int lastClickedIndex = -1;
									@Override
									public void onRightFling()
									{
										int selectedIdx = MusicList.this.mListView.getSelectedPosition();
		                                if(selectedIdx == -1) {
		                                    Fusion.syncTTS("请先选择一首歌曲，再右滑操作！");
		                                } else {
                                            MusicManager.getInstance().setQueueWithId(MediaScanner.songs, -1);
		                                    MusicPlayMenu.launch(mActivity, selectedIdx);
		                                }
										
									}
									
    	                            @Override
    	                            public void fillListView(List<DataItem> items)
    	                            {
    	                                items.addAll(MediaScanner.songs);
    	                            }
    	
    	                            @Override
    	                            public String getPromptText()
    	                            {
    	                                return MusicList.this.getString(R.string.allsongview);
    	                            }
    	
    	                            @Override
    	                            public void onDataItemClicked(DataItem item)
    	                            {
    	                                int idx = MediaScanner.songs.indexOf(item);
    	                                if(lastClickedIndex != idx || !MusicList.this.openPlayerIfPlaying()) {
    	                                    MusicManager.getInstance().setQueueWithId(MediaScanner.songs, -1);
    	                                    MusicPlayService.launch(mActivity, idx);
    	                                }
    	                                lastClickedIndex = idx;
    	                            }
    	                        };
    	                        enter(f);
                            }
                            else {
                            	Speaker.getInstance().speak("没有找到任何相关歌曲");
                            }
                        }
                    });
                }
                else if(((CommandItem)item).cmdStrId == R.string.musicsettings)
                {
                	b.a(MusicList.this, "Music_7");
                    ListLevelConfig levelCfg = new ListLevelConfig(null, musicSettingsClickListener, musicSettingsProvider, musicSettingsProvider);
                    levelCfg.setStrings("音乐设置界面", "音乐设置界面,您可以选择不同的设置项进行设置");
                    notifyNewLevelEnter(MusicList.this, levelCfg);
                    
                }
                else if(((CommandItem)item).cmdStrId == R.string.netmusiclib)
                {
                	b.a(MusicList.this, "Music_5");
                	// Both network screens require AppUtils.hasDataCard; without it, only a spoken
                	// message is given.
                	if(AppUtils.hasDataCard(MusicList.this))
                	{
                		Intent i = new Intent(MusicList.this, KWMainActivity.class);
                		startActivity(i);
                	}
                	else
                	{
                		Speaker.getInstance().speak("没有找到数据卡，不能下载和试听歌曲");
                	}
                	
                }
                else if (((CommandItem) item).cmdStrId == R.string.netradiolib) {
                    if (AppUtils.hasDataCard(MusicList.this))
                    {
                        Intent i = new Intent(MusicList.this, DMLiveMainActivity.class);
                        startActivity(i);
                    }
                    else
                    {
                        Speaker.getInstance().speak("没有找到数据卡，不能下载和试听歌曲");
                    }
                }
                else if(((CommandItem)item).cmdStrId == R.string.downloadmanager)
                {
                	b.a(MusicList.this, "Music_6");
                	Intent i = new Intent(MusicList.this, DownloadMainActivity.class);
            		startActivity(i);
                }
                else if(((CommandItem)item).cmdStrId == R.string.musicui)
				{
                    b.a(MusicList.this, "Music_30");
                	Intent intent = new Intent(MusicList.this, MusicPlayUI.class);
					startActivity(intent);
				}
                else if(((CommandItem)item).cmdStrId == R.string.playlist)
                {
                    b.a(MusicList.this, "Music_4");
                    // The playlist level uses playlistProvider in both provider slots, so its rows
                    // come from the media store each time.
                    ListLevelConfig levelCfg = new ListLevelConfig(null, playlistClickListener, playlistProvider, playlistProvider);
                    levelCfg.setStrings(getString(R.string.playlistview), getString(R.string.playlistview) + ",该界面是个列表界面, 每一项为一个播放列表，最后一项为新建播放列表，选中并点击，操作或新建播放列表");
                    notifyNewLevelEnter(MusicList.this, levelCfg);
                }
                else if(((CommandItem)item).cmdStrId == R.string.localsongsdir)
                {
                	b.a(MusicList.this, "Music_3");
                    // The count from groupSongsByFolder gates the folder level, whose rows come
                    // from MediaScanner.folders.
                    if(MediaScanner.groupSongsByFolder(MusicList.this) > 0)
                    {
                        ListLevelConfig levelCfg = new ListLevelConfig(null, songDirsClickListener, songDirsProvider, songDirsProvider);
                        levelCfg.setStrings(getString(R.string.songdirsview), getString(R.string.songdirsview) + ",该界面是个列表界面, 每一项为一个歌曲目录，选中并点击，进入该目录歌曲列表");
                        notifyNewLevelEnter(MusicList.this, levelCfg);
                    }
                    else {
                    	Speaker.getInstance().speak("没有找到任何本地歌曲");
                    }
                }
           }
            else if(item instanceof LastPlayedItem)
            {
            	
            	b.a(MusicList.this, "Music_32");
            	// Becomes true only when a controller exists, its current song is present and is
            	// not a network song, and the controller is playing.
            	boolean playingLocalSong = false;
            	if(MusicManager.getInstance().getController() != null)
            	{
            		MusicSource currentSong = MusicManager.getInstance().getController().getCurrentSong();
            		if(currentSong != null && !currentSong.isNetSong())
            			playingLocalSong = MusicManager.getInstance().getController().isPlaying();
            	}
            	
            	// A local song that is already playing just brings up the player, leaving the
            	// queue unchanged.
            	if(playingLocalSong)
            	{
            		Intent intent = new Intent(MusicList.this, MusicPlayUI.class);
   					startActivity(intent);
            	}
            	else
            	{
            		// Otherwise the queue is rebuilt from the saved PlaylistID, and the song is
            		// found by comparing file paths.
            		String songPath = ((LastPlayedItem)item).song.path;
                    Intent intent = new Intent(MusicList.this, MusicPlayUI.class);
                    
                    // -1 and -2 do not refer to a stored playlist
                    long playlistId = Long.parseLong(Preferences.getInstance().getString("PlaylistID", "-1"));
                    if(playlistId != -1  && playlistId != -2)
    				{	
    					MediaScanner.loadPlaylistSongs(MusicList.this, playlistId);
    				} else
    				{		
    					MediaScanner.loadAllSongs(MusicList.this);
    				} 						
    				// The position parameter is reused to hold the found index, with -1 meaning
    				// not found.
    				position = -1;
    				for(int i = 0; i < MediaScanner.songs.size(); i++)
    				{
    					if(songPath.equals(MediaScanner.songs.get(i).path))
    					{
    						position = i;
    						break;
    					}
    				}
    				// When the song is found in the first list, the queue id is
    				// MediaScanner.currentPlaylistId as set by whichever load ran.
    				if(-1 != position)
    				{					
    					MusicManager.getInstance().setQueueWithId(MediaScanner.songs, MediaScanner.currentPlaylistId);
    				}
    				else
    				{
    					// Fallback when the song is not in the saved playlist: use all songs with
    					// queue id -1 and search again. For example, a song removed from its
    					// playlist but still at index 5 of all songs plays from position 5.
    					MediaScanner.loadAllSongs(MusicList.this);
    					MusicManager.getInstance().setQueueWithId(MediaScanner.songs, -1);
    					position = -1;
    					for(int i = 0; i < MediaScanner.songs.size(); i++)
    					{
    						if(songPath.equals(MediaScanner.songs.get(i).path))
    						{
    							position = i;
    							break;
    						}
    					}
    					// If the song is still not found, the player gets only the file path under
    					// MusicPathName, with no position or LastPosition.
    					if(position == -1)
    					{
    						intent.putExtra("MusicPathName", songPath);
    	                    startActivityForResult(intent, 2);
    	                 	return;
    					}
    					
    				}		                    
                    // LastPosition defaults to 0. Request code 2 makes onActivityResult rebuild
                    // the root menu when the player returns.
                    intent.putExtra("positiontoplay", position);
                    intent.putExtra("LastPosition", Preferences.getInstance().getInt("LastPosition", 0));
                    startActivityForResult(intent, 2);
            	}
            }
        }
    };
	
    /**
     * Root rows are seven fixed commands, then a player row only while the controller is playing,
     * then an optional last-played row.
     */
    ItemListProvider mainMenuProvider = new ItemListProvider()
    {
        @Override
        public void fillItemList()
        {
            mItemList.clear();

            mItemList.add(new CommandItem(R.string.localsongsearch, getString(R.string.localsongsearch)));
            mItemList.add(new CommandItem(R.string.localsongs, getString(R.string.localsongs)));
            mItemList.add(new CommandItem(R.string.localsongsdir, getString(R.string.localsongsdir)));
            mItemList.add(new CommandItem(R.string.playlist, getString(R.string.playlist)));
            mItemList.add(new CommandItem(R.string.netmusiclib, getString(R.string.netmusiclib)));
            mItemList.add(new CommandItem(R.string.downloadmanager, getString(R.string.downloadmanager)));
            mItemList.add(new CommandItem(R.string.musicsettings, getString(R.string.musicsettings)));
            
            // One check has two outcomes: playing adds the player row, otherwise the
            // DMMusicPlaying system setting is written as 0.
            if(MusicManager.getInstance().getController() != null 
                            && MusicManager.getInstance().getController().isPlaying())
			{
            	mItemList.add(new CommandItem(R.string.musicui, getString(R.string.musicui)));
            }
            else
			{
				Settings.System.putInt(getContentResolver(), "DMMusicPlaying", 0);
			}

			
			// The last-played row appears only when LastSongPath is set, the file still exists and
			// findSongByPath returns a song.
			String lastSongPath = Preferences.getInstance().getString("LastSongPath", null);
			if(lastSongPath != null) {
				LocalSongItem localSong = MediaScanner.findSongByPath(MusicList.this, lastSongPath);
				File f = new File(lastSongPath);
				if(f.exists() && localSong != null) {
					mItemList.add(new LastPlayedItem(localSong));
				}
			}
        }
    };
    
    /**
     * Created at the end of onCreate. onActivityResult calls its onConfirmed for request code 1000
     * with RESULT_OK.
     */
    private AppNameAnnouncer appTips;
    /**
     * Created with the looper of the thread constructing the activity. What 1 only redraws the
     * list, while what 2 rebuilds the root rows first.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
            case 1:
                mListAdapter.notifyDataSetChanged();
                break;
            case 2:
            	mainMenuProvider.fillItemList();
                mListAdapter.notifyDataSetChanged();
            	break;
            }
        }
    };
    
    /**
     * Routes results by request code: 2 refills the root, 5 refills playlists on OK, 6 deletes on
     * OK, 7 refreshes or leaves the add level, 4 goes back, and 1000 confirms the announcer.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	switch(requestCode)
    	{
    	case 4:
    		notifyBackToPreviousLevel(this);
    		break;
        case 7:
        {
            // If songs remain to be added, the folder list is rebuilt; if none remain, the level
            // is left.
            if(MediaScanner.loadSongsExcludingPlaylist(MusicList.this, selectedPlaylist.playlistId) > 0)
            {
                addToPlaylistProvider.fillItemList();
                mListAdapter.notifyDataSetChanged();
            }
            else
            {
                notifyBackToPreviousLevel(this);
            }
            break;
        }
        case 6:
        {
            if(resultCode == Activity.RESULT_OK)
            {
                // Only the selected playlist is removed, by its id, even where another shares its name.
                getContentResolver().delete(Playlists.EXTERNAL_CONTENT_URI, Playlists._ID + "=?",
                        new String[] {String.valueOf(selectedPlaylist.playlistId)});
                Speaker.getInstance().speak("删除成功");
                // The controller may be absent, so it is checked before being given the deleted
                // playlist id.
                if(MusicManager.getInstance().getController() != null) {
                    MusicManager.getInstance().getController().stopIfCurrentQueue(selectedPlaylist.playlistId);
                }
                // Going back leaves the options level of a playlist that no longer exists.
                notifyBackToPreviousLevel(this);
            }
            break;
        }
        case 5:
        {
            if(resultCode == Activity.RESULT_OK)
            {
                playlistProvider.fillItemList();
                mListAdapter.notifyDataSetChanged();
            }
            break;
        }
        case 2:
        	mainMenuProvider.fillItemList();
            mListAdapter.notifyDataSetChanged();
            break;
        
        case 1000:
        	if(resultCode == Activity.RESULT_OK)
        		appTips.onConfirmed();
        	break;
        }
        // super runs after every case, including codes not handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * At the root, a back press stops speech and ends the activity. At deeper levels it speaks a
     * prompt and pops one level.
     */
    @Override
	public void onBackPressed()
	{
		if(mCurrentLevel == 1)
		{
			Speaker.getInstance().stop();
			// The setup flag is cleared only when there is a controller and it is not playing.
			if(MusicManager.getInstance().getController() != null 
					&& !MusicManager.getInstance().getController().isPlaying()) {
				MusicManager.getInstance().setInitialized(false);
			}
			super.onBackPressed();
		}
		else
		{
			Speaker.getInstance().speak("返回");
			notifyBackToPreviousLevel(this);
		}
	}
	/**
	 * Order matters here. Preferences.init must run before any provider or listener reads
	 * preferences, and MusicManager registration precedes building the root level.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		AppUtils.init(this);
		MediaScanner.scanStorageDirs(this);
		
		Preferences.init(getFilesDir().getAbsolutePath() + "/config.data");
		if(MusicManager.getInstance().getController() == null)
		{
			// The service is started only when MusicManager has no controller yet, so reopening
			// the list reuses an existing one.
			Intent intent = new Intent();
			intent.setClass(this, MusicPlayService.class);
			startService(intent);
		}
		
		AppUtils.setupActivity(this);
        Speaker.getInstance().init(this);
        // Binds the companion speak service only when both this package and the companion package
        // are installed. onDestroy unbinds only when MusicManager.playerService is set.
        if(AppUtils.isPackageInstalled(this, getPackageName()) && AppUtils.isPackageInstalled(this, "com.elvator.phoneapp.tv")) {
            Intent i = new Intent("com.elvator.phoneapp.SpeakServiceForApp");
            i.setPackage("com.elvator.phoneapp.tv");
            bindService(i, MusicManager.serviceConnection, Context.BIND_AUTO_CREATE);
        }
		
		// The setup flag stays on while this list is open. onBackPressed turns it off on exit only
		// when nothing is playing.
		MusicManager.getInstance().setInitialized(true);
		MusicManager.getInstance().setCallback(this);

        // With launch_silent, a single dot replaces the spoken title while the longer description
        // stays.
        boolean isSilent = getIntent().getBooleanExtra("launch_silent", false);
        ListLevelConfig levelCfg = new ListLevelConfig(null, localSongsClickListener, mainMenuProvider, mainMenuProvider);
        levelCfg.setStrings(isSilent ? "." : getString(R.string.selectmusic_w), getString(R.string.selectmusic_w) + "，该界面是个列表界面，包括本地歌曲、本地歌曲目录、播放列表、网络曲库、下载管理、音乐设置和上次播放音乐等，选中并点击，进入不同的模块");
        notifyNewLevelEnter(this, levelCfg);
        
        appTips = new AppNameAnnouncer(getString(R.string.app_name), this);
		appTips.start();
	}

	/**
	 * Clears the references MusicManager holds to this activity. Any exception is swallowed so
	 * super.onDestroy still runs.
	 */
	@Override
	protected void onDestroy()
	{
        try {
        	MusicManager.getInstance().setSelectActivity(null);
        	MusicManager.getInstance().setCallback(null);
        	if(MusicManager.playerService != null)
	            unbindService(MusicManager.serviceConnection);
    	}catch(Exception e){}
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		b.a(this);
	}
	
	/**
	 * The callback is set again on every resume, not only in onCreate.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		MusicManager.getInstance().setCallback(this);
		b.b(this);
	}
    
}
