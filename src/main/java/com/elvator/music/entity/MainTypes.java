/*
 * Describes one category node as a BeanListItem. A main type is paired either with one part type
 * or with a main and part pair from a second group. From these enum fields it builds a display
 * title and the list item text, while the description is always empty. The vs flag marks whether
 * the node has children, and html and page hold the content and paging position that go with it.
 */
package com.elvator.music.entity;

import com.elvator.music.enumrate.GdMainType;
import com.elvator.music.enumrate.GdPartType;
import com.elvator.music.enumrate.YcMainType;
import com.elvator.music.enumrate.YcPartType;
import com.elvator.music.post.BeanListItem;

import java.util.Date;

/*
 * gd类型使用gd_m_type与gd_p_type，此时p_type为空；其余类型使用p_type
 * */
public class MainTypes extends BeanListItem {
	private Date cdate;
	private Long count;
	private int id;
	private String html;
	private int page;
	private YcMainType type;
	private GdMainType gd_m_type;
	private GdPartType gd_p_type;
	private YcPartType p_type;
	/**
	 * True only when one of the two argument constructors is used or setVs(true) is called; the
	 * no-argument constructor leaves it false.
	 */
	private boolean vs;// 是否有下级

	public MainTypes() {
		super();
	}

	/**
	 * This form leaves p_type null, so getDesTitle falls through to the three-part title when both
	 * group types are set.
	 */
	public MainTypes(YcMainType type, GdMainType gd_m_type,
			GdPartType gd_p_type, String html) {
		super();
		this.type = type;
		this.gd_m_type = gd_m_type;
		this.gd_p_type = gd_p_type;
		this.html = html;
		this.vs = true;
	}

	public MainTypes(YcMainType type, YcPartType p_type, String html) {
		super();
		this.type = type;
		this.p_type = p_type;
		this.html = html;
		this.vs = true;
	}

	public Date getCdate() {
		return cdate;
	}

	public Long getCount() {
		return count;
	}

	/**
	 * Picks the title by priority: p_type first, then the two group types only when both are
	 * non-null, and otherwise the main type alone. For example, main "A" with p_type "B" gives
	 * "A-B"; with only gd_m_type "X" set, the title is just "A".
	 */
	public String getDesTitle() {
		if (p_type != null) {
			return this.type.getDescription() + "-"
					+ p_type.getDescription();
		} else if (gd_m_type != null && gd_p_type != null) {
			return this.type.getDescription() + "-"
					+ gd_m_type.getDescription() + "-"
					+ gd_p_type.getDescription();
		} else {
			return this.type.getDescription();
		}
	}

	/**
	 * The description is always empty, so getSpeakString passes "" to the parent.
	 */
	@Override
	public String getDescription() {
		return "";
	}

	public GdMainType getGd_m_type() {
		return gd_m_type;
	}

	public GdPartType getGd_p_type() {
		return gd_p_type;
	}

	public String getHtml() {
		return html;
	}

	public int getId() {
		return id;
	}

	/**
	 * For the gd main type the text is the group part type's description, or the fixed placeholder
	 * when that is null. Every other main type reads p_type's description.
	 */
	@Override
	public String getItem() {
		return this.type == YcMainType.gd ? (gd_p_type == null ? "无标题"
				: gd_p_type.getDescription()) : p_type.getDescription();
	}

	public YcPartType getP_type() {
		return p_type;
	}

	public int getPage() {
		return page;
	}

	/**
	 * Pushes the computed item and the empty description into the parent before returning its
	 * speak text.
	 */
	@Override
	public String getSpeakString() {
		this.setItem(this.getItem());
		this.setDescription(this.getDescription());
		return super.getSpeakString();
	}

	public YcMainType getType() {
		return type;
	}

	public boolean isVs() {
		return vs;
	}

	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}
	public void setCount(Long count) {
		this.count = count;
	}
	public void setGd_m_type(GdMainType gd_m_type) {
		this.gd_m_type = gd_m_type;
	}
	public void setGd_p_type(GdPartType gd_p_type) {
		this.gd_p_type = gd_p_type;
	}
	public void setHtml(String html) {
		this.html = html;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setP_type(YcPartType p_type) {
		this.p_type = p_type;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public void setType(YcMainType type) {
		this.type = type;
	}
	public void setVs(boolean vs) {
		this.vs = vs;
	}
}
