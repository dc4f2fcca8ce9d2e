/*
 * Holds one chart entry's id, name, description, publish text, digest and type, plus child entries
 * added one at a time. The list request reads its id, digest and type to fetch what the entry
 * contains; the display and spoken text use the name and description.
 */
package com.elvator.music.kw;

import com.elvator.common.DataItem;

import java.util.ArrayList;

/**
 * A chart entry. Tabs read inside it become children. Its type attribute, returned by getType,
 * decides whether a list opened from it is read as artists or as albums.
 */
public final class BillboardItem extends DataItem {
	private long billboardId = 0;
	private String name = null;
	private String desc = null;
	private String img = null;
	private String digest = null;
	private String type = null;
	private String publish = null;

	/**
	 * Stays null until the first addChild, so getChildren returns null, not an empty list, for an
	 * entry without tabs.
	 */
	private ArrayList<BillboardItem> children = null;

	public BillboardItem(long billboardId, String name, String desc, String img, String digest, String publish, String type) {
		super();
		this.billboardId = billboardId;
		this.name = name;
		this.desc = desc;
		this.img = img;
		this.digest = digest;
		this.publish = publish;
		this.type = type;
	}

	public final long getId() {
		return billboardId;
	}
	
	public final void addChild(BillboardItem childbillboard) {
		if (this.children == null) {
			children = new ArrayList<BillboardItem>();
		}
		children.add(childbillboard);
	}

	public final String getDigest() {
		return digest;
	}

	public final String getName() {
		return name;
	}
	
	public final String getType() {
		return type;
	}
	
	public final ArrayList<BillboardItem> getChildren() {
		return this.children;
	}
	
	@Override
	protected final String getDescription() {
		// Falls back to publish only when desc is null; an empty desc is still returned as it is.
		return desc != null ? desc : publish;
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
