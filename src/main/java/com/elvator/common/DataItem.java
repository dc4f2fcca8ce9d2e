package com.elvator.common;

/**
 * One row of a gesture list. A subclass gives the row text; the description (second line), the
 * spoken text and the icon have defaults.
 */
public abstract class DataItem {

	public DataItem() {
	}

	/**
	 * 行文字
	 */
	protected abstract String getItem();

	/**
	 * 第二行说明，无说明时为空串
	 */
	protected String getDescription() {
		return "";
	}

	/**
	 * 选中该行时朗读的文字：行文字，有说明时再加说明
	 */
	protected String getSpeakString() {
		String des = getDescription();
		return des == null || des.length() == 0 ? getItem() : getItem() + "," + des;
	}

	/**
	 * 图标资源，0 表示无图标
	 */
	protected int getIconResourceId() {
		return 0;
	}

	// The list view and the list activities live in other packages; these read a row (a DataItem,
	// or any other object by its toString) through the protected methods above.

	public static String textOf(Object row) {
		return row instanceof DataItem ? ((DataItem) row).getItem() : String.valueOf(row);
	}

	public static String descriptionOf(Object row) {
		return row instanceof DataItem ? ((DataItem) row).getDescription() : "";
	}

	public static String speechOf(Object row) {
		return row instanceof DataItem ? ((DataItem) row).getSpeakString() : String.valueOf(row);
	}

	public static int iconOf(Object row) {
		return row instanceof DataItem ? ((DataItem) row).getIconResourceId() : 0;
	}
}
