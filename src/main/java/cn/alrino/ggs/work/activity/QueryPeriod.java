/*
 * Lists the time ranges a work query can cover, each shown by its display text. TEN, TWENTY and
 * ALL query by a count and pick the top-count operations. TERM and YEAR query by begin and end
 * times taken from the cached login model and pick the time operations. Callers fill a Bundle with
 * putArgs and choose the operation with getSoapClass for the same value.
 */
package cn.alrino.ggs.work.activity;

import android.os.Bundle;

import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.Cache.Key;
import cn.alrino.ggs.data.SoapOperation;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.model.LoginModel;

/**
 * 作业查询的时间段枚举
 * 选择相应的查询时间后，将返回接口调用对象
 * 以及相应的参数
 */
enum QueryPeriod {
	TEN("近10次"),
	TWENTY("近20次"),
	TERM("本学期"),
	YEAR("本学年"),
	ALL("全部");

	QueryPeriod(String displayText) {
		mDisplayText = displayText;
	}

	private String mDisplayText;

	/**
	 * Sets topCount for the count periods, with ALL using Integer.MAX_VALUE. TERM and YEAR need a
	 * cached login model; it is fetched for every value but read only for those two.
	 */
	public void putArgs(Bundle args) {
		LoginModel loginModel = Cache.get(Key.LOGIN_MODEL, LoginModel.class);
		if(this == TEN) {
			args.putInt("topCount", 10);
		} else if(this == TWENTY) {
			args.putInt("topCount", 20);
		} else if(this == TERM) {
			args.putString("beginTime", loginModel.getTheTermBeginTime());
			args.putString("endTime", loginModel.getTheTermEndTime());
		} else if(this == YEAR) {
			args.putString("beginTime", loginModel.getTheYearBeginTime());
			args.putString("endTime", loginModel.getTheYearEndTime());
		} else {
			args.putInt("topCount", Integer.MAX_VALUE);
		}
	}

	/**
	 * isPersonal selects the personal variant of either kind of operation.
	 */
	public Class<? extends SoapOperation> getSoapClass(boolean isPersonal) {
		if(this == TEN || this == TWENTY || this == ALL) {
			return isPersonal ? WSDLs.Work.GetWorkPersonalCountTop.class : WSDLs.Work.GetWorkCountByTop.class;
		}
		return isPersonal ? WSDLs.Work.GetWorkPersonalCountTime.class : WSDLs.Work.GetWorkCountByTime.class;
	}

	@Override
	public String toString() {
		return mDisplayText;
	}
}
