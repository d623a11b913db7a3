/*
 * Read-only view over a JSON object that combines category keys (RSSType*, NewTitle, NewCount,
 * IsSelect) with item keys (RSSID, RSSTitle, CreateTime and so on). Each getter reads its key
 * through the inherited JSONModel accessors.
 */
package cn.alrino.ggs.info.model;

import cn.alrino.ggs.model.JSONModel;

import java.util.Date;

import org.json.JSONObject;

public class MyInformation extends JSONModel {
	/**
	 * Only setRSSID writes this field; getRSSId reads the RSSID key from the JSON, so a value
	 * stored here is not what getRSSId returns.
	 */
	private int RSSID;
	public MyInformation(JSONObject json) {
		super(json);
	}
	public String getRSSTypeID(){
		return getString("RSSTypeID");
	}
	public String getRSSTypeName(){
		return getString("RSSTypeName");
	}
	public int getRSSIndex(){
		return getInt("RSSIndex");
	}
	public String getRSSTypePic(){
		return getString("RSSTypePic");
	}
	public String getRSSTypeIntro(){
		return getString("RSSTypeIntro");
	}
	public String getNewTitle(){
		return getString("NewTitle");
	}
	/**
	 * Returned as a String, unlike InformationType.getNewCount, which reads the same key as an
	 * int.
	 */
	public String getNewCount(){
		return getString("NewCount");
	}
	/**
	 * Reads the IsSelect key as a boolean.
	 */
	public boolean isSelect(){
		return getBoolean("IsSelect");
	}
	public int getRSSId() {
		return getInt("RSSID");
	}
	public void setRSSID(int rSSID) {
		this.RSSID = rSSID;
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
