/*
 * Plain mutable holder for a chosen school, with no JSON backing; its four String fields start
 * null and change only through the setters.
 */
package cn.alrino.ggs.model;

/**
 * 我的学校
 */
public class MySchool {

	private String schoolCode;// 学校代码
	private String schoolName;// 学校名
	private String schoolNameEn;// 学校名(英文)
	/**
	 * Has no inline note, but like the other fields it stays null until its setter is called.
	 */
	private String schoolPinYin;

	public String getSchoolCode() {
		return schoolCode;
	}

	public void setSchoolCode(String schoolCode) {
		this.schoolCode = schoolCode;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public String getSchoolPinYin() {
		return schoolPinYin;
	}

	public void setSchoolPinYin(String schoolPinYin) {
		this.schoolPinYin = schoolPinYin;
	}

	public String getSchoolNameEn() {
		return schoolNameEn;
	}

	public void setSchoolNameEn(String schoolNameEn) {
		this.schoolNameEn = schoolNameEn;
	}

	/**
	 * Lists code, name, pinyin and English name in that order, which differs from the order the
	 * fields are declared in.
	 */
	@Override
	public String toString() {
		return "MySchool [schoolCode=" + schoolCode + ", schoolName="
				+ schoolName + ", schoolPinYin=" + schoolPinYin
				+ ", schoolNameEn=" + schoolNameEn + "]";
	}

}
