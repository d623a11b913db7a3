/*
 * Wraps one record tied to a person: ids for module, item and person, a message type, text and
 * preview fields, a creation time and the sender's display record, which is null when absent.
 */
package cn.alrino.ggs.model;

import java.util.Date;

import org.json.JSONObject;

public class PersonalAboutModel extends JSONModel {

	public PersonalAboutModel(JSONObject obj) {
		super(obj);
	}

	public int getID() {
		return getInt("ID");
	}

	public int getModuleID() {
		return getInt("ModuleID");
	}

	public int getPersonalID() {
		return getInt("PersonalID");
	}

	/**
	 * SendPersonalID is read as a string, while PersonalID is read as an int.
	 */
	public String getSendPersonalID() {
		return getString("SendPersonalID");
	}

	public String getShowText() {
		return getString("ShowText");
	}

	/**
	 * Expects the "/Date(n)/" form, so a missing key yields the epoch.
	 */
	public Date getCreateTime() {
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
