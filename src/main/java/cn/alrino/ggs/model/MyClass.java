package cn.alrino.ggs.model;

/**
 * 我的班级（注册时选择的班级）
 */
public class MyClass {

	private String id;// 班级ID
	private String classCode;// 班级代码
	private String gradeName;// 年级名称
	private String className;// 班级名称

	public void setId(String id) {
		this.id = id;
	}

	public String getClassCode() {
		return classCode;
	}

	public void setClassCode(String classCode) {
		this.classCode = classCode;
	}

	public String getGradeName() {
		return gradeName;
	}

	public void setGradeName(String gradeName) {
		this.gradeName = gradeName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	@Override
	public String toString() {
		return "MyClass [id=" + id + ", classCode=" + classCode
				+ ", gradeName=" + gradeName + ", className=" + className
				+ "]";
	}

}
