/*
 * Carries one recognition's output. It holds a per-field string table indexed by TFieldID.nValue,
 * a concatenated summary, a code and description, the framing rectangle, the card side, and image
 * attributes. Field access checks bounds and never throws: bad reads return an error text, and bad
 * writes are ignored. setNull resets the table and summary to empty strings.
 */
package com.evrozo.engine;

import com.idcard.TFieldID;

import java.io.Serializable;

/**
 * 信息返回容器,类似于repository
 */
public class InfoCollection implements Serializable {
	
	public enum IDCardType implements Serializable{
		IDNONE(0),IDFRONT(1),IDBACK(2);//idtype,未知正反,正面,反面
		int type;
		
		private IDCardType(int type) {
			this.type=type;
		}
		
	}
	
	/**
	 * Defaults to four zeros. The setter stores the caller's array and the getter hands back that
	 * same array.
	 */
	private int[] framingRect=new int[4];//记录引擎识别区域,数组内数据是按顺序依次的left,top,right,bottom
	private IDCardType idCardType;//证件正反面
	private String allinfo;//字段拼接的详细信息
	private String desc;//信息描述
	private int code;
	private int imageProperty;
	private int imageRotate=0;
	private String[] typeString;
	
	public InfoCollection() {
		// The table is sized TMAX.nValue, so valid indices run from 0 to TMAX.nValue - 1. setNull
		// fills every slot with "", so an unset field reads as an empty string.
		typeString=new String[TFieldID.TMAX.nValue];
		setNull();
	}

	public String getAllinfo() {
		return allinfo;
	}
	public int getCode() {
		return code;
	}
	public String getDesc() {
		return desc;
	}
	/**
	 * Bad input produces a descriptive text instead of null or an exception. For example, an id
	 * whose nValue equals TMAX.nValue returns the out-of-bounds text, which a caller cannot tell
	 * apart from real field content.
	 */
	public String getFieldString(TFieldID tFieldID) {
		String fieldString;
		if(tFieldID==null){
			fieldString = "tFieldID is null";
		}else if(typeString==null){
			fieldString="fieldString is null";
		}else if(tFieldID.nValue>=typeString.length||tFieldID.nValue<0){
			fieldString = "ArrayIndexOutOfBoundsException:tFieldID.nValue";
		}else{
			fieldString = typeString[tFieldID.nValue];
			}
		return fieldString;
	}

	public int[] getFramingRectIntArr() {
		return framingRect;
	}
	
	public IDCardType getIdCardType() {
		return idCardType;
	}
	
	public int getImageProperty() {
		return imageProperty;
	}
	public int getImageRotate() {
		return imageRotate;
	}


	public void setAllinfo(String allinfo) {
		this.allinfo = allinfo;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * A null info is stored as the text "info is null". A null id or an out-of-range index is
	 * dropped silently.
	 */
	public void setFieldString(TFieldID fieldString, String info) {
		String desc=info;
		if(fieldString==null){
			return;
		}
		
		if(info==null){
			desc="info is null";
		}
		if(typeString==null){
			return;
		}
		if(fieldString.nValue>=typeString.length||fieldString.nValue<0){
			return;
		}
		this.typeString[fieldString.nValue]=desc;
		
	}

	public void setFramingRectIntArr(int[] framingRect) {
		this.framingRect = framingRect;
	}

	public void setIdCardType(IDCardType idCardType) {
		this.idCardType = idCardType;
	}
	
	//设置imageProperty属性
	public void setImageProperty(int imageProperty) {
		this.imageProperty = imageProperty;
	}

	//设置imageRotate属性
	public void setImageRotate(int imageRotate) {
		this.imageRotate = imageRotate;
	}

	/**
	 * Only the summary and field texts are cleared. The code, desc, framing rectangle, card side,
	 * imageProperty and imageRotate keep their values.
	 */
	public void setNull(){
		allinfo="";
		for(int i=0;i<TFieldID.TMAX.nValue;i++){
			this.typeString[i]="";
		}
	}

}
