/*
 * Reads one exam summary row from JSON, with class statistics such as full, max, min and average
 * points, rates and counts. ExamFragment lists teacher results with this type. It also parses
 * every result as this type to find the newest creation time for its alert. Nested Subject,
 * Personal and ExamClass objects are returned as models through getModel.
 */
package cn.alrino.ggs.exam.model;

import cn.alrino.ggs.model.PersonalClass;
import cn.alrino.ggs.model.PersonalModel;
import cn.alrino.ggs.model.Subject;

import java.util.Date;

import org.json.JSONObject;

public class ExamView extends ExamListResultItem {

	public ExamView(JSONObject obj) {
		super(obj);
	}

	@Override
	public boolean hasInput() {
		// True only when IsInput is exactly 1; 0, 2 or any other value counts as not entered.
		return getIsInput() == 1;
	}
	
	@Override
	public String getExamClassName() {
		// Joins the grade and class names with no separator, e.g. "Grade 3" and "Class 2" give
		// "Grade 3Class 2"; a missing ExamClass gives the empty string.
		PersonalClass clazz = getExamClass();
		return clazz == null ? "" : clazz.getGradeName() + clazz.getClassName();
	}
	
	
	/**
	 * Subject Object
	 * @return
	 */
	@Override
	public Subject getSubject() {
		return getModel("Subject", Subject.class);
	}

	/**
	 * Personal Object
	 * @return
	 */
	public PersonalModel getPersonal() {
		return getModel("Personal", PersonalModel.class);
	}
	
	/**
	 * 考试编号
	 * 
	 * @return
	 */
	@Override
	public int getExamID() {
		return getInt("ExamID");
	}

	/**
	 * 考试类型编号
	 * 
	 * @return
	 */
	public int getExamTypeID() {
		return getInt("ExamTypeID");
	}

	/**
	 * 考试名称
	 * 
	 * @return
	 */
	@Override
	public String getExamName() {
		return getString("ExamName");
	}

	/**
	 * 个人ID(外键)
	 * 
	 * @return
	 */
	public String getPersonalID() {
		return getString("PersonalID");
	}

	/**
	 * 日期及时间
	 * 
	 * @return
	 */
	@Override
	public Date getCreateTime() {
		// ExamFragment compares this Date's epoch milliseconds with the time it stored under
		// EXAM_MSG.
		return getDate("CreateTime");
	}

	/**
	 * 录入方式id
	 * 
	 * @return
	 */
	public int getExamPointTypeID() {
		return getInt("ExamPointTypeID");
	}
	
	/**
	 * 是否录入
	 * 
	 * @return
	 */
	public int getIsInput() {
		return getInt("IsInput");
	}
	
	/**
	 * 考试类型
	 * 
	 * @return
	 */
	public String getExamTypeName() {
		return getString("ExamTypeName");
	}

	/**
	 * 考试子ID(外键)
	 * 
	 * @return
	 */
	@Override
	public int getExamSingleID() {
		// Serves as the paging cursor when ExamFragment appends after this row.
		return getInt("ExamSingleID");
	}

	/**
	 * 班级ID
	 * 
	 * @return
	 */
	public String getClassID() {
		return getString("ClassID");
	}

	/**
	 * 年级ID(外键)
	 * 
	 * @return
	 */
	public int getGradeID() {
		return getInt("GradeID");
	}

	/**
	 * 科目ID(外键)
	 * 
	 * @return
	 */
	public int getSubjectID() {
		return getInt("SubjectID");
	}

	/**
	 * 是否为一次考试的总分
	 * 
	 * @return
	 */
	public int getIsTotal() {
		return getInt("IsTotal");
	}

	/**
	 * 学校编号(外键)
	 * 
	 * @return
	 */
	public String getSchoolCode() {
		return getString("SchoolCode");
	}

	public String getAreaCode() {
		return getString("AreaCode");
	}

	/**
	 * 满分分数
	 * 
	 * @return
	 */
	public double getFullPoint() {
		return getDouble("FullPoint");
	}

	/**
	 * 最高分
	 * 
	 * @return
	 */
	public double getMaxPoint() {
		return getDouble("MaxPoint");
	}

	/**
	 * 最低分
	 * 
	 * @return
	 */
	public double getMinPoint() {
		return getDouble("MinPoint");
	}

	/**
	 * 均分
	 * 
	 * @return
	 */
	public double getAveragePoint() {
		return getDouble("AveragePoint");
	}

	/**
	 * 成绩
	 * 
	 * @return
	 */
	public String getDetail() {
		return getString("Detail");
	}

	/**
	 * 优秀率(百分比)
	 * 
	 * @return
	 */
	public double getExcellentRate() {
		return getDouble("ExcellentRate");
	}

	/**
	 * 及格率(百分比)
	 * 
	 * @return
	 */
	public double getPassRate() {
		return getDouble("PassRate");
	}

	/**
	 * 最低分率(百分比)
	 * 
	 * @return
	 */
	public double getLowRate() {
		return getDouble("LowRate");
	}

	/**
	 * 优分数线人数
	 * 
	 * @return
	 */
	public int getExcellentCount() {
		return getInt("ExcellentCount");
	}

	/**
	 * 及格分数线人数
	 * 
	 * @return
	 */
	public int getPassCount() {
		return getInt("PassCount");
	}

	/**
	 * 最低分数线人数
	 * 
	 * @return
	 */
	public int getLowCount() {
		return getInt("LowCount");
	}

	/**
	 * 参考人数
	 * 
	 * @return
	 */
	public int getPersonalCount() {
		return getInt("PersonalCount");
	}
	
	public PersonalClass getExamClass() {
		return getModel("ExamClass", PersonalClass.class);
	}

	@Override
	public int getChildScore() {
		// Always 0 for this row type; only ExamSinglePoint_View derives a child score from Point.
		return 0;
	}
	
	@Override
	public int getFullScore() {
		// Truncates FullPoint toward zero, e.g. 120.5 gives 120.
		return (int) getFullPoint();
	}
	
}
