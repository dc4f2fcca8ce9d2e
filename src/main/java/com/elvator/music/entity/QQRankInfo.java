/*
 * Holds one ranking chart entry as a BeanListItem, with a name, category id, rank type, date type,
 * creation and update times and a success flag. Besides being plain storage, the class uses the
 * name as the item text. Before the speak text is built, getSpeakString writes the name into the
 * parent and then returns the parent's result.
 */
package com.elvator.music.entity;

import com.elvator.music.enumrate.QQRankType;
import com.elvator.music.post.BeanListItem;

import java.util.Date;

public class QQRankInfo extends BeanListItem {
	private Date cdate;
	private int cid;
	private String dateType;
	private int id;
	private String name;
	private boolean success;
	/**
	 * The chart's ranking type; it stays null unless setType is called, since no constructor sets
	 * it.
	 */
	private QQRankType type;
	private Date updateTime;

	public Date getCdate() {
		return cdate;
	}

	public int getCid() {
		return cid;
	}

	public String getDateType() {
		return dateType;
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
		this.setItem(this.name);
		return super.getSpeakString();
	}

	public QQRankType getType() {
		return type;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public void setDateType(String dateType) {
		this.dateType = dateType;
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

	public void setType(QQRankType type) {
		this.type = type;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
