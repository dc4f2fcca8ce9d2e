/*
 * Holds one artist's id, name, image and song and album counts as a DataItem; the list shows the
 * name, the description is built from the two counts, and the spoken text joins both with a comma.
 */
package com.elvator.music.kw;

import com.elvator.common.DataItem;

public final class ArtistItem extends DataItem {
	private long artistId = 0;
	private String name = null;
	private String img = null;
	private int songCount = 0;
	private int albumCount = 0;

	public ArtistItem(long artistId, String name, int songCount, int albumCount, String img) {
		super();
		this.artistId = artistId;
		this.name = name;

		this.img = img;
		this.songCount = songCount;
		this.albumCount = albumCount;
	}

	public final long getArtistId() {
		return artistId;
	}

	public final String getName() {
		return name;
	}

	@Override
	protected final String getDescription() {
		return songCount + "首歌曲, " + albumCount + "个专辑";
	}

	@Override
	protected final String getItem() {
		return name;
	}

	@Override
	protected final String getSpeakString() {
		return this.getItem() + "," + this.getDescription();
	}
}
