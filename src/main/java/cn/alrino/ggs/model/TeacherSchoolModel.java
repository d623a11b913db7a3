/*
 * Wraps a teacher's school: its name and code, plus its ClassSubject entries, which form an empty
 * array when absent.
 */
package cn.alrino.ggs.model;

import org.json.JSONObject;

public class TeacherSchoolModel extends JSONModel {

	public TeacherSchoolModel(JSONObject obj) {
		super(obj);
	}

	public String getSchoolName() {
		return getString("SchoolName");
	}

	public String getSchoolCode() {
		return getString("SchoolCode");
	}

	public ClassSubject[] getClassSubjectArray() {
		return getModelArray("ClassSubject", ClassSubject.class);
	}
}
