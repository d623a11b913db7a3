/*
 * Reads one per-student exam result row from JSON; ExamFragment builds its list with this type for
 * every role other than teacher. It fills the ExamListResultItem contract with fixed values where
 * no matching field is read, and it truncates its double scores for the int score getters.
 */
package cn.alrino.ggs.exam.model;

import cn.alrino.ggs.model.Subject;

import java.util.Date;

import org.json.JSONObject;

public class ExamSinglePoint_View extends ExamListResultItem {


	public ExamSinglePoint_View(JSONObject obj) {
		super(obj);
	}
	
	/**
	 * Always false: rows of this type never report entered scores, whatever the JSON holds.
	 */
	@Override
	public boolean hasInput() {
		return false;
	}
	
	/**
	 * Always the empty string; no class object is read for this row type.
	 */
	@Override
	public String getExamClassName() {
		return "";
	}
	
    /**
     * 考试子ID(外键)
     * @return
     */
    @Override
    public int getExamSingleID() {
        // Used as the cursor when ExamFragment appends the next page after this row.
        return getInt("ExamSingleID");
    }

    /**
     * 班级ID
     * @return
     */
    public String getClassID() {
        return getString("ClassID");
    }

    /**
     * 年级ID(外键)
     * @return
     */
    public int getGradeID() {
        return getInt("GradeID");
    }

    /**
     * 考试ID(外键)
     * @return
     */
    @Override
    public int getExamID() {
        return getInt("ExamID");
    }

    /**
     * 科目ID(外键)
     * @return
     */
    public int getSubjectID() {
        return getInt("SubjectID");
    }

    /**
     * 日期及时间
     * @return
     */
    @Override
    public Date getCreateTime() {
        // Parsed through getDate, unlike ExamPoint, which returns CreateTime as a string.
        return getDate("CreateTime");
    }

    /**
     * 学校编号(外键)
     * @return
     */
    public String getSchoolCode() {
        return getString("SchoolCode");
    }

    /**
     * 个人ID(外键)
     * @return
     */
    public String getPersonalID() {
        return getString("PersonalID");
    }

    /**
     * 单次总成绩
     * @return
     */
    public double getPoint() {
        // Source value for getChildScore.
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
     * 个人排名
     * @return
     */
    public int getSingleRanking() {
        return getInt("SingleRanking");
    }

    /**
     * 满分
     * @return
     */
    public double getFullPoint() {
        return getDouble("FullPoint");
    }

    /**
     * 最高分
     * @return
     */
    public double getMaxPoint() {
        return getDouble("MaxPoint");
    }

    /**
     * 最低分
     * @return
     */
    public double getMinPoint() {
        return getDouble("MinPoint");
    }

    /**
     * 平均分
     * @return
     */
    public double getAveragePoint() {
        return getDouble("AveragePoint");
    }

    /**
     * 详情
     * @return
     */
    public String getDetail() {
        return getString("Detail");
    }

    /**
     * 优秀分数线人数
     * @return
     */
    public int getExcellentCount() {
        return getInt("ExcellentCount");
    }

    /**
     * 及格分数线人数
     * @return
     */
    public int getPassCount() {
        return getInt("PassCount");
    }

    /**
     * 最低分数线人数
     * @return
     */
    public int getLowCount() {
        return getInt("LowCount");
    }

    /**
     * 参考人数
     * @return
     */
    public int getPersonalCount() {
        return getInt("PersonalCount");
    }

    /**
     * 考试名称
     * @return
     */
    @Override
    public String getExamName() {
        return getString("ExamName");
    }

    /**
     * 科目对象
     * @return
     */
    @Override
    public Subject getSubject() {
        return getModel("Subject", Subject.class);
    }
    
    
    @Override
    public int getChildScore() {
        // Drops the fraction, so a Point of 87.5 gives 87 and 59.9 gives 59.
        return (int) getPoint();
    }
    
    @Override
    public int getFullScore() {
        // Same truncation on FullPoint, e.g. 100.0 gives 100 and 150.5 gives 150.
        return (int) getFullPoint();
    }



}
