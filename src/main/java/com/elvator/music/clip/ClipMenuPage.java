/*
 * One menu screen for ClipListDialog: it supplies a title, fills the list items and can handle
 * chosen commands.
 */
package com.elvator.music.clip;

import com.elvator.common.CommandItem;
import com.elvator.common.DataItem;

import java.util.List;

public abstract class ClipMenuPage {

	public abstract String getTitle();
	
	public void onMenuItemSelected(ClipListDialog dlg, CommandItem cmd) {}
	
	public abstract void fillItems(List<DataItem> items);
}
