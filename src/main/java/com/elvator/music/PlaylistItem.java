/*
 * List entry for one media-store playlist that keeps its id for loading and shows and speaks its
 * name.
 */
package com.elvator.music;

import com.elvator.common.DataItem;

final class PlaylistItem extends DataItem {
	long playlistId;
	String name;

	public PlaylistItem(long playlistId, String name) {
		this.playlistId = playlistId;
		this.name = name;
	}

	@Override
	protected final String getItem() {
		return name;
	}

	@Override
	protected final String getSpeakString() {
		return name;
	}
}
