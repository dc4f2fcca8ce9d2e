/*
 * Base for music list screens that gives a right fling and a quick delete-key press the same
 * meaning: open the player if music is playing, otherwise let the current page handle the fling.
 */
package com.elvator.music;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.elvator.common.ListLevelConfig;
import com.elvator.common.gesture.TouchAction;
import com.elvator.common.gesture.TouchActionListener;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.CommonListLevel;

public class MusicCommonListActivity extends CommonListActivity {
	/**
	 * 右划当前项
	 */
	private void handleRightFling() {
		// mCurrentLevel is read as 1-based here, so level 1 maps to index 0 of mLevelList.
		ListLevelConfig listLevelConfig = mLevelList.get(mCurrentLevel - 1);
		if (listLevelConfig != null && listLevelConfig instanceof CommonListLevel) {
			CommonListLevel commonListLevel = (CommonListLevel) listLevelConfig;
			CommonListFragment page = commonListLevel.getCurrentPage();
			// 播放列表页面，或未在播放（未打开播放界面）时，交给当前页面处理右划
			if (page instanceof MusicListFragment || !openPlayerIfPlaying()) {
				page.onRightFling();
			}
		} else {
			openPlayerIfPlaying();
		}
	}

	/**
	 * 系统正在播放时，显示播放界面，返回是否正在播放
	 * @return 是否正在播放
	 */
	public final boolean openPlayerIfPlaying() {
		// A null controller counts as not playing, so no player is opened.
		boolean playing = MusicManager.getInstance().getController() != null && MusicManager.getInstance().getController().isPlaying();
		if (playing) {
			startActivity(new Intent(this, MusicPlayUI.class));
		}
		return playing;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mListView != null) {
			// 右划手势
			mListView.setTouchActionListener(TouchAction.FLING_RIGHT, new TouchActionListener() {
				@Override
				public void onTouchActionPerformed(MotionEvent ev, TouchAction action) {
					handleRightFling();
				}
			});
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			// Only a delete key held under 1000 ms counts as a fling; the key-up still reaches the
			// base class either way.
			if ((event.getEventTime() - event.getDownTime()) < 1000) {
				handleRightFling();
			}
		}
		return super.onKeyUp(keyCode, event);
	}
}
