/*
 * Wraps one school record with a code and a name; toString returns just the name, or an empty
 * string when it is absent.
 */
package cn.alrino.ggs.model;

import org.json.JSONObject;

public class School extends JSONModel {

	public School(JSONObject obj) {
		super(obj);
	}

	public String getSchoolCode() {
		return getString("SchoolCode");
	}

	public String getSchoolName() {
		return getString("SchoolName");
	}

	@Override
	public String toString() {
		return getSchoolName();
	}
}
