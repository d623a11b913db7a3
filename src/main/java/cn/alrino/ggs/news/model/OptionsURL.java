/*
 * Read-only view over a JSON object. Each method returns the string stored under one fixed key,
 * such as "Guide" or "Push", and nothing is parsed or validated here.
 */
package cn.alrino.ggs.news.model;

import cn.alrino.ggs.model.JSONModel;

import org.json.JSONObject;

public class OptionsURL extends JSONModel {

	public OptionsURL(JSONObject json) {
		super(json);
	}

	public String getClassManage() {
		return getString("ClassManage");
	}

	public String getChildManage() {
		return getString("ChildManage");
	}

	public String getGuide() {
		return getString("Guide");
	}


	public String getIntegral() {
		return getString("Integral");
	}

	public String getPassword() {
		return getString("Password");
	}

	public String getAboutUS() {
		return getString("AboutUS");
	}

	public String getContactUS() {
		return getString("ContactUS");
	}

	public String getPush() {
		return getString("Push");
	}
	
	public String getLeaflets() {
		return getString("Leaflets");
	}
}
