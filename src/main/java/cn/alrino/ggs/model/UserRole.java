/*
 * Builds the role entries a user can pick from to filter news, work or exams. Each entry is a
 * JSON-backed model holding a display text and a class ID, plus a student name and personal ID for
 * parents. Every static lookup reads the login model from Cache, so that model must already be
 * stored there. Teachers get one entry per class subject, and parents get one per child that has a
 * class. Two shared sentinel instances stand for all classes and all children, and isAll
 * recognises them by identity.
 */
package cn.alrino.ggs.model;

import cn.alrino.ggs.data.Cache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserRole extends JSONModel {

	/**
	 * Sentinel put at the front of teacher lists; its empty ClassID means no single class, and
	 * isAll matches this exact instance.
	 */
	private static final UserRole ALL_TEACHER_CLASSES;
	
	static {
		// JSONObject.put declares the checked JSONException, so it is rethrown unchecked; a
		// failure here aborts class initialisation.
		try {
			JSONObject json = new JSONObject();
			json.put("IsTeacher", true);
			json.put("DisplayText", "全部班级");
			json.put("ClassID", "");
			ALL_TEACHER_CLASSES = new UserRole(json);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Parent counterpart of the teacher sentinel, with both ClassID and PersonalID empty.
	 */
	private static final UserRole ALL_CHILDREN;
	
	static {
		try {
			JSONObject json = new JSONObject();
			json.put("IsParent", true);
			json.put("DisplayText", "全部孩子");
			json.put("ClassID", "");
			json.put("PersonalID", "");
			ALL_CHILDREN = new UserRole(json);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	

	/**
	 * True only when there is neither a teacher class nor a child with a class; the sentinels are
	 * left out so they cannot make the lists look non-empty.
	 */
	public static boolean isEmpty() {
		return getAllTeacherRoles(false, false).length == 0
				&& getAllParentRoles(false).length == 0;
	}
	
	/**
	 * Chooses by the personal model's teacher flag, and both branches start with their matching
	 * all entry.
	 */
	public static UserRole[] getAllForNews() {
		LoginModel loginModel = Cache.get(Cache.Key.LOGIN_MODEL,
				LoginModel.class);
		PersonalModel person = loginModel.getPersonalModel();
		return person.isTeacher() ? getAllTeacherRoles(true, false)
				: getAllParentRoles(true);
	}
	
	/**
	 * Unlike news, parents get no all-children entry here, while teachers still get the
	 * all-classes entry.
	 */
	public static UserRole[] getAllForWork() {
		LoginModel loginModel = Cache.get(Cache.Key.LOGIN_MODEL,
				LoginModel.class);
		PersonalModel person = loginModel.getPersonalModel();
		return person.isTeacher() ? 
				getAllTeacherRoles(true, false) : getAllParentRoles(false);
	}
	
	public static UserRole[] getAllForExam() {
		return getAllForWork();
	}

	/**
	 * Each child with a class gives one parent role keyed by that child's first class and personal
	 * ID, optionally after the all-children sentinel.
	 */
	public static UserRole[] getAllParentRoles(boolean includingAll) {
		LoginModel loginModel = Cache.get(Cache.Key.LOGIN_MODEL,
				LoginModel.class);
		ChildModel[] children = loginModel.getChildList();
		List<UserRole> result = new ArrayList<UserRole>();
		if (includingAll)
			result.add(ALL_CHILDREN);
		for (ChildModel child : children) {
			PersonalModel person = child.getPersonalModel();
			PersonalClass[] childClasses = child.getClassList();
			// Children with no class are skipped, so the result can be shorter than the child
			// list.
			if (childClasses.length != 0) {
				PersonalClass clazz = childClasses[0];
				// 只取第一个班级，用来标示身份
				JSONObject json = new JSONObject();
				try {
					json.put("IsParent", true);
					// E.g. name A, school S, grade G3, class C2 gives "A S G3C2"; grade and class
					// are joined with no space.
					json.put("DisplayText", person.getPersonalName() + " " + 
									clazz.getSchoolName() + " " +
											clazz.getGradeName() + clazz.getClassName());
					json.put("StudentName", person.getPersonalName());
					json.put("ClassID", clazz.getClassID());
					json.put("PersonalID", person.getPersonalID());
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
				UserRole item = new UserRole(json);
				result.add(item);
			}
		}
		return result.toArray(new UserRole[0]);
	}

	private static UserRole[] getAllTeacherRoles(boolean includingAll,
			boolean implodeClassIDsForAll) {
		LoginModel loginModel = Cache.get(Cache.Key.LOGIN_MODEL,
				LoginModel.class);
		ClassSubject[] classSubjects = loginModel.getTeacherClass();
		List<UserRole> result = new ArrayList<UserRole>();

		if (includingAll) {
			result.add(ALL_TEACHER_CLASSES);
		}

		// Two class subjects pointing at the same class give two entries with the same display
		// text and ClassID.
		for (ClassSubject classSubject : classSubjects) {
			PersonalClass clazz = classSubject.getPersonalClass();
			JSONObject json = new JSONObject();
			try {
				json.put("IsTeacher", true);
				json.put("DisplayText", clazz.getSchoolName() + " "
						+ clazz.getGradeName() + clazz.getClassName());
				json.put("ClassID", clazz.getClassID());
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
			UserRole item = new UserRole(json);
			result.add(item);
		}

		return result.toArray(new UserRole[0]);
	}

	public UserRole(JSONObject json) {
		super(json);
	}

	/**
	 * Identity check: a role rebuilt from identical JSON is not treated as an all entry.
	 */
	public boolean isAll() {
		return this == ALL_TEACHER_CLASSES || this == ALL_CHILDREN;
	}

	public boolean isParent() {
		return getBoolean("IsParent");
	}

	public boolean isTeacher() {
		return getBoolean("IsTeacher");
	}

	public String getDisplayText() {
		return getString("DisplayText");
	}

	public String getStudentName() {
		return getString("StudentName");
	}

	public String getClassID() {
		return getString("ClassID");
	}

	public String getPersonalID() {
		return getString("PersonalID");
	}

	/**
	 * Makes anything that renders the role through toString show its display text.
	 */
	@Override
	public String toString() {
		return getDisplayText();
	}

}
