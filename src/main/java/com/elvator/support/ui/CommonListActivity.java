package com.elvator.support.ui;

import android.widget.BaseAdapter;

import com.elvator.common.CommandItem;
import com.elvator.common.DataItem;
import com.elvator.common.ItemListProvider;
import com.elvator.common.LevelListActivity;
import com.elvator.common.ListLevelConfig;

import java.util.List;

/**
 * List screen whose rows are DataItems. Besides plain levels (ListLevelConfig) it shows pages
 * (CommonListFragment) as levels: {@link #enter(CommonListFragment)}.
 */
public class CommonListActivity extends LevelListActivity<DataItem> {

	@Override
	protected DataItem newCommandRow(int strId, String text) {
		return new CommandItem(strId, text);
	}

	@Override
	protected void provideRows(ItemListProvider provider) {
		provider.fillItemList();
	}

	/**
	 * Shows page as a new level: its rows from fillListView, its title from getPromptText.
	 */
	public void enter(CommonListFragment page) {
		notifyNewLevelEnter(this, new CommonListLevel(page));
	}

	/**
	 * Returns to the previous level, or closes the screen from the first.
	 */
	public void back() {
		notifyBackToPreviousLevel(this);
	}

	public List<DataItem> getListItems() {
		return mItemList;
	}

	public BaseAdapter getListAdapter() {
		return mListAdapter;
	}

	/**
	 * On a page level the right fling goes to the page.
	 */
	@Override
	protected void onListRightFling() {
		ListLevelConfig level = mCurrentLevel > 0 ? mLevelList.get(mCurrentLevel - 1) : null;
		if (level instanceof CommonListLevel) {
			((CommonListLevel) level).getCurrentPage().onRightFling();
		} else {
			super.onListRightFling();
		}
	}
}
