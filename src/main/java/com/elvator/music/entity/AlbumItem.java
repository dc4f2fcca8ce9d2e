/*
 * Holds one album's details (name, artist, cover image, company, release year, track count and
 * listen count) as a DataItem. It plugs into the parent through three overrides: the name is the
 * item text, the release year is the description, and the two joined with a comma are the speak
 * text.
 */
package com.elvator.music.entity;

import com.elvator.common.DataItem;

public class AlbumItem extends DataItem {

	private long id;
	private String name;// 专辑名
	private String artist;
	private String img;
	private String company;
	/**
	 * The release year also serves as the item description, because getDescription returns this
	 * field.
	 */
	private String publish;// 发行年
	private int musiccnt;// 音乐数
	private int listencnt;// 收听次数
	/**
	 * Sets every field to null or zero, the same values Java would give anyway, so a bare
	 * AlbumItem has no name or year.
	 */
	public AlbumItem() {
		this.id = 0;
		this.name = null;
		this.artist = null;
		this.img = null;
		this.company = null;
		this.publish = null;
		this.musiccnt = 0;
		this.listencnt = 0;
	}	public AlbumItem(long id, String name, String artist, String img,
			String company, String publish, int musiccnt, int listencnt) {
		super();
		this.id = id;
		this.name = name;
		this.artist = artist;
		this.img = img;
		this.company = company;
		this.publish = publish;
		this.musiccnt = musiccnt;
		this.listencnt = listencnt;
	}
	public String getArtist() {
		return artist;
	}
	public String getCompany() {
		return company;
	}
	@Override
	protected String getDescription() {
		return publish;
	}
	public long getId() {
		return id;
	}
	public String getImg() {
		return img;
	}
	@Override
	protected String getItem() {
		return name;
	}
	public int getListencnt() {
		return listencnt;
	}

	public int getMusiccnt() {
		return musiccnt;
	}

	public String getName() {
		return name;
	}

	public String getPublish() {
		return publish;
	}
	
	/**
	 * Joins name and release year with a comma. For example, name "Blue" and publish "1998" give
	 * "Blue,1998"; a null part shows as the text "null".
	 */
	@Override
	protected String getSpeakString() {
		return name + "," + publish;
	}
	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setImg(String img) {
		this.img = img;
	}


	public void setListencnt(int listencnt) {
		this.listencnt = listencnt;
	}

	public void setMusiccnt(int musiccnt) {
		this.musiccnt = musiccnt;
	}

	/**
	 * Setting the name also changes what getItem and getSpeakString return from then on.
	 */
	public void setName(String albumName) {
		this.name = albumName;
	}

	public void setPublish(String publish) {
		this.publish = publish;
	}

}
