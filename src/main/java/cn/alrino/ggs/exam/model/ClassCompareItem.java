/*
 * Wraps one JSON entry of a class comparison list, exposing a student's total point, name and
 * ranking from the Point, PersonalName and Ranking keys.
 */
package cn.alrino.ggs.exam.model;

import cn.alrino.ggs.model.JSONModel;

import org.json.JSONObject;

public class ClassCompareItem extends JSONModel {

	public ClassCompareItem(JSONObject obj) {
		super(obj);
	}
	
	/**
	 * 考试临时同学总分
	 * 
	 * @return
	 */
	public double getPoint() {
		return getDouble("Point");
	}
	
	/**
	 * 考试临时同学姓名
	 * 
	 * @return
	 */
	public String getPersonalName() {
		return getString("PersonalName");
	}
	
	/**
	 * 同学排名
	 * 
	 * @return
	 */
	public int getRanking() {
		return getInt("Ranking");
	}

}
