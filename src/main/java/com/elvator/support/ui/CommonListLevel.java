package com.elvator.support.ui;

import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CommandItem;
import com.elvator.common.DataItem;
import com.elvator.common.ListLevelConfig;

/**
 * A level that shows a page: the page fills the rows (on entering and on returning), and a click
 * on a CommandItem row goes to onCmdItemClicked, on any other row to onDataItemClicked.
 */
public class CommonListLevel extends ListLevelConfig {
	private final CommonListFragment page;

	public CommonListLevel(final CommonListFragment page) {
		super(null, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DataItem item = page.getListModel().get(position);
				if (item instanceof CommandItem) {
					page.onCmdItemClicked((CommandItem) item);
				} else {
					page.onDataItemClicked(item);
				}
			}
		}, page, page);
		this.page = page;
		String title = page.getPromptText();
		setStrings(title, title);
	}

	public CommonListFragment getCurrentPage() {
		return page;
	}
}
