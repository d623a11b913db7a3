/*
 * Stand-in (test scope): the account centre's registration and password calls — whether an
 * account exists, the verification codes sent to a phone or an email (kept in the store as the
 * message the user receives), their check, a new teacher or parent with a child, a new password —
 * and the user agreement page. Part of StubServer.
 */
package stubs.server;

import com.google.gson.JsonObject;

import java.util.Random;

import stubs.server.StubServer.Call;
import stubs.server.StubServer.Fail;
import stubs.server.StubServer.Raw;

public class RegisterApi {

	static final String MOBILE = "^1\\d{10}$";
	static final String EMAIL = "^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$";
	private static final Random RANDOM = new Random();

	public static void register(final StubServer s) {
		s.account("GetSelectUserCode", c -> {
			boolean taken = byName(s, c.p("UserName") != null ? c.p("UserName") : c.p("userName")) != null;
			JsonObject r = state(taken ? 1 : 0, taken ? "账号已存在" : "账号可以注册");
			r.addProperty("MessageCode", taken ? 20 : 0);
			return r;
		});
		s.account("GetValidateCodeByPhoneCreate", c -> send(s, check(c.p("Phone"), MOBILE, "手机号码格式有误"), c.p("Phone")));
		s.account("GetValidateCodeByEmailCreate", c -> send(s, check(c.p("Email"), EMAIL, "邮箱格式有误"), null));
		s.account("GetValidateCodeByEmailToPhoneCreate", c -> {
			check(c.p("Email"), EMAIL, "邮箱格式有误");
			return send(s, c.p("Email"), check(c.p("Phone"), MOBILE, "手机号码格式有误"));
		});
		s.account("GetValidateCodeByCreated", c -> {
			code(s, c.p("UserName"), c.p("ValidateCode"));
			return state(1, "验证成功");
		});
		s.account("UpdateTranPassWord", c -> {
			JsonObject user = byName(s, c.p("UserName"));
			if (user == null) {
				throw new Fail("该账号不存在");
			}
			JsonObject code = code(s, c.p("UserName"), c.p("ValidateCode"));
			user.addProperty("PassWord", password(c.p("PassWord")));
			s.remove("validateCodes", code);
			return state(1, "密码修改成功");
		});
		s.account("AddTranTeacherAndInfoAndClassAndSubjects", c -> {
			JsonObject code = newAccount(s, c, "Teacher");
			JsonObject cls = schoolClass(s, c);
			String[] subjects = c.p("SubjectsIds") == null ? new String[0] : c.p("SubjectsIds").split("\\|");
			for (String id : subjects) {
				if (s.find("subjects", "SubjectID", id) == null) {
					throw new Fail("请选择任教科目");
				}
			}
			JsonObject teacher = addUser(s, c.p("TeacherRealName"), 2, c.p("TeacherGender"), "");
			account(teacher, c.p("TeacherUserName"), c.p("TeacherPassWord"), code);
			for (String id : subjects) {
				JsonObject tc = new JsonObject();
				tc.addProperty("PersonalID", StubServer.str(teacher, "PersonalID"));
				tc.addProperty("ClassID", StubServer.str(cls, "ClassID"));
				tc.addProperty("SubjectID", Integer.parseInt(id));
				s.table("teacherClasses").add(tc);
			}
			return registered(s, code, c, "Teacher");
		});
		s.account("AddTranParentAndStudentAndClassAndParentStudent", c -> {
			JsonObject code = newAccount(s, c, "Parent");
			JsonObject cls = schoolClass(s, c);
			if (empty(c.p("StudentRealName"))) {
				throw new Fail("请填写学生姓名");
			}
			JsonObject parent = addUser(s, c.p("ParentRealName"), 1, c.p("ParentGender"), "");
			account(parent, c.p("ParentUserName"), c.p("ParentPassWord"), code);
			JsonObject child = addUser(s, c.p("StudentRealName"), 0, c.p("StudentGender"), c.p("StudentBirthDay"));
			JsonObject pc = new JsonObject();
			pc.addProperty("ParentID", StubServer.str(parent, "PersonalID"));
			pc.addProperty("ChildID", StubServer.str(child, "PersonalID"));
			s.table("parentChildren").add(pc);
			JsonObject sc = new JsonObject();
			sc.addProperty("PersonalID", StubServer.str(child, "PersonalID"));
			sc.addProperty("ClassID", StubServer.str(cls, "ClassID"));
			s.table("studentClasses").add(sc);
			return registered(s, code, c, "Parent");
		});
		s.page("/mobileWeb/yonghuxieyi.html", c -> new Raw("<html><head><meta charset=\"utf-8\"/><title>果果树用户协议</title></head><body>"
				+ "<h1>果果树用户协议</h1><p>一、注册用户须提供真实的姓名、学校和班级信息，并妥善保管账号和密码。</p>"
				+ "<p>二、用户在果果树发布的动态、作业和成绩仅在所属班级内可见，不得发布违法或侵权内容。</p>"
				+ "<p>三、果果树保护用户的个人信息，未经用户同意不向第三方提供。</p></body></html>", "text/html; charset=utf-8"));
	}

