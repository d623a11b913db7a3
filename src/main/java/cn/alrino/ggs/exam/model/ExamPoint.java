/*
 * Wraps one student's score record from JSON, read through the JSONModel getters. Natural ordering
 * compares only the Point value, so sorting these records ranks them by score.
 */
package cn.alrino.ggs.exam.model;

import cn.alrino.ggs.model.JSONModel;

import org.json.JSONObject;

public class ExamPoint extends JSONModel implements Comparable<ExamPoint> {
    public ExamPoint(JSONObject obj) {
        super(obj);
    }

    /**
     * 主键
     * @return
     */
    public int getPointID() {
        return getInt("PointID");
    }

    /**
     * 个人ID(外键)
     * @return
     */
    public String getPersonalID() {
        return getString("PersonalID");
    }

    /**
     * 成绩
     * @return
     */
    public boolean hasPoint() {
    	// Call before getPoint to tell a null Point apart from a numeric one.
    	return !isNull("Point");
    }
    public double getPoint() {
        return getDouble("Point");
    }

    /**
     * 个人名称
     * @return
     */
    public String getPersonalName() {
        return getString("PersonalName");
    }

    /**
     * 考试子ID(外键)
     * @return
     */
    public int getExamSingleID() {
        return getInt("ExamSingleID");
    }

    /**
     * 班级排名
     * @return
     */
    public int getSingleRanking() {
        return getInt("SingleRanking");
    }

    /**
     *  年级排名
     * @return
     */
    public int getGroupRanking() {
        return getInt("GroupRanking");
    }

    /**
     * 创建日期
     * @return
     */
    public String getCreateTime() {
        // Returns the raw string, unlike the Date returned by the list row models.
        return getString("CreateTime");
    }

    /**
     * 是否缺考
     * @return
     */
    public int getIsMiss() {
        // Returned as the raw int flag rather than as a boolean.
        return getInt("IsMiss");
    }

    /**
     * 是否通知
     * @return
     */
    public boolean getIsSend() {
        return getBoolean("IsSend");
    }

    /**
     * 备注
     * @return
     */
    public String getRemark() {
        return getString("Remark");
    }


	@Override
	public int compareTo(ExamPoint another) {
		// Ascending by score via Double.compare: 72.5 sorts before 90, and NaN sorts after every
		// number.
		return Double.compare(getPoint(), another.getPoint());
	}
}
