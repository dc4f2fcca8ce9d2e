package com.elvator.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.BaseAdapter;

import com.elvator.common.gesture.TouchAction;
import com.elvator.common.gesture.TouchActionListener;
import com.elvator.common.view.CommonGestureListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The level stack of the list screens, shared by CommonListActivity (rows are DataItems) and
 * ListTouchFormActivity (rows are ListItems). One gesture list shows the rows of the current
 * level; entering a level or returning to one rebuilds the rows and speaks the level's title.
 * <p>
 * Gestures on the list: left fling goes back, right fling is {@link #onListRightFling()}, long press
 * speaks the level's help; up/down flings move the selection, a tap clicks a row (see
 * CommonGestureListView). Keys: up/down move, center/enter click the selected row, menu speaks
 * the help.
 *
 * @param <T> row type
 */
public abstract class LevelListActivity<T> extends TouchFormActivity {
	/**
	 * Entered levels, the first level at index 0; the current one is at mCurrentLevel - 1.
	 */
	public final List<ListLevelConfig> mLevelList = new ArrayList<ListLevelConfig>();
	/**
	 * 1-based number of the current level, 0 before the first is entered.
	 */
	public int mCurrentLevel = 0;
	/**
	 * Rows of the current level.
	 */
	public final List<T> mItemList = new ArrayList<T>();
	public CommonGestureListView mListView;
	public BaseAdapter mListAdapter;

	/**
	 * A row for command id strId with text text (levels given as string ids).
	 */
	protected abstract T newCommandRow(int strId, String text);

	/**
	 * Fills mItemList (already cleared) from provider.
	 */
	protected abstract void provideRows(ItemListProvider provider);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListView = new CommonGestureListView(this);
		mListView.setItems(mItemList);
		mListAdapter = (BaseAdapter) mListView.getAdapter();
		setContentView(mListView);
		mListView.setTouchActionListener(TouchAction.FLING_LEFT, new TouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, TouchAction action) {
				onBackPressed();
			}
		});
		mListView.setTouchActionListener(TouchAction.FLING_RIGHT, new TouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, TouchAction action) {
				onListRightFling();
			}
		});
		mListView.setTouchActionListener(TouchAction.LONG_PRESS, new TouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, TouchAction action) {
				speakContextHelp();
			}
		});
	}

	/**
	 * The right fling of the list: clicks the selected row.
	 */
	protected void onListRightFling() {
		mListView.clickSelected();
	}

	/**
	 * Pushes config as the level after the current one (levels above the current one are dropped)
	 * and shows it.
	 */
	public void notifyNewLevelEnter(Activity activity, ListLevelConfig config) {
		if (mCurrentLevel > 0 && mCurrentLevel <= mLevelList.size()) {
			mLevelList.get(mCurrentLevel - 1).selectedPosition = mListView.getSelectedPosition();
		}
		while (mLevelList.size() > Math.max(mCurrentLevel, 0)) {
			mLevelList.remove(mLevelList.size() - 1);
		}
		mLevelList.add(config);
		mCurrentLevel = mLevelList.size();
		showLevel(config, false);
	}

	/**
	 * Returns to the previous level, or closes the screen from the first.
	 */
	public void notifyBackToPreviousLevel(Activity activity) {
		notifyBackToPreviousLevel(activity, 1);
	}

	/**
	 * Goes back the given number of levels and shows that level again with its rows rebuilt. Going
	 * back past the first level closes the screen.
	 */
	public void notifyBackToPreviousLevel(Activity activity, int levels) {
		if (mCurrentLevel - levels < 1) {
			finish();
			return;
		}
		mCurrentLevel -= levels;
		while (mLevelList.size() > mCurrentLevel) {
			mLevelList.remove(mLevelList.size() - 1);
		}
		showLevel(mLevelList.get(mCurrentLevel - 1), true);
	}

	private void showLevel(ListLevelConfig config, boolean returning) {
		mItemList.clear();
		if (config.strIds != null) {
			for (int id : config.strIds) {
				mItemList.add(newCommandRow(id, getString(id)));
			}
		} else {
			ItemListProvider provider = returning && config.backProvider != null ? config.backProvider
					: config.enterProvider;
			if (provider != null) {
				provideRows(provider);
			}
		}
		mListView.setOnItemClickListener(config.clickListener);
		mListView.reset();
		if (returning) {
			mListView.setSelectedPosition(config.selectedPosition);
		}
		mListAdapter.notifyDataSetChanged();
		mContextHelpString = config.help;
		if (config.title != null) {
			Speaker.getInstance().speak(config.title);
		}
	}

	public int getCenterKeyCode() {
		return KeyEvent.KEYCODE_DPAD_CENTER;
	}

	public int getEnterKeyCode() {
		return KeyEvent.KEYCODE_ENTER;
	}

	@Override
	public void onBackPressed() {
		if (mCurrentLevel > 1) {
			notifyBackToPreviousLevel(this);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			mListView.moveSelectionBy(-1);
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			mListView.moveSelectionBy(1);
			return true;
		default:
			if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return true;
		default:
			if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
				mListView.clickSelected();
				return true;
			}
			return super.onKeyUp(keyCode, event);
		}
	}
}
