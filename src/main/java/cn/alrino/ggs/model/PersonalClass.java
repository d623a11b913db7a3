/*
 * Wraps one class record with class, grade and school identifiers and names plus the school year;
 * absent text reads as empty and absent numbers as 0.
 */
package cn.alrino.ggs.model;

import org.json.JSONObject;

public class PersonalClass extends JSONModel {

	public PersonalClass(JSONObject obj) {
		super(obj);
	}

	public String getClassID() {
		return getString("ClassID");
	}

	public int getGradeID() {
		return getInt("GradeID");
	}

	public String getSchoolCode() {
		return getString("SchoolCode");
	}

	public String getClassName() {
		return getString("ClassName");
	}

	public String getGradeName() {
		return getString("GradeName");
	}

	public String getSchoolName() {
		return getString("SchoolName");
	}

	public int getSchoolYear() {
		return getInt("SchoolYear");
	}

	/**
	 * Omits the grade name; each value is read from the JSON at call time, so later changes to the
	 * wrapped object show up.
	 */
	@Override
	public String toString() {
		return "PersonalClass [getClassID=" + getClassID()
				+ ", getGradeID=" + getGradeID() + ", getSchoolCode="
				+ getSchoolCode() + ", getClassName=" + getClassName()
				+ ", getSchoolName=" + getSchoolName() + ", getSchoolYear="
				+ getSchoolYear() + "]";
	}

}
