package com.elvator.common;

import android.widget.AdapterView;

/**
 * One level of a list screen: where its rows come from (command string ids, or providers), what a
 * click on a row does, the title spoken on entering or returning, and the help text.
 */
public class ListLevelConfig {
	/**
	 * Rows as CommandItem(id, getString(id)) in array order; null when a provider fills the rows.
	 */
	final int[] strIds;
	final AdapterView.OnItemClickListener clickListener;
	/**
	 * Fills the rows when the level is entered.
	 */
	final ItemListProvider enterProvider;
	/**
	 * Fills the rows when the level is returned to from a level above it (enterProvider when null).
	 */
	final ItemListProvider backProvider;
	String title;
	String help;
	/**
	 * Row that was selected when a level was entered from this one; restored on return.
	 */
	int selectedPosition = -1;

	public ListLevelConfig(int[] strIds, AdapterView.OnItemClickListener clickListener,
			ItemListProvider enterProvider, ItemListProvider backProvider) {
		this.strIds = strIds;
		this.clickListener = clickListener;
		this.enterProvider = enterProvider;
		this.backProvider = backProvider;
	}

	/**
	 * @param title spoken when the level is shown
	 * @param help spoken on request (long press, menu key)
	 */
	public void setStrings(String title, String help) {
		this.title = title;
		this.help = help;
	}
}
