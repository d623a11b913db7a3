/*
 * Wraps update data: an app key, a numeric update state, a URL and intro lines, which form an
 * empty array when Intro is absent.
 */
package cn.alrino.ggs.model;

import org.json.JSONObject;

public class UpdateInfo extends JSONModel {

	public UpdateInfo(JSONObject obj) {
		super(obj);
	}

	public String getAppKey() {
		return getString("AppKey");
	}

	public int getUpdateState() {
		return getInt("UpdateState");
	}

	public String getUrl() {
		return getString("Url");
	}

	public String[] getIntro() {
		return getStringArray("Intro");
	}

}
