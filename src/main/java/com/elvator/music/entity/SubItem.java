/*
 * Holds one playable sub-entry as a DataItem, with ids, flags, method and source types and a
 * resource id. Its display and speak text come from the title, or from subName when the title is
 * empty.
 */
package com.elvator.music.entity;

import android.text.TextUtils;

import com.elvator.common.DataItem;

public class SubItem extends DataItem {
	private String flag;
	private String flagUrl;
	private int id;
	private String methodType;
	private int resId;
	private String sourceType;
	private String subName;
	private String title;

	public String getFlag() {
		return flag;
	}

	public String getFlagUrl() {
		return flagUrl;
	}

	public int getId() {
		return id;
	}

	/**
	 * TextUtils.isEmpty treats both null and "" as empty, and in either case subName is used. For
	 * example, title "" with subName "Ch1" gives "Ch1".
	 */
	@Override
	protected String getItem() {
		return !TextUtils.isEmpty(title) ? title : subName;
	}

	public String getMethodType() {
		return methodType;
	}

	public int getResId() {
		return resId;
	}

	public String getSourceType() {
		return sourceType;
	}

	/**
	 * Always matches getItem, so the same title-or-subName rule applies.
	 */
	@Override
	protected String getSpeakString() {
		return getItem();
	}

	public String getSubName() {
		return subName;
	}

	public String getTitle() {
		return title;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public void setFlagUrl(String flagUrl) {
		this.flagUrl = flagUrl;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMethodType(String methodType) {
		this.methodType = methodType;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public void setSubName(String subName) {
		this.subName = subName;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
