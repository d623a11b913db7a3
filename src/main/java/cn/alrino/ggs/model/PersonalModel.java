/*
 * Wraps one person record. The numeric PersonalType decides the role, and the displayed name gains
 * a role suffix from it; the setters write into the wrapped JSON object.
 */
package cn.alrino.ggs.model;

import org.json.JSONObject;

public class PersonalModel extends JSONModel {

	public PersonalModel(JSONObject obj) {
		super(obj);
	}

	/**
	 * Type 1 means parent and type 2 teacher; any other value, including 0 for a missing type, is
	 * neither.
	 */
	public boolean isParent() {
		return getPersonalType() == 1;
	}

	public boolean isTeacher() {
		return getPersonalType() == 2;
	}

	public String getPersonalName() {
		String name = getString("PersonalName");
		// Adds the suffix only when it is not already there, so a teacher named "X" reads as "X老师"
		// and "X老师" stays unchanged.
		if (isTeacher() && !name.endsWith("老师")) {
			name += "老师";
		} else if (isParent() && !name.endsWith("家长")) {
			name += "家长";
		}
		return name;
	}

	public void setPersonalName(String value) {
		putString("PersonalName", value);
	}

	public String getPersonalID() {
		return getString("PersonalID");
	}

	public String getPersonalPic() {
		return getString("PersonalPic");
	}

	public void setPersonalPic(String url) {
		putString("PersonalPic", url);
	}

	public String getPersonalBirthday() {
		// Keeps the text before the first space, so "A B" gives "A" and an empty value gives "".
		return getString("PersonalBirthday").split(" ")[0];
	}

	public String getPersonalAge() {
		return getString("Age");
	}

	public String getPersonalSex() {
		return getString("PersonalSex");
	}

	public void setPersonalSex(String value) {
		putString("PersonalSex", value);
	}

	public int getPersonalType() {
		return getInt("PersonalType");
	}

	@Override
	public String toString() {
		return "PersonalModel [name=" + getPersonalName() + ", id="
				+ getPersonalID() + ", pic=" + getPersonalPic() + ", birthday="
				+ getPersonalBirthday() + ", sex=" + getPersonalSex()
				+ ", type=" + getPersonalType() + "]";
	}

}
