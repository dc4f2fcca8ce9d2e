/*
 * Describes one rank list entry as a BeanListItem, with its name, url, type id, record id,
 * creation date and success flag. The name is both the list item text and the value pushed into
 * the parent before the speak text is built.
 */
package com.elvator.music.entity;

import com.elvator.music.post.BeanListItem;

import java.util.Date;

public class BaiduRankType extends BeanListItem {
	private Date cdate;
	private int id;
	private String name;
	private boolean success;
	/**
	 * Type id, set only by the three-argument constructor or setTid.
	 */
	private int tid;// 类型Id
	private String url;
	public BaiduRankType() {
		super();
	}
	/**
	 * Sets only name, url and tid; id stays 0, cdate null and success false until their setters
	 * are called.
	 */
	public BaiduRankType(String name, String url, int tid) {
		this.name = name;
		this.url = url;
		this.tid = tid;
	}
	public Date getCdate() {
		return cdate;
	}
	public int getId() {
		return id;
	}
	@Override
	public String getItem() {
		return this.name;
	}
	public String getName() {
		return name;
	}
	/**
	 * Copies the name into the inherited item value, then returns the parent's speak text.
	 */
	@Override
	public String getSpeakString() {
		setItem(this.name);
		return super.getSpeakString();
	}
	public int getTid() {
		return tid;
	}
	public String getUrl() {
		return url;
	}
	public boolean isSuccess() {
		return success;
	}
	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}
	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public void setUrl(String url) {
		this.url = url;
	}


}
