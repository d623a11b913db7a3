/*
 * Read-only wrapper for a grade entry: a numeric grade, its name, the school year and the classes
 * nested under "simpleclassinfolist".
 */
package cn.alrino.ggs.interact.model;

import cn.alrino.ggs.model.JSONModel;

import org.json.JSONObject;

public class GradeInfo extends JSONModel {

	public GradeInfo(JSONObject obj) {
		super(obj);
	}

	public int getGrade() {
		return getInt("grade");
	}

	public String getGradeName() {
		return getString("gradename");
	}

	public String getSchoolYear() {
		return getString("schoolyear");
	}

	public ClassInfo[] getSimpleClassInfoList() {
		return getModelArray("simpleclassinfolist", ClassInfo.class);
	}

}
