/*
 * Plain mutable holder with one getter and one setter per field and no other logic; every field
 * starts null except isRefresh, and nothing checks that any field is set before it is read.
 */
package com.wellebex.bean;

public class TitleContentBean {

	private String backgroundColor;
	private String type;
	private TitleLab titleLab;
	private SegmentButton segment;
	/**
	 * The four button slots share the BaseLab type, so only the field name tells left from right
	 * and first from second.
	 */
	private BaseLab leftBtn1;
	private BaseLab leftBtn2;
	private BaseLab rightBtn1;
	private BaseLab rightBtn2;
	/**
	 * Stored as text rather than a boolean, so callers compare strings; it starts as "false" when
	 * no setter is called.
	 */
	private String isRefresh = "false";
	
	public String getBackgroundColor() {
		return backgroundColor;
	}
	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public TitleLab getTitleLab() {
		return titleLab;
	}
	public void setTitleLab(TitleLab titleLab) {
		this.titleLab = titleLab;
	}
	public SegmentButton getSegment() {
		return segment;
	}
	public void setSegment(SegmentButton segment) {
		this.segment = segment;
	}
	public BaseLab getLeftBtn1() {
		return leftBtn1;
	}
	public void setLeftBtn1(BaseLab leftBtn1) {
		this.leftBtn1 = leftBtn1;
	}
	public BaseLab getLeftBtn2() {
		return leftBtn2;
	}
	public void setLeftBtn2(BaseLab leftBtn2) {
		this.leftBtn2 = leftBtn2;
	}
	public BaseLab getRightBtn1() {
		return rightBtn1;
	}
	public void setRightBtn1(BaseLab rightBtn1) {
		this.rightBtn1 = rightBtn1;
	}
	public BaseLab getRightBtn2() {
		return rightBtn2;
	}
	public void setRightBtn2(BaseLab rightBtn2) {
		this.rightBtn2 = rightBtn2;
	}
	public String getIsRefresh() {
		return isRefresh;
	}
	/**
	 * Stores the argument unchecked, so null or any text other than "true" or "false" is kept as
	 * given.
	 */
	public void setIsRefresh(String isRefresh) {
		this.isRefresh = isRefresh;
	}

}
