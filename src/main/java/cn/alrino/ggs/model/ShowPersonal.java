/*
 * Wraps a person's display record: the nested PersonalModel (null when absent) plus a show name
 * and a signature.
 */
package cn.alrino.ggs.model;

import org.json.JSONObject;

public class ShowPersonal extends JSONModel {

	public ShowPersonal(JSONObject obj) {
		super(obj);
	}

	public PersonalModel getPersonal() {
		return getModel("Personal", PersonalModel.class);
	}

	public String getShowName() {
		return getString("ShowName");
	}

	public String getSignature() {
		return getString("Signature");
	}

}
