/*
 * Wraps a local song with a selection flag for multi-select lists. Title, icon and artist text
 * come from the wrapped song, which must not be null, and the selection state is appended to the
 * description. toggleSelected speaks the new state at once; select sets it without speaking.
 */
package com.elvator.music;

import com.elvator.common.DataItem;
import com.elvator.common.Speaker;

final class SelectableSongItem extends DataItem {
	boolean selected = false;
	LocalSongItem song = null;
	
	public SelectableSongItem(LocalSongItem song) {
		this.song = song;
	}

	@Override
	protected final String getItem() {
		return song.getItem();
	}

	public final void toggleSelected() {
		selected = !selected;
		Speaker.getInstance().speakNow(selected ? "已选中" : "取消选中");
	}

	public final void select() {
		selected = true;
	}
	
	@Override
	protected final String getSpeakString() {
		return getItem() + "," + getDescription();
	}

	@Override
	protected final String getDescription() {
		return song.getDescription() + "   " + (selected ? "已选中" : "未选中");
	}

	@Override
	protected final int getIconResourceId() {
		return song.getIconResourceId();
	}
}
