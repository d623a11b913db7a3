/*
 * Wraps one area record held in a JSON object and reads it through JSONModel's getters, so a
 * missing key reads as an empty string or 0.
 */
package cn.alrino.ggs.model;

import org.json.JSONObject;

public class Area extends JSONModel {

	public Area(JSONObject obj) {
		super(obj);
	}

	public String getAreaCode() {
		return getString("AreaCode");
	}

	public int getAreaLevel() {
		return getInt("AreaLevel");
	}

	public String getAreaName() {
		return getString("AreaName");
	}

	public String getIsLast() {
		return getString("IsLast");
	}

	public String getPrentCode() {
		return getString("PrentCode");
	}
	
	/**
	 * Returns only the area name, so printing the object shows that name, or an empty string when
	 * it is missing.
	 */
	@Override
	public String toString() {
		return getAreaName();
	}

}
