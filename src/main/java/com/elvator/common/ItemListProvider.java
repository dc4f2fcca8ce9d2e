package com.elvator.common;

import java.util.List;

/**
 * Fills the rows of a list level. It comes in two shapes, and an implementation gives one of them:
 * <ul>
 * <li>{@link #fillItemList()}: clears and fills the activity's own row list
 * (CommonListActivity screens call this one);</li>
 * <li>{@link #onItemListProvide(List)}: appends rows to the list it is given
 * (ListTouchFormActivity screens call this one, after clearing the list).</li>
 * </ul>
 */
public interface ItemListProvider {

	/**
	 * Clears and refills the activity's row list. A provider written in the other shape has
	 * nothing to fill here.
	 */
	default void fillItemList() {
	}

	/**
	 * Appends the rows to itemList. A provider written in the no-argument shape fills the
	 * activity's list itself.
	 */
	default void onItemListProvide(List<ListTouchFormActivity.ListItem> itemList) {
		fillItemList();
	}
}
