/*
 * Read-only wrapper for one class entry in a JSON object: its code, its name and its sort order.
 */
package cn.alrino.ggs.interact.model;

import cn.alrino.ggs.model.JSONModel;

import org.json.JSONObject;

public class ClassInfo extends JSONModel {

	public ClassInfo(JSONObject obj) {
		super(obj);
	}

	public String getClassCode() {
		return getString("classcode");
	}

	public String getClassName() {
		return getString("classname");
	}

	public int getRecordOrder() {
		return getInt("recordorder");
	}

}
