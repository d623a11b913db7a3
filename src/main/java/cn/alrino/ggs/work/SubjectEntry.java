/*
 * Wraps subjects as integer id and name pairs for pickers. The pairs come from a given array, from
 * every subject of the current teacher's classes, or from those plus the cached full subject list.
 * Duplicates are removed through equals, which compares only the id. The first name seen for an id
 * is kept. The result keeps insertion order.
 */
package cn.alrino.ggs.work;

import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.model.ClassSubject;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.Subject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SubjectEntry {
	/**
	 * Maps the given array one to one in order, and does not remove duplicate ids.
	 */
	public static SubjectEntry[] of(Subject[] subjects) {
		List<SubjectEntry> result = new ArrayList<SubjectEntry>();
		for (Subject subject : subjects) {
			SubjectEntry e = new SubjectEntry(subject.getSubjectID(), subject.getSubjectName());
			result.add(e);
		}
		
		return result.toArray(new SubjectEntry[] {});
	}
	
	/**
	 * 获取当前用户所有科目列表
	 */
	public static SubjectEntry[] getCurrentUserSubjects() {
		LoginModel loginModel = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class);
		ClassSubject[] classSubjects = loginModel.getTeacherClass();
		// A login with no teacher classes returns an empty array before any list is built.
		if (classSubjects.length == 0) {
			return new SubjectEntry[] {};
		}
		
		List<SubjectEntry> result = new ArrayList<SubjectEntry>();
		for (ClassSubject classSubject : classSubjects) {
			Subject subjects[] = classSubject.getSubject();
			for (Subject subject : subjects) {
				SubjectEntry e = new SubjectEntry(subject.getSubjectID(), subject.getSubjectName());
				// contains uses equals, so a subject taught in several classes appears once, at
				// its first position. Each check scans the whole list.
				if (!result.contains(e)) {
					result.add(e);
				}
			}
		}
		
		return result.toArray(new SubjectEntry[] {});
	}
	
	/**
	 * 从服务器端获取的所有科目和当前用户所拥有的科目之和
	 */
	public static SubjectEntry[] getAll() {
		// The user's own subjects come first. Server subjects that are not already present follow
		// in cache order. A subject in both lists keeps the name from the user's classes.
		SubjectEntry[] currentUserSubjects = getCurrentUserSubjects();
		List<SubjectEntry> result = new ArrayList<SubjectEntry>();
		result.addAll(Arrays.asList(currentUserSubjects));
		
		Subject[] allSubjects = Cache.getArray(Cache.Key.ALL_SUBJECTS, Subject.class);
		for (Subject subject : allSubjects) {
			SubjectEntry e = new SubjectEntry(subject.getSubjectID(), subject.getSubjectName());
			if (!result.contains(e)) {
				result.add(e);
			}
		}
		
		return result.toArray(new SubjectEntry[] {});
	}	
	
	private String name;
	private int id;
	
	private SubjectEntry(int id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public int getID() {
		return id;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash is 31 + id, so id 5 gives 36. It depends on the same field as equals.
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SubjectEntry other = (SubjectEntry) obj;
		if (id != other.id) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return name;
	}
}
