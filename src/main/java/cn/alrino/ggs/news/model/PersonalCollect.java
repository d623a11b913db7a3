/*
 * Read-only typed view of one saved-item record. It holds the owner, the module and index ids, the
 * saved text, picture and link, and show name, picture and id strings. Every value comes straight
 * from the inherited JSON getters.
 */
package cn.alrino.ggs.news.model;

import cn.alrino.ggs.model.JSONModel;

import org.json.JSONObject;

public class PersonalCollect extends JSONModel {

	public PersonalCollect(JSONObject json) {
		super(json);
	}

	public int getID() {
		return getInt("ID");
	}

	public String getPersonalID() {
		return getString("PersonalID");
	}

	public int getModuleID() {
		return getInt("ModuleID");
	}

	public java.util.Date getCreateTime() {
		return getDate("CreateTime");
	}

	public int getModuleIndexID() {
		return getInt("ModuleIndexID");
	}

	public String getCollectText() {
		return getString("CollectText");
	}

	public String getCollectPic() {
		return getString("CollectPic");
	}

	public String getCollectPersonalID() {
		return getString("CollectPersonalID");
	}

	public String getCollectUrl() {
		return getString("CollectUrl");
	}
	public String getShowName() {
		return getString("ShowName");
	}
	public String getShowPic() {
		return getString("ShowPic");
	} 
	public String getShowID() {
		return getString("ShowID");
	}

}
