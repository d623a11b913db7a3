/*
 * Wraps the login response: the signed-in person, children, teacher classes, upload URL, and term
 * and year ranges, all read from the wrapped JSON.
 */
package cn.alrino.ggs.model;

import cn.alrino.ggs.data.Cache;

import org.json.JSONObject;

public class LoginModel extends JSONModel {

	public LoginModel(JSONObject obj) {
		super(obj);
	}

	public PersonalModel getPersonalModel() {
		return getModel("PersonalModel", PersonalModel.class);
	}

	/**
	 * Replaces the nested personal record, then stores the whole serialized login object in Cache,
	 * so the cached copy includes the change.
	 */
	public void setPersonalModel(JSONObject obj) {
		putJSONObject("PersonalModel", obj);
		Cache.put(Cache.Key.LOGIN_MODEL, getRaw().toString());
	}

	public ChildModel[] getChildList() {
		return getModelArray("ChildList", ChildModel.class);
	}

	public ClassSubject[] getTeacherClass() {
		return getModelArray("TeacherClass", ClassSubject.class);
	}

	public String getUploadingURL() {
		return getString("UploadingURL");
	}

	/**
	 * TheTerm is read as a string array, begin at index 0 and end at 1; an absent or shorter array
	 * makes the index throw ArrayIndexOutOfBoundsException.
	 */
	public String getTheTermBeginTime() {
		return getStringArray("TheTerm")[0];
	}

	public String getTheTermEndTime() {
		return getStringArray("TheTerm")[1];
	}

	public String getTheYearBeginTime() {
		return getStringArray("TheYear")[0];
	}

	public String getTheYearEndTime() {
		return getStringArray("TheYear")[1];
	}

}
