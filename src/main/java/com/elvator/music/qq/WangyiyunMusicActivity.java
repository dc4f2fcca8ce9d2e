/*
 * Disables GlobalConfig, then opens the QQ ranking list fragment configured with the Wangyiyun
 * music type and Wangyiyun song source.
 */
package com.elvator.music.qq;

import android.os.Bundle;

import com.elvator.common.GlobalConfig;
import com.elvator.music.MusicCommonListActivity;
import com.elvator.music.enumrate.OLMusicType;
import com.elvator.music.source.SongSource;

public class WangyiyunMusicActivity extends MusicCommonListActivity {
    protected void onCreate(Bundle savedInstanceState) {
        GlobalConfig.getInstance().setEnabled(false);
        super.onCreate(savedInstanceState);
        enter(new QqRankingListFragment(this, OLMusicType.WangyiyunMusicEnum, SongSource.WANGYIYUN));
    }
}
