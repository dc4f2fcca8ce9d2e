/*
 * Works only as a launcher: onCreate picks a title from how the activity was started, wraps it
 * with id 133 in a SubItem, opens DMLiveMainActivity with it and finishes itself so no screen of
 * its own remains.
 */
package com.elvator.music.xmly;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.elvator.music.MusicCommonListActivity;
import com.elvator.music.dmlive.DMLiveMainActivity;
import com.elvator.music.entity.SubItem;

public class XmlyMainActivity extends MusicCommonListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String title;
		if (TextUtils.equals(Intent.ACTION_MAIN, getIntent().getAction())) {
			title = "有声广场";
		} else {
			title = "喜马拉雅主";
		}

		SubItem item = new SubItem();
		item.setTitle(title);
		item.setId(133);
		DMLiveMainActivity.launch(this, item);
		finish();
	}
}
