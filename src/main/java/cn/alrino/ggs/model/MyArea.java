/*
 * Plain mutable holder for an area selection, not backed by JSON; getters and setters read and
 * write nine String fields that stay null until set.
 */
package cn.alrino.ggs.model;

/**
 * 我的地区
 */
public class MyArea {

	private String areaCode;// 地区ID
	private String areaName;// 地区名称
	private String prentCode;// 父编号
	/**
	 * Nothing in this class fills pinyinLetter from the name; it holds only what its setter was
	 * given.
	 */
	private String pinyinLetter;// 拼音首字母

	/**
	 * The n1 and n2 fields carry code and name pairs for two further levels beside the main
	 * areaCode and areaName.
	 */
	private String n1AreaCode;// 地区代码2n级
	private String n1AreaName;// 地区名称2n级
	private String n2AreaCode;// 地区代码3n级
	private String n2AreaName;// 地区名称3n级
	/**
	 * Level is kept as a String here, whereas Area.getAreaLevel returns an int.
	 */
	private String areaLevel;// 地区级别

	/**
	 * Prints every field, with unset ones shown as null.
	 */
	@Override
	public String toString() {
		return "MyArea [areaCode=" + areaCode + ", areaName=" + areaName
				+ ", prentCode=" + prentCode + ", pinyinLetter="
				+ pinyinLetter + ", n1AreaCode=" + n1AreaCode
				+ ", n1AreaName=" + n1AreaName + ", n2AreaCode=" + n2AreaCode
				+ ", n2AreaName=" + n2AreaName + ", areaLevel=" + areaLevel
				+ "]";
	}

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
