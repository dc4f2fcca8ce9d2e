package com.elvator.common;

/**
 * List screen whose rows are {@link ListItem}s (rows with an id), for example the push message
 * screen. Providers fill its levels through ItemListProvider.onItemListProvide(List).
 */
public class ListTouchFormActivity extends LevelListActivity<ListTouchFormActivity.ListItem> {
	/**
	 * List colour themes, the values of the Settings.System key "ListTouchFormSet".
	 */
	public static final int LISTTOUCHFORMTHEME_1 = 1;
	public static final int LISTTOUCHFORMTHEME_2 = 2;

	/**
	 * A row of a ListTouchFormActivity. A row should also be a DataItem (that is what the list
	 * shows and speaks); CommandItem is the command row.
	 */
	public interface ListItem {
		int getId();
	}

	@Override
	protected ListItem newCommandRow(int strId, String text) {
		return new CommandItem(strId, text);
	}

	@Override
	protected void provideRows(ItemListProvider provider) {
		provider.onItemListProvide(mItemList);
	}
}
