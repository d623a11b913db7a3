/*
 * Wraps a JSON comparison result holding a personal ranking, the class average, a participant
 * count and a ShowList array of ClassCompareItem rows, each read on demand.
 */
package cn.alrino.ggs.exam.model;

import cn.alrino.ggs.model.JSONModel;

import org.json.JSONObject;

public class ExamCompar extends JSONModel {

	public ExamCompar(JSONObject obj) {
		super(obj);
	}
	
	/**
	 * 个人排名
	 * @return
	 */
	public int getSingleRanking() {
		return getInt("SingleRanking");
	}
	
	/**
	 * 班级平均成绩
	 * @return
	 */
	public double getAveragePoint() {
		return getDouble("AveragePoint");
	}
	
	public int getPersonalCount() {
		return getInt("PersonalCount");
	}
	
	/**
	 * 同学排名
	 * @return
	 */
	public ClassCompareItem[] getShowList() {
		return getModelArray("ShowList", ClassCompareItem.class);
	}

}
