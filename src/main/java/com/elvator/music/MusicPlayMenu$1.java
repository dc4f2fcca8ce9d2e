package com.elvator.music;

import android.os.Build;

import com.elvator.common.CommandItem;
import com.elvator.common.ItemListProvider;
import com.elvator.common.Preferences;
import com.elvator.music.clip.MediaUtils;
import com.elvator.music.tv.R;

/**
 * 刷新列表
 */
final class MusicPlayMenu$1 implements ItemListProvider {
    final MusicPlayMenu menu;

    MusicPlayMenu$1(MusicPlayMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void doSomethingWithItemList() {
        // The list is rebuilt from scratch on every refresh.
        menu.mItemList.clear();
        PlaybackController controller = MusicManager.getInstance().getController();
        MusicSource session = null;
        if (controller != null) {
            session = controller.getCurrentSong();
            if (session != null) {
                // The play-state entry appears only when a controller and a current session exist.
                menu.mItemList.add(new CommandItem(R.string.switch_playstate, controller
                        .isPlaying() ? "暂停" : "继续播放", session.getTitle()));
            }
        }

        for (int cmdStrId : menu.activeMenuIds) {
            CommandItem item = new CommandItem(cmdStrId, menu.getString(cmdStrId));
            switch (item.cmdStrId) {
                // Clip appears only in the local-item sets, where currentLiveItem is set. It is
                // hidden when the file has no audio track.
                case R.string.clip:
                    String path = menu.currentLiveItem.path;
                    if (!MediaUtils.hasAudioTrack(path)) {
                        continue;
                    }
                    break;
                case R.string.multiple_speed_play:
                    // Speed changes need API 23 or higher. The stored value is an index into
                    // PlaybackSpeed.values().
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int scaleIndex = Preferences.getInstance().getInt("Music_PlaySpeed", 0);
                        if (scaleIndex < 0 || scaleIndex >= PlaybackSpeed.values().length) scaleIndex = 0;
                        item.cmdDes = PlaybackSpeed.values()[scaleIndex].getLabel();
                    } else {
                        continue;
                    }
                    break;
                case R.string.auto_pause:
                    int sleepIndex = Preferences.getInstance().getInt("Music_AutoSleep", 0);
                    if (sleepIndex < 0 || sleepIndex >= MusicPlayService.SLEEP_LABELS.length) sleepIndex = 0;
                    // The stored value is the position chosen in the sleep list, used as an index
                    // into SLEEP_LABELS.
                    item.cmdDes = menu.getString(MusicPlayService.SLEEP_LABELS[sleepIndex]);
                    break;
            }
            menu.mItemList.add(item);
        }
        // The player UI entry is appended last, only while playing.
        if (session != null && controller.isPlaying()) {
            menu.mItemList.add(new CommandItem(R.string.musicui, "进入播放界面"));
        }
    }
}
