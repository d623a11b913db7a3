/*
 * Read-only typed view of a notice held as JSON. Its id, title, link, text and author come back as
 * strings, and its creation and expiry as dates parsed by the inherited getDate.
 */
package cn.alrino.ggs.news.model;

import cn.alrino.ggs.model.JSONModel;

import org.json.JSONObject;

public class Notice extends JSONModel {

	public Notice(JSONObject json) {
		super(json);
	}

	public String getNoticeID() {
		return getString("NoticeID");
	}

	public String getNoticeTitle() {
		return getString("NoticeTitle");
	}

	public String getNoticeURL() {
		return getString("NoticeURL");
	}

	public String getNoticeText() {
		return getString("NoticeText");
	}

	public String getPersonalID() {
		return getString("PersonalID");
	}

	public String getPersonalName() {
		return getString("PersonalName");
	}

	public java.util.Date getCreateTime() {
		return getDate("CreateTime");
	}

	public java.util.Date getExpire() {
		return getDate("Expire");
	}

}
