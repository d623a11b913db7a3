/*
 * Wraps an exam type ID and name read from JSON.
 */
package cn.alrino.ggs.exam.model;

import cn.alrino.ggs.model.JSONModel;

import org.json.JSONObject;

public class ExamType extends JSONModel {

	public ExamType(JSONObject obj) {
		super(obj);
	}
	
	public int getExamTypeID() {
		return getInt("ExamTypeID");
	}
	
	public String getExamTypeName() {
		return getString("ExamTypeName");
	}
	
	/**
	 * Returns the name so that widgets such as ArrayAdapter, which display toString, list the type
	 * by name.
	 */
	@Override
	public String toString() {
		return getExamTypeName();
	}
}
