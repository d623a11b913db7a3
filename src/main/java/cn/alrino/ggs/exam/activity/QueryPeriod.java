/*
 * Time ranges for exam score queries; each value supplies its label through toString, writes its
 * query arguments into a Bundle and names the web-service operation to call.
 */
package cn.alrino.ggs.exam.activity;

import android.os.Bundle;

import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapOperation;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.model.LoginModel;

enum QueryPeriod {
	TEN("近10次"),
	TWENTY("近20次"),
	TERM("本学期"),
	YEAR("本学年"),
	ALL("全部");

	private String mDisplayText;

	private QueryPeriod(String displayText) {
		mDisplayText = displayText;
	}

	/**
	 * TEN, TWENTY and ALL set only a count, under topcount or topCount as chosen by plural; TERM
	 * and YEAR set begin and end times from the cached login model.
	 */
	public void putArgs(Bundle args, boolean plural) {
		String topCount = plural ? "topcount" : "topCount";

		LoginModel loginModel = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class);
		if (this == TEN) {
			args.putInt(topCount, 10);
		} else if (this == TWENTY) {
			args.putInt(topCount, 20);
		} else if (this == TERM) {
			args.putString("beginTime", loginModel.getTheTermBeginTime());
			args.putString("endTime", loginModel.getTheTermEndTime());
		} else if (this == YEAR) {
			args.putString("beginTime", loginModel.getTheYearBeginTime());
			args.putString("endTime", loginModel.getTheYearEndTime());
		} else {
			args.putInt(topCount, Integer.MAX_VALUE);
		}
	}

	/**
	 * Count-based periods map to the plain detail operations and time-based ones to the ByTime
	 * operations, with isParent choosing personal or average scores.
	 */
	public Class<? extends SoapOperation> getSoapClass(boolean isParent) {
		Class<? extends SoapOperation> result;
		if (this == TEN || this == TWENTY || this == ALL) {
			if (isParent) {
				result = WSDLs.Exam.GetExamPersonalPointDetail.class;
			} else {
				result = WSDLs.Exam.GetAveragePointDetail.class;
			}
		} else {
			if (isParent) {
				result = WSDLs.Exam.GetExamPersonalPointDetailByTime.class;
			} else {
				result = WSDLs.Exam.GetAveragePointDetailByTime.class;
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return mDisplayText;
	}
}
