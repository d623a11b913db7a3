/*
 * Builds the choices for a class picker from the teacher classes in the cached login model. Each
 * class is named by joining its school, grade and class names. An optional "全部班级" entry can lead
 * the list. Entries are equal and hash only by id, and toString gives the display name, so an
 * ArrayAdapter shows that name.
 */
package cn.alrino.ggs.work;

import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.model.ClassSubject;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.PersonalClass;
import cn.alrino.ggs.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 班级实体
 */
public class ClassEntry {
	/**
	 * 获所有班级列表
	 * @param addAll 添加一项全部班级
	 * @param mergeAll 当添加全部班级时，全部班级的ID是否是所有班级ID使用“,”号拼接成的
	 */
	public static ClassEntry[] getAll(boolean addAll, boolean mergeAll) {
		LoginModel loginModel = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class);
		ClassSubject[] classSubjects = loginModel.getTeacherClass();
		int len = classSubjects.length;
		
		List<ClassEntry> entries = new ArrayList<ClassEntry>();
		// The all-classes entry goes in first so that it sits at index 0, which the id rewrite
		// below depends on; it starts with an empty id.
		if (addAll) {
			entries.add(new ClassEntry("", "全部班级"));
		}
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < len; i++) {
			PersonalClass classObj = classSubjects[i].getPersonalClass();
			
			entries.add(new ClassEntry(
					classObj.getClassID(),
					classObj.getSchoolName() + classObj.getGradeName() + classObj.getClassName()));
			ids.add(classObj.getClassID());
		}
		
		if (addAll && mergeAll) {
			// With mergeAll, the leading entry's id becomes the class ids joined by commas. For
			// example, classes "11" and "12" give "11,12".
			entries.get(0).id = TextUtils.implode(",", ids.toArray(new String[] {}), null);
		}
		
		return entries.toArray(new ClassEntry[] {});
	}
	
	/**
	 * id is not final because getAll replaces the first entry's id after building it.
	 */
	private String id, name;
	private ClassEntry(String id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public String getID() {
		return id;
	}
	@Override
	public int hashCode() { final int prime = 31; int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result; }
	@Override
	public boolean equals(Object obj) { if (this == obj) { return true; }
		if (obj == null) { return false; }
		if (getClass() != obj.getClass()) { return false; }
		ClassEntry other = (ClassEntry) obj;
		if (id == null) {
			if (other.id != null) { return false; }
		} else if (!id.equals(other.id)) { return false; }
		return true; }
	@Override
	public String toString() {
		return name;
	}
	
	public String getName() {
		return name;
	}
}
