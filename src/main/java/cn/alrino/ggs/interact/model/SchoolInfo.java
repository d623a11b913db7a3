/*
 * Read-only wrapper for a school record: its code, its name and three area-name fields, read by
 * key from the underlying JSON.
 */
package cn.alrino.ggs.interact.model;

import cn.alrino.ggs.model.JSONModel;

import org.json.JSONObject;

public class SchoolInfo extends JSONModel {

	public SchoolInfo(JSONObject obj) {
		super(obj);
	}

	public String getSchoolCode() {
		return getString("schoolCode");
	}

	public String getSchoolName() {
		return getString("schoolName");
	}

	public String getN1AreaName() {
		return getString("n1AreaName");
	}

	public String getN2AreaName() {
		return getString("n2AreaName");
	}

	public String getAreaName() {
		return getString("areaName");
	}

}
