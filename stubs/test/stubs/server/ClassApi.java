/*
 * Stand-in (test scope): classes and children. The account centre's lookups (GetProvince, GetCity,
 * GetCityAllArea, GetAreaSchools, GetSchoolClass, GetSubjects) and the REST calls OpenApiClass/*,
 * OpenApiUser/ParentStudentUnbund and the child calls of OpenApiUserAccount. They work on the
 * users, classes, teacherClasses, studentClasses and parentChildren tables, so the next
 * Login.PersonalLogin shows each join, leave, new child and unbind. Part of StubServer.
 */
package stubs.server;

import static stubs.server.StubServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import stubs.server.StubServer.Call;
import stubs.server.StubServer.Fail;
import stubs.server.StubServer.Raw;

/**
 * The account-centre lookups read the tables without checking the caller. The OpenApiClass calls
 * and ParentStudentUnbund do check the caller, and they report a refusal as a Raw {"resault": 0}
 * or {"success": false} body instead of throwing. A parameter that is missing reads as an empty
 * string through p.
 */
public class ClassApi {

	public static void register(final StubServer s) {
		// the school picker: areas under a parent code, then the schools of an area
		for (String op : new String[] { "GetProvince", "GetCity", "GetCityAllArea" }) {
			s.account(op, c -> {
				JsonArray models = new JsonArray();
				for (JsonObject a : s.where("areas", "PrentCode", p(c, "PrentCode"))) {
					JsonObject m = new JsonObject();
					m.addProperty("areaCode", str(a, "AreaCode"));
					m.addProperty("areaName", str(a, "AreaName"));
					m.addProperty("areaLevel", str(a, "AreaLevel"));
					// "1": no lower area, the schools come next
					boolean last = s.where("areas", "PrentCode", str(a, "AreaCode")).isEmpty();
					m.addProperty("pinyinLetter", last ? "1" : str(a, "PinyinLetter"));
					models.add(m);
				}
				return models(models);
			});
		}
		s.account("GetAreaSchools", c -> {
			JsonArray models = new JsonArray();
			for (JsonObject school : s.where("schools", "AreaCode", p(c, "AreaCode"))) {
				JsonObject m = new JsonObject();
				m.addProperty("schoolCode", str(school, "SchoolCode"));
				m.addProperty("schoolName", str(school, "SchoolName"));
				models.add(m);
			}
			return models(models);
		});
		s.account("GetSchoolClass", c -> {
			JsonArray models = new JsonArray();
			for (JsonObject cls : s.where("classes", "SchoolCode", p(c, "SchoolCode"))) {
				JsonObject m = new JsonObject();
				m.addProperty("id", str(cls, "ClassID"));
				m.addProperty("classCode", str(cls, "ClassID"));
				m.addProperty("GradeName", str(cls, "GradeName"));
				m.addProperty("className", str(cls, "ClassName"));
				models.add(m);
			}
			return models(models);
		});
		s.account("GetSubjects", c -> {
			JsonArray models = new JsonArray();
			for (JsonObject sub : s.where("subjects", null, null)) {
				JsonObject m = new JsonObject();
				m.addProperty("id", str(sub, "SubjectID"));
				m.addProperty("subjectName", str(sub, "SubjectName"));
				models.add(m);
			}
			return models(models);
		});

		// class members
		s.rest("OpenApiClass", "ClassStudents", c -> {
			c.user();
			JsonArray list = new JsonArray();
			for (JsonObject sc : s.where("studentClasses", "ClassID", p(c, "classcode"))) {
				list.add(member(s.find("users", "PersonalID", str(sc, "PersonalID"))));
			}
			return new Raw(list.toString(), "application/json; charset=utf-8");
		});
		s.rest("OpenApiClass", "ClassTeachers", c -> {
			c.user();
			JsonArray list = new JsonArray();
			JsonObject byId = new JsonObject();
			for (JsonObject tc : s.where("teacherClasses", "ClassID", p(c, "classcode"))) {
				String id = str(tc, "PersonalID");
				if (!byId.has(id)) {
					JsonObject m = member(s.find("users", "PersonalID", id));
					m.add("classTeacherSubjectList", new JsonArray());
					byId.add(id, m);
					list.add(m);
				}
				JsonObject subject = new JsonObject();
				subject.addProperty("subjectname", str(s.find("subjects", "SubjectID", str(tc, "SubjectID")), "SubjectName"));
				byId.getAsJsonObject(id).getAsJsonArray("classTeacherSubjectList").add(subject);
			}
			return new Raw(list.toString(), "application/json; charset=utf-8");
		});

		// a teacher joins and leaves classes: {"resault": 1 done, 99 already in the class, 0 refused}
		s.rest("OpenApiClass", "TeacherJoinClass", c -> {
			JsonObject me = c.user();
			String classId = p(c, "classcode");
			String[] subjects = p(c, "subjects").trim().split("[ ,]+");
			if (!str(me, "PersonalID").equals(p(c, "openid")) || !str(me, "PersonalType").equals("2")
					|| s.find("classes", "ClassID", classId) == null || subjects[0].isEmpty()) {
				return resault(0);
			}
			for (String subject : subjects) {
				if (s.find("subjects", "SubjectID", subject) == null) {
					return resault(0);
				}
			}
			if (LoginApi.teaches(s, p(c, "openid"), classId, 0)) {
				return resault(99);
			}
			for (String subject : subjects) {
				JsonObject row = new JsonObject();
				row.addProperty("PersonalID", p(c, "openid"));
				row.addProperty("ClassID", classId);
				row.addProperty("SubjectID", Integer.parseInt(subject));
				s.table("teacherClasses").add(row);
			}
			return resault(1);
		});
		s.rest("OpenApiClass", "RemoveTeacherFromClass", c -> {
			if (!c.userId().equals(p(c, "topenid"))) {
				return resault(0);
			}
			List<JsonObject> rows = s.where("teacherClasses", "PersonalID", p(c, "topenid"), "ClassID", p(c, "classcode"));
			for (JsonObject row : rows) {
				s.remove("teacherClasses", row);
			}
			return resault(rows.size() > 0 ? 1 : 0);
		});

		// a parent's child joins and leaves classes
		s.rest("OpenApiClass", "StudentJoinClass", c -> {
			String child = p(c, "openid");
			if (LoginApi.bond(s, c.userId(), child) == null || s.find("classes", "ClassID", p(c, "classcode")) == null) {
				return resault(0);
			}
			if (s.find("studentClasses", "PersonalID", child, "ClassID", p(c, "classcode")) != null) {
				return resault(99);
			}
			joinClass(s, child, p(c, "classcode"));
			return resault(1);
		});
		s.rest("OpenApiClass", "RemoveStudentFromClass", c -> {
			JsonObject row = LoginApi.bond(s, c.userId(), p(c, "sopenid")) == null ? null : s.find("studentClasses", "PersonalID", p(c, "sopenid"), "ClassID", p(c, "classcode"));
			if (row != null) {
				s.remove("studentClasses", row);
			}
			return resault(row != null ? 1 : 0);
		});
		s.rest("OpenApiUser", "ParentStudentUnbund", c -> {
			JsonObject row = c.userId().equals(p(c, "popenid")) ? LoginApi.bond(s, p(c, "popenid"), p(c, "sopenid")) : null;
			if (row != null) {
				s.remove("parentChildren", row);
			}
			return resault(row != null ? 1 : 0);
		});

		// a child's name, sex or birthday, by the child's parent
		s.rest("OpenApiUserAccount", "UpdateUserInfoByEopenId", c -> {
			String me = c.userId();
			JsonObject user = s.find("users", "PersonalID", p(c, "EopenId"));
			if (user == null || !me.equals(p(c, "EopenId")) && LoginApi.bond(s, me, p(c, "EopenId")) == null) {
				throw new Fail("无权修改");
			}
			if (c.p("RealName") != null) {
				if (c.p("RealName").trim().isEmpty()) {
					throw new Fail("请填写姓名");
				}
				user.addProperty("PersonalName", c.p("RealName").trim());
			} else if (c.p("Gender") != null) {
				user.addProperty("PersonalSex", sex(c.p("Gender")));
			} else if (c.p("BirthDay") != null) {
				user.addProperty("PersonalBirthday", birthday(c.p("BirthDay")));
			} else {
				throw new Fail("没有要修改的内容");
			}
			return true;
		});

		// a parent adds a child: a new student in the class chosen, bound to the parent
		s.rest("OpenApiUserAccount", "AddTranEixstsParentAndStudentAndClassAndParentStudentAndInvite", c -> {
			JsonObject me = c.user();
			String name = p(c, "StudentRealName").trim();
			JsonObject cls = s.find("classes", "ClassID", p(c, "ClassCode"));
			if (!str(me, "PersonalType").equals("1") || name.isEmpty() || cls == null
					|| !str(cls, "SchoolCode").equals(p(c, "SchoolCode"))) {
				return added(false, "0");
			}
			for (JsonObject bond : s.where("parentChildren", "ParentID", str(me, "PersonalID"))) {
				if (name.equals(str(s.find("users", "PersonalID", str(bond, "ChildID")), "PersonalName"))) {
					return added(false, "1001002023001");
				}
			}
			JsonObject child = new JsonObject();
			try {
				child.addProperty("PersonalSex", sex(p(c, "StudentGender")));
				child.addProperty("PersonalBirthday", birthday(p(c, "StudentBirthDay")));
			} catch (Fail f) {
				return added(false, "0");
			}
			String id = String.valueOf(s.nextId("users", "PersonalID"));
			child.addProperty("PersonalID", id);
			child.addProperty("PersonalName", name);
			child.addProperty("PersonalType", 0);
			child.addProperty("PersonalPic", "");
			s.table("users").add(child);
			JsonObject bond = new JsonObject();
			bond.addProperty("ParentID", str(me, "PersonalID"));
			bond.addProperty("ChildID", id);
			s.table("parentChildren").add(bond);
			joinClass(s, id, str(cls, "ClassID"));
			return added(true, "1");
		});
	}

