/*
 * Read-only view over one feed item held as a JSON object. Each getter reads one fixed key through
 * the inherited JSONModel accessors, so the key strings must match the server's JSON exactly,
 * including case.
 */
package cn.alrino.ggs.info.model;

import cn.alrino.ggs.model.JSONModel;

import java.util.Date;

import org.json.JSONObject;

public class Information extends JSONModel {
	public Information(JSONObject json) {
		super(json);
	}
	/**
	 * The key is the all-caps RSSID, unlike the mixed-case keys that the other getters read.
	 */
	public int getRSSId(){
		return getInt("RSSID"); 
	}
	public String getRSSTitle() {
		return getString("RSSTitle");
	}
	public String getRSSPic() {
		return getString("RSSPic");
	}
	public String getRSSIntro() {
		return getString("RSSIntro");
	}
	public Date getCreateTime() {
		return getDate("CreateTime");
	}
	public String getSendName() {
		return getString("SendName");
	}
	public String getSendID() {
		return getString("SendID");
	}
	public String getShowTextURL() {
		return getString("ShowTextURL");
	}
}
