/*
 * Stand-in (test scope): the login path of the app's servers — the OAuth page, Options,
 * Login.PersonalLogin and CheckVersions, the subjects, the first login's information types and
 * the push device binding. Part of StubServer.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.server.StubServer.Call;
import stubs.server.StubServer.Fail;
import stubs.server.StubServer.Raw;

public class LoginApi {

	/** The page LoginActivity waits for after a refused login. */
	public static final String LOGIN_FAILED_URL = "http://login.app.example/AccountG/Login";

	public static void register(final StubServer s) {
		s.page("/OAuth/Authorize", c -> {
			if (c.p("username") == null) {
				return loginPage("");
			}
			String token = s.login(c.p("username"), c.p("password"));
			return new Raw(token == null ? LOGIN_FAILED_URL
					: "data://result.html#token_type=bearer&access_token=" + token + "&expires_in=86400", "redirect");
		});
		s.page("/Photos/100/default-g.jpg", c -> new Raw(s.seedFile("default-g.png"), "image/png"));
		s.page("/AccountG/Login", c -> loginPage("<p>用户名或者密码错误</p>"));
		for (String name : new String[] { "ClassManage", "ChildManage", "Guide", "Password", "AboutUS", "ContactUS", "Leaflets", "Download" }) {
			final String title = name;
			s.page("/pages/" + name, c -> "<html><body><h1>" + title + "</h1></body></html>");
		}

		s.soap("Options", "GetOptionsURL", c -> {
			c.user();
			Map<String, String> urls = new LinkedHashMap<String, String>();
			for (String name : new String[] { "ClassManage", "ChildManage", "Guide", "Password", "AboutUS", "ContactUS", "Leaflets" }) {
				urls.put(name, StubServer.LOGIN + "pages/" + name);
			}
			urls.put("Integral", StubServer.API + "pages/Mall");
			urls.put("Push", StubServer.DATA + "PushWebService/");
			return urls;
		});
		s.soap("Login", "PersonalLogin", c -> loginModel(s, c.user()));
		s.soap("Login", "CheckVersions", c -> {
			JsonObject latest = null;
			for (JsonObject v : s.where("versions", "AppID", c.p("appid"))) {
				if (latest == null || v.get("VersionCode").getAsInt() > latest.get("VersionCode").getAsInt()) {
					latest = v;
				}
			}
			JsonObject info = new JsonObject();
			boolean newer = latest != null && latest.get("VersionCode").getAsInt() > c.i("versions");
			info.addProperty("UpdateState", !newer ? 0 : latest.get("Forced").getAsBoolean() ? 1 : 2);
			if (newer) {
				info.addProperty("Url", StubServer.str(latest, "Url"));
				info.add("Intro", latest.get("Intro"));
				info.addProperty("AppKey", "Android");
			}
			return info;
		});
		s.soap("BaseData", "GetAllSubject", c -> {
			c.user();
			return s.table("subjects");
		});
		s.soap("RSSInfo", "GetRSSType", c -> {
			String me = c.userId();
			JsonArray types = new JsonArray();
			for (JsonObject t : s.where("rssTypes", null, null)) {
				JsonObject o = t.deepCopy();
				o.addProperty("IsSelect", subscribed(s, me, StubServer.str(t, "RSSTypeID")) != null);
				types.add(o);
			}
			return types;
		});
		s.soap("RSSInfo", "AddPersonalRSSType", c -> {
			String me = c.userId();
			if (subscribed(s, me, c.p("RSSTypeID")) != null) {
				throw new Fail("已经订阅");
			}
			JsonObject row = new JsonObject();
			row.addProperty("PersonalID", me);
			row.addProperty("RSSTypeID", c.p("RSSTypeID"));
			s.table("personalRss").add(row);
			return true;
		});
		s.soap("Push", "bindDevice", c -> {
			if (s.userByToken(c.p("token")) == null) {
				throw new Fail("token");
			}
			JsonObject row = new JsonObject();
			row.addProperty("token", c.p("token"));
			row.addProperty("device", c.p("device"));
			s.table("devices").add(row);
			return true;
		});
		s.soap("Push", "unbindDevice", c -> {
			for (JsonObject d : s.where("devices", "device", c.p("device"))) {
				s.remove("devices", d);
			}
			return true;
		});
	}

	/** The OAuth login page: the message, then the form that posts the user name and password. */
	static Raw loginPage(String message) {
		return new Raw("<html><body>" + message + "<form method=\"post\" action=\"/OAuth/Authorize\">"
				+ "<input type=\"text\" id=\"username\" name=\"username\"/>"
				+ "<input type=\"password\" id=\"password\" name=\"password\"/>"
				+ "<input type=\"submit\" value=\"登录\"/></form></body></html>", "text/html; charset=utf-8");
	}

	static JsonObject subscribed(StubServer s, String personalId, String typeId) {
		return s.find("personalRss", "PersonalID", personalId, "RSSTypeID", typeId);
	}

	/** The row that binds the child to the parent, or null. */
	static JsonObject bond(StubServer s, String parent, String child) {
		return s.find("parentChildren", "ParentID", parent, "ChildID", child);
	}

	static boolean inClass(StubServer s, String student, String classId) {
		return s.find("studentClasses", "PersonalID", student, "ClassID", classId) != null;
	}

	/** Whether the user teaches the class (and the subject, unless 0). */
	static boolean teaches(StubServer s, String teacher, String classId, int subjectId) {
		return s.where("teacherClasses", "PersonalID", teacher, "ClassID", classId).stream()
				.anyMatch(tc -> subjectId == 0 || tc.get("SubjectID").getAsInt() == subjectId);
	}

	/** The classes a user teaches, studies in, or has a child in. */
	static List<String> classesOf(StubServer s, String id) {
		Set<String> classes = new LinkedHashSet<String>();
		for (JsonObject tc : s.where("teacherClasses", "PersonalID", id)) {
			classes.add(StubServer.str(tc, "ClassID"));
		}
		Set<String> students = new LinkedHashSet<String>();
		students.add(id);
		for (JsonObject pc : s.where("parentChildren", "ParentID", id)) {
			students.add(StubServer.str(pc, "ChildID"));
		}
		for (String student : students) {
			for (JsonObject sc : s.where("studentClasses", "PersonalID", student)) {
				classes.add(StubServer.str(sc, "ClassID"));
			}
		}
		return new ArrayList<String>(classes);
	}

	/** A teacher by name; a parent as the parent of their child in the class (of the first child when classId is null). */
	static String showName(StubServer s, JsonObject user, String classId) {
		if (user.get("PersonalType").getAsInt() != 2) {
			for (JsonObject pc : s.where("parentChildren", "ParentID", StubServer.str(user, "PersonalID"))) {
				String child = StubServer.str(pc, "ChildID");
				if (classId == null || inClass(s, child, classId)) {
					return StubServer.str(s.find("users", "PersonalID", child), "PersonalName") + "的家长";
				}
			}
		}
		return StubServer.str(user, "PersonalName");
	}

	/** A user's public fields, as PersonalModel reads them. */
	public static JsonObject personal(JsonObject user) {
		JsonObject p = new JsonObject();
		for (String key : new String[] { "PersonalID", "PersonalName", "PersonalType", "PersonalSex", "PersonalBirthday", "PersonalPic" }) {
			if (user.has(key)) {
				p.add(key, user.get(key));
			}
		}
		String birthday = StubServer.str(user, "PersonalBirthday");
		if (birthday.length() >= 4) {
			p.addProperty("Age", String.valueOf(java.time.Year.now().getValue() - Integer.parseInt(birthday.substring(0, 4))));
		}
		return p;
	}

	/** A class with its school's name, as PersonalClass reads it. */
	public static JsonObject personalClass(StubServer s, String classId) {
		JsonObject cls = s.find("classes", "ClassID", classId).deepCopy();
		JsonObject school = s.find("schools", "SchoolCode", StubServer.str(cls, "SchoolCode"));
		cls.addProperty("SchoolName", school == null ? "" : StubServer.str(school, "SchoolName"));
		return cls;
	}

	public static JsonObject loginModel(StubServer s, JsonObject user) {
		String id = StubServer.str(user, "PersonalID");
		JsonObject m = new JsonObject();
		m.add("PersonalModel", personal(user));
		Map<String, JsonObject> teacherClasses = new LinkedHashMap<String, JsonObject>();
		for (JsonObject tc : s.where("teacherClasses", "PersonalID", id)) {
			String classId = StubServer.str(tc, "ClassID");
			JsonObject entry = teacherClasses.get(classId);
			if (entry == null) {
				entry = new JsonObject();
				entry.add("PersonalClass", personalClass(s, classId));
				entry.add("Subject", new JsonArray());
				teacherClasses.put(classId, entry);
			}
			entry.getAsJsonArray("Subject").add(s.find("subjects", "SubjectID", StubServer.str(tc, "SubjectID")));
		}
		JsonArray tc = new JsonArray();
		for (JsonObject e : teacherClasses.values()) {
			tc.add(e);
		}
		m.add("TeacherClass", tc);
		JsonArray children = new JsonArray();
		for (JsonObject pc : s.where("parentChildren", "ParentID", id)) {
			JsonObject child = s.find("users", "PersonalID", StubServer.str(pc, "ChildID"));
			JsonObject entry = new JsonObject();
			entry.add("PersonalModel", personal(child));
			JsonArray classes = new JsonArray();
			for (JsonObject sc : s.where("studentClasses", "PersonalID", StubServer.str(child, "PersonalID"))) {
				classes.add(personalClass(s, StubServer.str(sc, "ClassID")));
			}
			entry.add("ClassList", classes);
			children.add(entry);
		}
		m.add("ChildList", children);
		m.addProperty("UploadingURL", StubServer.DATA + "GGSFilesUpload/");
		JsonObject settings = s.table("settings").get(0).getAsJsonObject();
		for (Map.Entry<String, JsonElement> e : settings.entrySet()) {
			m.add(e.getKey(), e.getValue());
		}
		return m;
	}
}
