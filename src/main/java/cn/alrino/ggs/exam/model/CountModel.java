/*
 * Wraps a JSON result whose Other object is read as an ExamView and whose PersonalDetail array is
 * read as CountDetail models.
 */
package cn.alrino.ggs.exam.model;

import cn.alrino.ggs.model.CountDetail;
import cn.alrino.ggs.model.JSONModel;

import org.json.JSONObject;

public class CountModel extends JSONModel {

	public CountModel(JSONObject obj) {
		super(obj);
	}

	public ExamView getOther() {
		return getModel("Other", ExamView.class);
	}

	public CountDetail[] getPersonalDetail() {
		return getModelArray("PersonalDetail", CountDetail.class);
	}
}
