/*
 * Forms a tree of list units as a DataItem. Each PartItem has a title and can hold a playable
 * SubItem, a list of child PartItems, or both. Paging state (hasNext, partSize, preId) and type
 * strings go with each node, so whoever builds the tree can load more pages and tell which kind of
 * node it is. Both the item text and the speak text are the title alone.
 */
package com.elvator.music.entity;

import com.elvator.common.DataItem;

import java.util.ArrayList;
import java.util.List;

public class PartItem extends DataItem {
	private String title;
	/**
	 * A leaf's playable unit; null until it is set.
	 */
	private SubItem subItem;// 播放单元
	/**
	 * Child units; the constructor starts it as a new empty list, so callers can add children
	 * without a null check.
	 */
	private List<PartItem> partItemList;// 列表单元
	private int id;
	private String finalType;
	private String methodType;// 方法类型
	/**
	 * Whether another page exists; it is false until set.
	 */
	private boolean hasNext;// 是否还有下一页
	private String live91CategoryHtml;
	/**
	 * Starts at 1, not 0, as the constructor sets it.
	 */
	private int partSize;
	private int preId;

	/**
	 * Besides the fields it sets here, hasNext stays false, preId 0 and live91CategoryHtml null.
	 */
	public PartItem() {
		subItem = null;
		id = 0;
		title = null;
		partItemList = new ArrayList<PartItem>();
		finalType = null;
		methodType = null;
		partSize = 1;
	}

	public String getFinalType() {
		return finalType;
	}

	public int getId() {
		return id;
	}

	@Override
	protected String getItem() {
		return title;
	}

	public String getLive91CategoryHtml() {
		return live91CategoryHtml;
	}

	public String getMethodType() {
		return methodType;
	}

	public List<PartItem> getPartItemList() {
		return partItemList;
	}

	public int getPartSize() {
		return partSize;
	}

	public int getPreId() {
		return preId;
	}

	/**
	 * Returns only the title, so a node with a null title has a null speak text.
	 */
	@Override
	protected String getSpeakString() {
		return title;
	}

	public SubItem getSubItem() {
		return subItem;
	}

	public String getTitle() {
		return title;
	}

	public boolean isHasNext() {
		return hasNext;
	}

	public void setFinalType(String finalType) {
		this.finalType = finalType;
	}

	public void setHasNext(boolean hasNext) {
		this.hasNext = hasNext;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLive91CategoryHtml(String live91CategoryHtml) {
		this.live91CategoryHtml = live91CategoryHtml;
	}

	public void setMethodType(String methodType) {
		this.methodType = methodType;
	}

	/**
	 * Replaces the list the constructor created; the argument, null included, is stored as given.
	 */
	public void setPartItemList(List<PartItem> partItemList) {
		this.partItemList = partItemList;
	}

	public void setPartSize(int partSize) {
		this.partSize = partSize;
	}

	public void setPreId(int preId) {
		this.preId = preId;
	}

	public void setSubItem(SubItem subItem) {
		this.subItem = subItem;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
