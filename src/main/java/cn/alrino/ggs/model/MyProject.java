package cn.alrino.ggs.model;

/**
 * 科目（注册时选择的任教科目）
 */
public class MyProject {

	private String id;// 科目ID
	private String subjectName;// 科目名称

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

}
