/*
 * Carries one area record as nine String fields with plain accessors and no logic. Codes and
 * levels stay text and are never parsed to numbers here. ResultModel holds a list of these in its
 * Models field.
 */
package cn.alrino.ggs.util;

public class ProvinceModel {
	private String areaCode;
	private String areaName;
	/**
	 * Like every field in this class, this one starts null until its setter runs, and the setters
	 * accept null or empty values without checks.
	 */
	private String prentCode;
	private String pinyinLetter;
	private String n1AreaCode;
	private String n1AreaName;
	private String n2AreaCode;
	private String n2AreaName;
	/**
	 * areaLevel is a String, so ordering by it is text ordering: "10" sorts before "2".
	 */
	private String areaLevel;
	public String getAreaCode() {
		return areaCode;
	}
	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}
	public String getAreaName() {
		return areaName;
	}
	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}
	public String getPrentCode() {
		return prentCode;
	}
	public void setPrentCode(String prentCode) {
		this.prentCode = prentCode;
	}
	public String getPinyinLetter() {
		return pinyinLetter;
	}
	public void setPinyinLetter(String pinyinLetter) {
		this.pinyinLetter = pinyinLetter;
	}
	public String getN1AreaCode() {
		return n1AreaCode;
	}
	public void setN1AreaCode(String n1AreaCode) {
		this.n1AreaCode = n1AreaCode;
	}
	public String getN1AreaName() {
		return n1AreaName;
	}
	public void setN1AreaName(String n1AreaName) {
		this.n1AreaName = n1AreaName;
	}
	public String getN2AreaCode() {
		return n2AreaCode;
	}
	public void setN2AreaCode(String n2AreaCode) {
		this.n2AreaCode = n2AreaCode;
	}
	public String getN2AreaName() {
		return n2AreaName;
	}
	public void setN2AreaName(String n2AreaName) {
		this.n2AreaName = n2AreaName;
	}
	public String getAreaLevel() {
		return areaLevel;
	}
	public void setAreaLevel(String areaLevel) {
		this.areaLevel = areaLevel;
	}
	

}
