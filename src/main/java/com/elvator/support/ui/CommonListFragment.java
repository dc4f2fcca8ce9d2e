package com.elvator.support.ui;

import android.app.Activity;

import com.elvator.common.CommandItem;
import com.elvator.common.DataItem;
import com.elvator.common.ItemListProvider;

import java.util.List;

/**
 * A page of a CommonListActivity, shown as one level by {@link CommonListActivity#enter}. The page
 * fills the rows (fillListView), gives the title (getPromptText) and handles clicks on its rows
 * and the right fling.
 */
public abstract class CommonListFragment implements ItemListProvider {

	/**
	 * Receives new data from a loader (for example a next page of songs).
	 */
	public interface RefreshRequestHandler {
		void onRefreshRequest(Object data);
	}

	protected final CommonListActivity mActivity;
	protected final RefreshRequestHandler mRefreshRequestHandler;

	public CommonListFragment(CommonListActivity activity) {
		this(activity, null);
	}

	public CommonListFragment(CommonListActivity activity, RefreshRequestHandler handler) {
		this.mActivity = activity;
		this.mRefreshRequestHandler = handler;
	}

	public Activity getActivity() {
		return mActivity;
	}

	/**
	 * Title of the page, spoken when it is shown.
	 */
	public abstract String getPromptText();

	/**
	 * Adds the page's rows to items.
	 */
	public abstract void fillListView(List<DataItem> items);

	/**
	 * A click on a row that is not a CommandItem; ignored unless overridden.
	 */
	public void onDataItemClicked(DataItem item) {
	}

	/**
	 * A click on a CommandItem row; ignored unless overridden.
	 */
	public void onCmdItemClicked(CommandItem item) {
	}

	/**
	 * Right fling on the page: clicks the selected row.
	 */
	public void onRightFling() {
		mActivity.mListView.clickSelected();
	}

	/**
	 * The rows shown (the activity's row list).
	 */
	public List<DataItem> getListModel() {
		return mActivity.getListItems();
	}

	/**
	 * Shows the current rows again after they were changed.
	 */
	public void refreshModel() {
		mActivity.getListAdapter().notifyDataSetChanged();
	}

	/**
	 * Rebuilds the rows from fillListView and shows them.
	 */
	public void refreshListView() {
		fillItemList();
		refreshModel();
	}

	/**
	 * Clears the rows and fills them again from fillListView.
	 */
	@Override
	public void fillItemList() {
		List<DataItem> items = getListModel();
		items.clear();
		fillListView(items);
	}
}
