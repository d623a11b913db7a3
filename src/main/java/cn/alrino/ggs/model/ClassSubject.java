/*
 * Pairs a class with its subjects; the subjects come back as an empty array when absent, and the
 * class as null.
 */
package cn.alrino.ggs.model;

import org.json.JSONObject;

public class ClassSubject extends JSONModel {

	public ClassSubject(JSONObject obj) {
		super(obj);
	}

	public Subject[] getSubject() {
		return getModelArray("Subject", Subject.class);
	}

	public PersonalClass getPersonalClass() {
		return getModel("PersonalClass", PersonalClass.class);
	}

}
