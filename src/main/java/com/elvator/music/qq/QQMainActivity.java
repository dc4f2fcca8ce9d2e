/*
 * Disables GlobalConfig before super.onCreate, then opens the QQ music menu fragment.
 */
package com.elvator.music.qq;

import android.os.Bundle;

import com.elvator.common.GlobalConfig;
import com.elvator.music.MusicCommonListActivity;

public class QQMainActivity extends MusicCommonListActivity {
    protected void onCreate(Bundle savedInstanceState) {
        GlobalConfig.getInstance().setEnabled(false);
        super.onCreate(savedInstanceState);
        enter(new QqMusicMenuFragment(this));
    }
}
