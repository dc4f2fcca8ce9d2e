/*
 * Opens the Baidu music source straight at a ranking list, using the QQ ranking fragment with the
 * Baidu type and song source. GlobalConfig is disabled before the base onCreate runs.
 */
package com.elvator.music.baidu;

import android.os.Bundle;

import com.elvator.common.GlobalConfig;
import com.elvator.music.MusicCommonListActivity;
import com.elvator.music.enumrate.OLMusicType;
import com.elvator.music.qq.QqRankingListFragment;
import com.elvator.music.source.SongSource;

/**
 * Baidu music entry, shaped like WangyiyunMusicActivity: straight into the ranking list.
 */
public class BaiduMainActivity extends MusicCommonListActivity {
    protected void onCreate(Bundle savedInstanceState) {
        GlobalConfig.getInstance().setEnabled(false);
        super.onCreate(savedInstanceState);
        enter(new QqRankingListFragment(this, OLMusicType.BaiduMusicEnum, SongSource.BAIDU_SONG));
    }
}
