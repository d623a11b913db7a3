/*
 * Wraps one subject with its numeric id, name and picture value, which default to 0 or an empty
 * string when absent.
 */
package cn.alrino.ggs.model;

import org.json.JSONObject;

public class Subject extends JSONModel {

	public Subject(JSONObject obj) {
		super(obj);
	}

	public int getSubjectID() {
		return getInt("SubjectID");
	}

	public String getSubjectName() {
		return getString("SubjectName");
	}

	public String getSubjectPic() {
		return getString("SubjectPic");
	}

}
