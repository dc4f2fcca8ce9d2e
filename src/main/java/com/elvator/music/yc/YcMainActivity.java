/*
 * Turns off the shared AppSettings flag before the base activity is created, then enters
 * YcMainFragment as the first list screen.
 */
package com.elvator.music.yc;

import android.os.Bundle;

import com.elvator.common.AppSettings;
import com.elvator.music.MusicCommonListActivity;

public class YcMainActivity extends MusicCommonListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppSettings.getInstance().setEnabled(false);
		super.onCreate(savedInstanceState);
		enter(new YcMainFragment(this));
	}
}