	private static String p(Call c, String name) {
		String v = c.p(name);
		return v == null ? "" : v;
	}

	private static JsonObject models(JsonArray models) {
		JsonObject r = new JsonObject();
		r.add("Models", models);
		return r;
	}

	private static Raw resault(int code) {
		return new Raw("{\"resault\":" + code + "}", "application/json; charset=utf-8");
	}

	private static Raw added(boolean success, String code) {
		return new Raw("{\"success\":" + success + ",\"code\":\"" + code + "\"}", "application/json; charset=utf-8");
	}

	private static JsonObject member(JsonObject user) {
		JsonObject m = new JsonObject();
		m.addProperty("face", str(user, "PersonalPic"));
		m.addProperty("realname", str(user, "PersonalName"));
		return m;
	}

	private static void joinClass(StubServer s, String student, String classId) {
		JsonObject row = new JsonObject();
		row.addProperty("PersonalID", student);
		row.addProperty("ClassID", classId);
		s.table("studentClasses").add(row);
	}

	private static String sex(String value) {
		if (!"男".equals(value) && !"女".equals(value)) {
			throw new Fail("性别有误");
		}
		return value;
	}

	/** "2015-3-5" as the store keeps it, "2015-03-05 0:00:00"; no date to come. */
	private static String birthday(String value) {
		try {
			LocalDate d = LocalDate.parse(value.trim(), DateTimeFormatter.ofPattern("y-M-d"));
			if (d.isAfter(LocalDate.now())) {
				throw new Fail("生日有误");
			}
			return d + " 0:00:00";
		} catch (java.time.format.DateTimeParseException e) {
			throw new Fail("生日有误");
		}
	}
}
