/*
 * Entry screen for searching all sources. When the isSearchResult extra is set, it goes straight
 * to QQ results for the keyword extra; otherwise it shows the search source menu.
 */
package com.elvator.music.qq;

import android.os.Bundle;

import com.elvator.common.GlobalConfig;
import com.elvator.music.MusicCommonListActivity;
import com.elvator.music.enumrate.OLMusicType;
import com.elvator.music.source.SongSource;
import com.elvator.support.Fusion;

public class MainAllSearchActivity extends MusicCommonListActivity {
    protected void onCreate(Bundle savedInstanceState) {
        GlobalConfig.getInstance().setEnabled(false);
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("isSearchResult", false)) {
            String keyword = getIntent().getStringExtra("keyword");
            // An empty or missing keyword closes the activity instead of searching.
            if (Fusion.isEmpty(keyword)) {
                finish();
                return;
            }
            // The label prefix is stripped so that only the remaining name is announced and
            // searched.
            keyword = keyword.replace("音乐人：", "");
            Fusion.syncForceTTS("已进入" + keyword + "歌曲列表");
            enter(new SearchResultFragment(this, keyword, OLMusicType.QQMusicSearch, SongSource.QQ_SONG));
            return;
        }
        enter(new SearchMenuFragment(this));
    }
}
