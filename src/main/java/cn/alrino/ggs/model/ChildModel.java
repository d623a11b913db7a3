/*
 * Wraps a child entry, exposing its nested personal record (null if absent) and its class list (an
 * empty array if absent).
 */
package cn.alrino.ggs.model;

import org.json.JSONObject;

public class ChildModel extends JSONModel {

	public ChildModel(JSONObject obj) {
		super(obj);
	}

	public PersonalModel getPersonalModel() {
		return getModel("PersonalModel", PersonalModel.class);
	}

	public PersonalClass[] getClassList() {
		return getModelArray("ClassList", PersonalClass.class);
	}
}