	/** The user whose user name, phone or email this is. */
	static JsonObject byName(StubServer s, String name) {
		if (empty(name)) {
			return null;
		}
		for (String key : new String[] { "UserName", "Phone", "Email" }) {
			JsonObject u = s.find("users", key, name);
			if (u != null) {
				return u;
			}
		}
		return null;
	}

	private static boolean empty(String v) {
		return v == null || v.trim().isEmpty();
	}

	static String check(String value, String pattern, String message) {
		if (value == null || !value.matches(pattern)) {
			throw new Fail(message);
		}
		return value;
	}

	private static String password(String pw) {
		if (pw == null || pw.length() < 6) {
			throw new Fail("密码不能少于6位");
		}
		return pw;
	}

	private static JsonObject state(int state, String message) {
		JsonObject r = new JsonObject();
		r.addProperty("IsMssage", true);
		r.addProperty("State", state);
		r.addProperty("Message", message);
		r.addProperty("CustomMessage", message);
		return r;
	}

	private static JsonObject send(StubServer s, String target, String phone) {
		JsonObject r = state(1, "验证码已发送");
		r.addProperty("Models", newCode(s, target, phone));
		return r;
	}

	/** Sends a new code to the phone or email (the target), replacing the one sent before; gives the code. */
	static String newCode(StubServer s, String target, String phone) {
		for (JsonObject old : s.where("validateCodes", "Target", target)) {
			s.remove("validateCodes", old);
		}
		JsonObject row = new JsonObject();
		row.addProperty("Target", target);
		row.addProperty("Phone", phone == null ? "" : phone);
		row.addProperty("Code", String.format("%06d", RANDOM.nextInt(1000000)));
		row.addProperty("CreateTime", System.currentTimeMillis());
		s.table("validateCodes").add(row);
		return StubServer.str(row, "Code");
	}

	/** The code sent to the target, refused when it is another. */
	static JsonObject code(StubServer s, String target, String code) {
		for (JsonObject row : s.where("validateCodes", "Target", target)) {
			if (StubServer.str(row, "Code").equals(code)) {
				return row;
			}
		}
		throw new Fail("验证码错误");
	}

	/** Checks the code, the user name and the password of a new account. */
	private static JsonObject newAccount(StubServer s, Call c, String role) {
		String name = c.p(role + "UserName");
		JsonObject code = code(s, name, c.p("ValidateCode"));
		if (byName(s, name) != null) {
			throw new Fail("账号已存在");
		}
		password(c.p(role + "PassWord"));
		if (empty(c.p(role + "RealName"))) {
			throw new Fail("请填写姓名");
		}
		return code;
	}

	private static JsonObject schoolClass(StubServer s, Call c) {
		for (JsonObject cls : s.where("classes", "ClassID", c.p("ClassCode"))) {
			if (StubServer.str(cls, "SchoolCode").equals(c.p("SchoolCode"))) {
				return cls;
			}
		}
		throw new Fail("请选择学校和班级");
	}

	private static JsonObject addUser(StubServer s, String name, int type, String gender, String birthday) {
		JsonObject u = new JsonObject();
		u.addProperty("PersonalID", String.valueOf(s.nextId("users", "PersonalID")));
		u.addProperty("PersonalName", name);
		u.addProperty("PersonalType", type);
		u.addProperty("PersonalSex", "1".equals(gender) ? "男" : "2".equals(gender) ? "女" : "");
		u.addProperty("PersonalBirthday", birthday == null ? "" : birthday);
		u.addProperty("PersonalPic", "");
		s.table("users").add(u);
		return u;
	}

	private static void account(JsonObject user, String name, String password, JsonObject code) {
		user.addProperty("UserName", name);
		user.addProperty("PassWord", password);
		user.addProperty("Phone", name.matches(MOBILE) ? name : StubServer.str(code, "Phone"));
		user.addProperty("Email", name.matches(EMAIL) ? name : "");
	}

	private static JsonObject registered(StubServer s, JsonObject code, Call c, String role) {
		s.remove("validateCodes", code);
		JsonObject input = new JsonObject();
		input.addProperty(role + "UserName", c.p(role + "UserName"));
		input.addProperty(role + "PassWord", c.p(role + "PassWord"));
		JsonObject r = state(1, "注册成功");
		r.add("InPutData", input);
		return r;
	}
}
