/*
 * Handles clicks on the player's menu and runs the action picked by each entry's string id: song
 * details or lyrics, songs by the same singer, copying or sharing a link, downloading one song or
 * a whole list, a sleep timer, play speed, ringtone, clipping, play or pause, a page jump, or
 * deleting a local song. Most cases read the current song from MusicPlayMenu, held in currentSong,
 * currentKwSong, currentBaseItem or currentLocalItem depending on where it came from. The two
 * lyric entries call the same fetchLyrics and differ only in the copyLyricPending flag they set
 * first. Whole-list downloads go through a DialogActivity confirmation whose request code sets how
 * much is fetched.
 */
package com.elvator.music;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.AppUtils;
import com.elvator.common.CommandItem;
import com.elvator.common.ContentDetailView;
import com.elvator.common.DialogActivity;
import com.elvator.common.ListLevelConfig;
import com.elvator.common.Speaker;
import com.elvator.music.tv.R;
import com.elvator.support.app.ConfirmDialog;
import com.stats.event.ActivityTracker;

/**
 * 主菜单项点击事件
 */
final class PlayMenuItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * The activity whose lists, current-song fields and flags every case reads or sets.
     */
    final MusicPlayMenu menu;

    PlayMenuItemClickListener(MusicPlayMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, final int position,
                                  long id) {
        // Dispatch is by string id, not list position, so entries may be hidden or reordered.
        switch (((CommandItem) menu.mItemList.get(position)).cmdStrId) {
            case R.string.song_info: {
                // A null result means nothing is known about the song, which is then spoken
                // instead of opening a screen.
                String info = MusicPlayMenu.buildSongInfo(menu);
                if (info != null) {
                    Intent intent = new Intent(menu, ContentDetailView.class);
                    intent.putExtra("ContentDetail", info);
                    intent.putExtra("TextSize", 20);
                    menu.startActivity(intent);
                } else {
                    Speaker.getInstance().speak("没有获得该歌曲的信息！");
                }
                break;
            }
            case R.string.look_lyc:
                ActivityTracker.onEvent(menu, "Music_29");
                // The cached lyric is shown directly; otherwise it is fetched with the
                // pending-copy flag cleared.
                if (MusicManager.getInstance().getLyric() != null) {
                    Intent lyc = new Intent(menu, ContentDetailView.class);
                    lyc.putExtra("ContentDetail", MusicManager.getInstance().getLyric());
                    lyc.putExtra("TextSize", 20);
                    menu.startActivity(lyc);
                } else {
                    menu.copyLyricPending = false;
                    MusicPlayMenu.fetchLyrics(menu);
                }
                break;
            case R.string.look_all_song_by_singer:
                ActivityTracker.onEvent(menu, "Music_28");
                // Outside menuType 2 this needs currentSong. The entry appears only in sets chosen
                // when currentSong or a KW item is current.
                String search = menu.menuType == 2 ? menu.currentKwSong.getArtist()
                        : menu.currentSong.getSinger();
                if (!TextUtils.isEmpty(search)) {
                    MusicPlayMenu.searchBySinger(menu, search);
                } else {
                    Speaker.getInstance().speakNow("没有获得该歌手的歌曲");
                }
                break;
            case R.string.copy_song_link: {
                ActivityTracker.onEvent(menu, "Music_27");
                String url = null;
                // Sources are tried in this order and the first non-null one decides: with
                // currentSong set, its link is used even when that link is null, and the other
                // sources are not tried.
                if (menu.currentSong != null) {
                    url = menu.currentSong.getDownloadLink();
                } else if (menu.currentKwSong != null && menu.currentKwSong.getRes() != null) {
                    // A network fetch that blocks until the KW link arrives or fails.
                    url = menu.fetchPlayUrl(menu.currentKwSong);
                } else if (menu.currentBaseItem != null) {
                    url = menu.currentBaseItem.getDownloadUrl();
                }
                if (url != null) {
                    // Copied under the clip label "link"; the lyric copy below uses "music_lyc".
                    MusicPlayMenu.copyToClipboard(menu, "link", url);
                } else {
                    Speaker.getInstance().speak("复制失败，获取不到链接");
                }
                break;
            }
            case R.string.copy_lyc:
                ActivityTracker.onEvent(menu, "Music_30");
                if (MusicManager.getInstance().getLyric() != null) {
                    MusicPlayMenu.copyToClipboard(menu, "music_lyc", MusicManager
                            .getInstance().getLyric());
                } else {
                    menu.copyLyricPending = true;
                    MusicPlayMenu.fetchLyrics(menu);
                }
                break;
            case R.string.download_this_song: {
                ActivityTracker.onEvent(menu, "Music_24");
                // State 1 is set before downloading, so downloadFile announces the queued song.
                MusicPlayMenu.markSingleDownload(menu);
                // Downloads currentItem, not the currentSong field used by the link cases.
                MusicPlayMenu.downloadSingle(menu, menu.currentItem);
                break;
            }
            case R.string.download_all_tracks: {
                ActivityTracker.onEvent(menu, "Music_26");
                Intent intent = new Intent(menu, DialogActivity.class);
                intent.putExtra("PromptString",
                        "此操作将会下载专辑内所有声音，这将耗费您的手机流量，建议在连接WiFi情况下使用此功能。您是否确定下载？");
                // Request code 2 makes onActivityResult fetch every page as well.
                menu.startActivityForResult(intent, 2);
                break;
            }
            case R.string.download_all_songs: {
                ActivityTracker.onEvent(menu, "Music_25");
                Intent intent = new Intent(menu, DialogActivity.class);
                intent.putExtra("PromptString",
                        "此操作将会下载本页所有曲目，这将耗费您的手机流量，建议在连接WiFi情况下使用此功能。您是否确定下载？");
                // Request code 3 downloads only the items already in the queue.
                menu.startActivityForResult(intent, 3);
                break;
            }
            case R.string.share_song_link:
                // Logs the same event name as download_all_tracks, so the two actions are counted
                // together.
                ActivityTracker.onEvent(menu, "Music_26");
                MusicPlayMenu.shareSong(menu);
                break;
            case R.string.auto_pause: {
                // The list position picked here becomes the "Music_AutoSleep" index in
                // SleepTimeClickListener.
                ListLevelConfig config = new ListLevelConfig(MusicPlayService.SLEEP_LABELS,
                        menu.sleepTimeClickListener, null, null);
                config.setStrings(
                        menu.getString(R.string.auto_sleep_time_w),
                        menu.getString(R.string.auto_sleep_time_w)
                                + "，该界面是个列表界面，每一项为一个睡眠时间项，选中并点击，设置音乐定时睡眠时间");
                // Opens the sleep times as a new list level on this same screen.
                menu.notifyNewLevelEnter(menu, config);
                break;
            }
            case R.string.multiple_speed_play:
                MusicPlayMenu.showSpeedMenu(menu);
                break;
            case R.string.tobe_ringtone:
                // Needs a local song, since it reads currentLocalItem.path; the menu closes once
                // the ringtone is set.
                AppUtils.setRingtone(menu, menu.currentLocalItem.path);
                menu.finish();
                break;
            case R.string.clip: {
                Intent intent = new Intent(menu, MusicPlayUI.class);
                // The same player screen as "musicui" and "play", opened on the local file with
                // the audio_edit flag.
                intent.putExtra("MusicPathName", menu.currentLocalItem.path);
                intent.putExtra("audio_edit", true);
                menu.startActivity(intent);
                break;
            }
            case R.string.musicui: {
                Intent intent = new Intent(menu, MusicPlayUI.class);
                menu.startActivity(intent);
                break;
            }
            case R.string.switch_playstate: {
                PlaybackController controller = MusicManager.getInstance().getController();
                // With no controller nothing happens and the label stays as it was.
                if (controller != null) {
                    boolean playing = controller.togglePause();
                    ((CommandItem) menu.mItemList.get(position)).cmdStr = playing ? "暂停" : "继续播放";
                    menu.mListAdapter.notifyDataSetChanged();
                }
                break;
            }
            case R.string.audition:
            case R.string.play: {
                ActivityTracker.onEvent(menu, "Music_23");
                Intent intent = new Intent(menu, MusicPlayUI.class);
                // "audition" and "play" both open the player at playPosition.
                intent.putExtra("positiontoplay", menu.playPosition);
                menu.startActivity(intent);
                break;
            }
            case R.string.page_jump:
                // RESULT_OK with no data tells the caller to handle the page jump.
                menu.setResult(Activity.RESULT_OK);
                menu.finish();
                break;
            case R.string.delete:
                // Nothing is deleted here; SongDeleteConfirmListener removes the file only when
                // the user confirms.
                ConfirmDialog.open(menu, "确定要删除该歌曲吗？",
                        new SongDeleteConfirmListener(this));
                break;
            default:
                break;
        }
    }
}
