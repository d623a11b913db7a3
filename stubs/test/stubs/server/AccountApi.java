/*
 * Stand-in (test scope): the user centre's calls — the account (GetUserCodeFullInfo), the real
 * name, sex and password, the codes sent to a new phone or email (kept in the store as the message
 * the user receives) and their binding, the avatar upload, the collections (PersonalCollect), the
 * messages about a user (PersonalAboat) and the child attendance page. Part of StubServer.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import stubs.server.StubServer.Call;
import stubs.server.StubServer.Fail;
import stubs.server.StubServer.Raw;

public class AccountApi {

	private static final int ATTENDANCE_PAGE = 10;

	public static void register(final StubServer s) {
		s.rest("OpenApiUserAccount", "GetUserCodeFullInfo", c -> {
			JsonObject u = c.user();
			String face = StubServer.str(u, "PersonalPic");
			JsonObject m = new JsonObject();
			m.addProperty("eopenId", StubServer.str(u, "PersonalID"));
			m.addProperty("userOpenId", StubServer.str(u, "UserName"));
			m.addProperty("realName", StubServer.str(u, "PersonalName"));
			m.addProperty("face", face.isEmpty() ? StubServer.API + "Photos/100/default-g.jpg" : face);
			m.addProperty("genderCustomName", StubServer.str(u, "PersonalSex"));
			m.addProperty("phoneNumber", StubServer.str(u, "Phone"));
			m.addProperty("phoneStatusCustomName", bound(s, u, "Phone") ? "已验证" : "未验证");
			m.addProperty("email", StubServer.str(u, "Email"));
			m.addProperty("emailStatusCustomName", bound(s, u, "Email") ? "已验证" : "未验证");
			JsonObject r = new JsonObject();
			r.addProperty("success", true);
			r.add("Models", m);
			return raw(r);
		});
		s.rest("OpenApiUser", "UpdateUserInfo", c -> {
			JsonObject u = c.user();
			String value = c.p("value") == null ? "" : c.p("value").trim();
			boolean done = true;
			if ("realname".equals(c.p("key")) && !value.isEmpty() && value.length() <= 10) {
				u.addProperty("PersonalName", value);
			} else if ("gender".equals(c.p("key")) && (value.equals("1") || value.equals("2"))) {
				u.addProperty("PersonalSex", value.equals("1") ? "男" : "女");
			} else {
				done = false;
			}
			JsonObject r = new JsonObject();
			r.addProperty("resault", done ? "1" : "0");
			return raw(r);
		});
		s.rest("OpenApiUser", "UpdatePassword", c -> {
			JsonObject u = c.user();
			if (!StubServer.str(u, "PassWord").equals(c.p("oraginpassword"))) {
				throw new Fail("原密码错误！");
			}
			if (c.p("newpassword") == null || c.p("newpassword").length() < 6) {
				throw new Fail("密码的长度不能小于6位");
			}
			u.addProperty("PassWord", c.p("newpassword"));
			return message("密码修改成功！");
		});
		s.rest("OpenApiUserAccount", "GetValidateCodeByPhoneCreate", c -> send(s, c, "Phone", RegisterApi.MOBILE));
		s.rest("OpenApiUserAccount", "GetValidateCodeByEmailCreate", c -> send(s, c, "Email", RegisterApi.EMAIL));
		s.rest("OpenApiUserAccount", "UpdateUserInfoPhoneNumberAndBinding", c -> bind(s, c, "Phone"));
		s.rest("OpenApiUserAccount", "UpdateUserInfoEmailAndBinding", c -> bind(s, c, "Email"));
		s.rest("OpenApiPic", "UpdateFacePic", c -> {
			String me = c.userId();
			String id = c.p("openid");
			JsonObject target = s.find("users", "PersonalID", id);
			if (target == null || !(id.equals(me) || LoginApi.bond(s, me, id) != null)) {
				throw new Fail("无权修改该头像");
			}
			byte[] jpeg = StubServer.multipartFile(c);
			if (jpeg.length == 0) {
				throw new Fail("请选择图片");
			}
			target.addProperty("PersonalPic", s.saveFile("face-" + id + ".jpg", jpeg));
			return true;
		});

		s.soap("PersonalCollect", "GetPersonalCollect", c -> page(s, "collects", c.userId(), c.i("collectID"), c.i("topCount")));
		s.soap("PersonalCollect", "DeleteCollect", c -> {
			s.remove("collects", mine(s, "collects", c.userId(), c.i("collectID"), "该收藏不存在"));
			return true;
		});
		s.soap("PersonalAboat", "GetPersonalAboat", c -> {
			JsonArray rows = page(s, "aboats", c.userId(), c.i("aboatID"), c.i("topCount"));
			for (int i = 0; i < rows.size(); i++) {
				JsonObject row = rows.get(i).getAsJsonObject();
				JsonObject sender = s.find("users", "PersonalID", StubServer.str(row, "SendPersonalID"));
				if (!row.has("SendPersonal") && sender != null) {
					row = row.deepCopy();
					JsonObject show = new JsonObject();
					show.add("Personal", LoginApi.personal(sender));
					show.addProperty("ShowName", StubServer.str(sender, "PersonalName"));
					show.addProperty("Signature", "");
					row.add("SendPersonal", show);
					rows.set(i, row);
				}
			}
			return rows;
		});
		s.soap("PersonalAboat", "ClearAboat", c -> {
			s.remove("aboats", mine(s, "aboats", c.userId(), c.i("aboatID"), "该消息不存在"));
			return true;
		});
		s.soap("PersonalAboat", "ClearAllAboat", c -> {
			for (JsonObject row : s.where("aboats", "PersonalID", c.userId())) {
				s.remove("aboats", row);
			}
			return true;
		});

		// The parent's page of the children's attendance, newest first, ten days a page.
		s.page("/RegistAsk/ChildAttendance", c -> {
			JsonObject u = s.userByToken(c.p("accesstoken"));
			if (u == null) {
				return "<html><body>登录已失效，请重新登录</body></html>";
			}
			int from = (Math.max(c.i("pageCurrent"), 1) - 1) * ATTENDANCE_PAGE;
			StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"/><title>孩子考勤</title></head><body>");
			for (JsonObject pc : s.where("parentChildren", "ParentID", StubServer.str(u, "PersonalID"))) {
				JsonObject child = s.find("users", "PersonalID", StubServer.str(pc, "ChildID"));
				List<JsonObject> days = s.where("attendance", "PersonalID", StubServer.str(child, "PersonalID"));
				days.sort((a, b) -> StubServer.str(b, "Date").compareTo(StubServer.str(a, "Date")));
				html.append("<h2>").append(StubServer.str(child, "PersonalName")).append("</h2><table>");
				for (JsonObject day : days.subList(Math.min(from, days.size()), Math.min(from + ATTENDANCE_PAGE, days.size()))) {
					html.append("<tr><td>").append(StubServer.str(day, "Date")).append("</td><td>")
							.append(StubServer.str(day, "State")).append("</td></tr>");
				}
				html.append("</table>");
			}
			return html.append("</body></html>").toString();
		});
	}

	/** Whether the user's phone or email (kind) is the one bound to the account. */
	private static boolean bound(StubServer s, JsonObject u, String kind) {
		String value = StubServer.str(u, kind);
		for (JsonObject b : s.where("accountBindings", "PersonalID", StubServer.str(u, "PersonalID"))) {
			if (kind.equals(StubServer.str(b, "Kind")) && !value.isEmpty() && value.equals(StubServer.str(b, "Value"))) {
				return true;
			}
		}
		return false;
	}

	/** Sends a new code to the phone or email (these calls name the token Accesstoken). */
	private static Raw send(StubServer s, Call c, String kind, String pattern) {
		c.user("Accesstoken");
		boolean phone = "Phone".equals(kind);
		String target = RegisterApi.check(c.p(kind), pattern, phone ? "手机号码格式有误" : "邮箱格式有误");
		String code = RegisterApi.newCode(s, target, phone ? target : null);
		JsonObject r = new JsonObject();
		r.addProperty("success", true);
		// the client checks a phone's code itself, so the phone's is given back
		r.addProperty("Models", phone ? code : "验证码已发送");
		return raw(r);
	}

	/** Binds the phone or email whose code this is to the account. */
	private static Raw bind(StubServer s, Call c, String kind) {
		JsonObject u = c.user("Accesstoken");
		String target = c.p(kind);
		if (target == null) {
			throw new Fail("验证码错误");
		}
		JsonObject code = RegisterApi.code(s, target, c.p("ValidateCode"));
		JsonObject other = s.find("users", kind, target);
		if (other != null && other != u) {
			throw new Fail("Phone".equals(kind) ? "该手机号码已被其他账号绑定" : "该邮箱已被其他账号绑定");
		}
		s.remove("validateCodes", code);
		for (JsonObject b : s.where("accountBindings", "PersonalID", StubServer.str(u, "PersonalID"))) {
			if (kind.equals(StubServer.str(b, "Kind"))) {
				s.remove("accountBindings", b);
			}
		}
		JsonObject b = new JsonObject();
		b.addProperty("PersonalID", StubServer.str(u, "PersonalID"));
		b.addProperty("Kind", kind);
		b.addProperty("Value", target);
		s.table("accountBindings").add(b);
		u.addProperty(kind, target);
		return message("绑定成功");
	}

	/** The user's rows, newest (highest ID) first, those before the cursor when there is one. */
	private static JsonArray page(StubServer s, String table, String me, int before, int count) {
		JsonArray page = new JsonArray();
		StubServer.newest(s.where(table, "PersonalID", me), "ID", before, count).forEach(page::add);
		return page;
	}

	private static JsonObject mine(StubServer s, String table, String me, int id, String missing) {
		for (JsonObject row : s.where(table, "PersonalID", me)) {
			if (row.get("ID").getAsInt() == id) {
				return row;
			}
		}
		throw new Fail(missing);
	}

	private static Raw message(String msg) {
		JsonObject r = new JsonObject();
		r.addProperty("success", true);
		r.addProperty("msg", msg);
		return raw(r);
	}

	private static Raw raw(JsonObject r) {
		return new Raw(r.toString(), "application/json; charset=utf-8");
	}
}
