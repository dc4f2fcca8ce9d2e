/*
 * Models a generic menu or stream entry as a DataItem, with a title, description, flag, layer and
 * request details, plus an optional list of LiveUrlData. The two helpers for the download url and
 * method enum read from the first element of that list. The title and description make up the item
 * and speak text.
 */
package com.elvator.music.entity;

import com.elvator.common.DataItem;

import java.util.List;

public class BaseItem extends DataItem {

	private String desc;

	private String flag;

	private String id;

    private Integer layer;

	private String method;

	private String requestUrl;

    private String title;

    public String getDesc() {
		return desc;
	}

	@Override
	protected String getDescription() {
		return desc;
	}

	/**
	 * Only the first LiveUrlData entry is used. A null or empty list gives null instead of
	 * throwing.
	 */
	public String getDownloadUrl() {
		if (datas != null && !datas.isEmpty()) {
			return datas.get(0).getUrl();
		}
		return null;
	}

	public String getFlag() {
    	return flag;
    }

	public String getId() {
		return id;
	}

	@Override
	protected String getItem() {
		return title;
	}

	public Integer getLayer() {
		return layer;
	}

	public String getMethod() {
		return method;
	}

	/**
	 * Follows the same first-entry rule as getDownloadUrl and returns null when no data list is
	 * present.
	 */
	public String getMethodEnum() {
		if (datas != null && !datas.isEmpty()) {
			return datas.get(0).getMethodEnum();
		}
		return null;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	/**
	 * Returns just the title when there is no description. Otherwise it returns "title,desc"; for
	 * example, title "News" and desc "Live" give "News,Live".
	 */
	@Override
	protected String getSpeakString() {
    	return desc == null ? title : title + "," + desc;
	}

	public String getTitle() {
		return title;
	}

    public void setDesc(String desc) {
		this.desc = desc;
	}

    public void setFlag(String flag) {
    	this.flag = flag;
    }

    public void setId(String id) {
		this.id = id;
	}

	public void setLayer(Integer layer) {
		this.layer = layer;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public void setTitle(String title) {
		this.title = title;
	}
    /**
     * May be null; both first-entry helpers check for null and for an empty list before reading.
     */
    private List<LiveUrlData> datas;

	public List<LiveUrlData> getDatas() {
		return datas;
	}

	public void setDatas(List<LiveUrlData> datas) {
		this.datas = datas;
	}

}
