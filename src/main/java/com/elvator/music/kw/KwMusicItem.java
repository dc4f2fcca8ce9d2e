package com.elvator.music.kw;

import com.elvator.common.DataItem;

/**
 * A song-list entry of a list reply. Opening it sends a sub_list request with its id and with its
 * link as the digest.
 */
public final class KwMusicItem extends DataItem {
	private long id = 0;
	private String name = null;
	private String desc = null;
	private String img = null;
	private String link = null;

	public KwMusicItem(long id, String name, String desc, String img, String digest) {
		super();
		this.id = id;
		this.name = name;
		this.desc = desc;
		this.img = img;
		this.link = digest;
	}

	public final long getId() {
		return id;
	}

	public final String getName() {
		return name;
	}

	public final String getLink() {
		return link;
	}

	public final String getImg() {
		return img;
	}

	@Override
	protected final String getItem() {
		return name;
	}

	@Override
	protected final String getDescription() {
		return desc == null ? "" : desc;
	}

	@Override
	protected final String getSpeakString() {
		return this.getItem() + "," + this.getDescription();
	}
}
