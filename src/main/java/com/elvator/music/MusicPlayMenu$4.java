package com.elvator.music;

import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.Preferences;
import com.elvator.common.Speaker;

/**
 * 定义定时休眠时间点击监听
 */
final class MusicPlayMenu$4 implements AdapterView.OnItemClickListener {
    final MusicPlayMenu menu;

    MusicPlayMenu$4(MusicPlayMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position,
                                  long id) {
        // The position is stored as the index that MusicPlayMenu$1 reads into SLEEP_LABELS.
        Preferences.getInstance().put("Music_AutoSleep",
                position);
        if (MusicManager.getInstance().getController() != null
                && MusicManager.getInstance().getController().isPlaying()) {
            // While playing, the sleep countdown restarts with the new time.
            MusicManager.getInstance().getController().restartSleepTimer();
        }
        Preferences.getInstance().save();
        Speaker.getInstance().speak("定时关闭设置成功");
        menu.finish();
    }
}
