/*
 * Represents one playlist as a BeanListItem: its name, author, description, listen count, address
 * and the MainTypes category it belongs to. getSpeakString first writes the computed item and
 * description into the parent and then returns the parent's speak text. The description puts the
 * fixed creator prefix in front of the author and the optional text.
 */
package com.elvator.music.entity;

import com.elvator.music.post.BeanListItem;

import java.util.Date;

public class GdListInfo extends BeanListItem {
	private String address;
	private String author;
	private Date cdate;
	private String des;
	private int id;
	private String lcount;
	private String name;
	private String pid;
	/**
	 * Links this playlist back to the category entry it was listed under.
	 */
	private MainTypes type;
	public GdListInfo() {
		super();
	}

	public GdListInfo(String pid, String name, String author, String des,
			String lcount, String address, MainTypes type) {
		super();
		this.pid = pid;
		this.name = name;
		this.author = author;
		this.des = des;
		this.lcount = lcount;
		this.address = address;
		this.type = type;
	}

	public String getAddress() {
		return address;
	}

	public String getAuthor() {
		return author;
	}

	public Date getCdate() {
		return cdate;
	}

	public String getDes() {
		return des;
	}

	/**
	 * Puts the creator prefix before the author, then a comma and the description. A null des
	 * becomes an empty string. For example, author "Li" with des null gives the prefix, then
	 * "Li,".
	 */
	@Override
	public String getDescription() {
		return "创建者：" + this.author + "," + (this.des == null ? "" : this.des);
	}

	public int getId() {
		return id;
	}

	@Override
	public String getItem() {
		return this.name;
	}

	public String getLcount() {
		return lcount;
	}

	public String getName() {
		return name;
	}

	public String getPid() {
		return pid;
	}

	/**
	 * Both values are recomputed from the fields on every call, so the parent always sees the
	 * current name and author text.
	 */
	@Override
	public String getSpeakString() {
		this.setItem(this.getItem());
		this.setDescription(this.getDescription());
		return super.getSpeakString();
	}
	public MainTypes getType() {
		return type;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}
	public void setDes(String des) {
		this.des = des;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setLcount(String lcount) {
		this.lcount = lcount;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public void setType(MainTypes type) {
		this.type = type;
	}


}
