/*
 * Read-only typed view of a JSON record about a person. It gives module and index ids, preview
 * text and picture, a timestamp and the nested sender model.
 */
package cn.alrino.ggs.news.model;

import cn.alrino.ggs.model.JSONModel;
import cn.alrino.ggs.model.ShowPersonal;

import org.json.JSONObject;

public class PersonalAboutModel extends JSONModel {

	public PersonalAboutModel(JSONObject json) {
		super(json);
	}

	public int getID() {
		return getInt("ID");
	}

	public int getModuleID() {
		return getInt("ModuleID");
	}

	/**
	 * Read as an int here, while the sender id and the PersonalID of other models are read as
	 * strings.
	 */
	public int getPersonalID() {
		return getInt("PersonalID");
	}

	public String getSendPersonalID() {
		return getString("SendPersonalID");
	}

	public String getShowText() {
		return getString("ShowText");
	}

	public java.util.Date getCreateTime() {
		return getDate("CreateTime");
	}

	public int getModuleIndexID() {
		return getInt("ModuleIndexID");
	}

	public int getMessType() {
		return getInt("MessType");
	}

	public String getPreviewText() {
		return getString("PreviewText");
	}

	public String getPreviewPic() {
		return getString("PreviewPic");
	}
	public ShowPersonal getSendPersonal() {
		return getModel("SendPersonal", ShowPersonal.class);
	}
}
