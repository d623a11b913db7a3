/*
 * Stand-in (test scope): the news calls of the app's servers — the class feed and personal
 * homepages (DynamicPersonal), posting with picture upload (GGSFilesUpload.GetFile), praise,
 * comments, forwards, collects, deletion, class notices (ClassNotice), the bulletins
 * (Notice.GetNewNotice and their pages) and the share reward (OpenApiIntegral AddIntegralInCome).
 * Part of StubServer. Tables: dynamics, dynamicComments, dynamicPraises, notices; it writes rows
 * into collects, aboats and integralIncome.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import stubs.server.StubServer.Call;
import stubs.server.StubServer.Fail;

public class NewsApi {

	private static final long DAY = 24L * 3600 * 1000;

	public static void register(final StubServer s) {
		s.soap("DynamicPersonal", "GetDynamicPersonalListAllByClass", c -> list(s, c, feed(s, c, false)));
		s.soap("DynamicPersonal", "GetDynamicPersonalListByTeacherByClass", c -> list(s, c, feed(s, c, true)));
		s.soap("DynamicPersonal", "GetDynamicPersonalListByPersona", c -> {
			String me = c.userId();
			return list(s, c, d -> str(d, "PersonalID").equals(me));
		});
		s.soap("DynamicPersonal", "GetDynamicPersonalListByOther", c -> {
			c.user();
			String other = c.p("personalID");
			if (other == null || s.find("users", "PersonalID", other) == null) {
				throw new Fail("用户不存在");
			}
			return list(s, c, d -> str(d, "PersonalID").equals(other));
		});
		s.soap("DynamicPersonal", "GetDynamicPersonalByDynamicID", c -> {
			c.user();
			JsonArray one = new JsonArray();
			one.add(show(s, dynamic(s, c.i("dynamicID"), null), c.i("replyCount")));
			return one;
		});

		s.soap("GGSFilesUpload", "GetFile", c -> {
			c.user();
			byte[] data = Base64.getMimeDecoder().decode(c.p("bytes") == null ? "" : c.p("bytes"));
			if (data.length == 0) {
				throw new Fail("文件为空");
			}
			return s.saveFile(c.p("fileName"), data);
		});
		s.soap("DynamicPersonal", "AddDynamicPersonalByParent", c -> {
			JsonObject me = c.user();
			return post(s, me, c.p("dynamicText"), c.p("dynamicPic"), LoginApi.classesOf(s, str(me, "PersonalID")), false, 0, 0);
		});
		s.soap("DynamicPersonal", "AddDynamicPersonalByTeacher", c -> {
			JsonObject me = c.user();
			if (me.get("PersonalType").getAsInt() != 2) {
				throw new Fail("只有老师可以发布班级通知");
			}
			List<String> classes = LoginApi.classesOf(s, str(me, "PersonalID"));
			boolean notice = "true".equals(c.p("isClassNotice"));
			if (notice) {
				String ids = c.p("classID") == null ? "" : c.p("classID");
				List<String> chosen = Arrays.asList(ids.split(","));
				if (ids.isEmpty() || !classes.containsAll(chosen)) {
					throw new Fail("请选择您任教的班级");
				}
				classes = chosen;
			}
			return post(s, me, c.p("dynamicText"), c.p("dynamicPic"), classes, notice, c.i("topdays"), 0);
		});
		s.soap("DynamicPersonal", "DynamicPersonalForward", c -> {
			JsonObject me = c.user();
			dynamic(s, c.i("forwardID"), null);
			String text = c.p("dynamicText") == null ? "" : c.p("dynamicText");
			return post(s, me, text, "", LoginApi.classesOf(s, str(me, "PersonalID")), false, 0, c.i("forwardID"));
		});

		s.soap("DynamicPersonal", "DynamicPersonalGooD", c -> {
			JsonObject me = c.user();
			JsonObject d = dynamic(s, c.i("dynamicID"), null);
			for (JsonObject p : s.where("dynamicPraises", "DynamicID", str(d, "DynamicID"))) {
				if (str(p, "PersonalID").equals(str(me, "PersonalID"))) {
					throw new Fail("您已经赞过了");
				}
			}
			JsonObject p = new JsonObject();
			p.add("DynamicID", d.get("DynamicID"));
			p.addProperty("PersonalID", str(me, "PersonalID"));
			p.addProperty("CreateTime", System.currentTimeMillis());
			s.table("dynamicPraises").add(p);
			aboat(s, d, me, 1, "赞了你的动态");
			return true;
		});
		s.soap("DynamicPersonal", "AddDynamicPersonalReply", c -> comment(s, c, dynamic(s, c.i("dynamicID"), false)));
		s.soap("ClassNotice", "AddClassNoticeReply", c -> comment(s, c, dynamic(s, c.i("noticeID"), true)));
		s.soap("DynamicPersonal", "DynamicPersonalCollect", c -> {
			JsonObject me = c.user();
			JsonObject d = dynamic(s, c.i("dynamicID"), null);
			for (JsonObject row : s.where("collects", "PersonalID", str(me, "PersonalID"))) {
				if ("news".equals(str(row, "ModuleID")) && str(row, "ModuleIndexID").equals(str(d, "DynamicID"))) {
					throw new Fail("您已经收藏过了");
				}
			}
			JsonObject author = s.find("users", "PersonalID", str(d, "PersonalID"));
			JsonObject row = new JsonObject();
			row.addProperty("ID", s.nextId("collects", "ID"));
			row.addProperty("PersonalID", str(me, "PersonalID"));
			row.addProperty("CollectPic", str(d, "DynamicPic"));
			row.addProperty("ShowPic", str(author, "PersonalPic"));
			row.addProperty("ShowName", LoginApi.showName(s, author, null));
			row.addProperty("CreateTime", StubServer.date(System.currentTimeMillis()));
			row.addProperty("CollectText", str(d, "DynamicText"));
			row.addProperty("CollectUrl", "");
			row.addProperty("ModuleID", "news");
			row.add("ModuleIndexID", d.get("DynamicID"));
			s.table("collects").add(row);
			return row.get("ID");
		});

		s.soap("DynamicPersonal", "DeleteDynamicPersonal", c -> delete(s, own(s, c, dynamic(s, c.i("dynamicID"), false))));
		s.soap("ClassNotice", "DeleteClassNotice", c -> delete(s, own(s, c, dynamic(s, c.i("noticeID"), true))));
		s.soap("ClassNotice", "CancelNotice", c -> {
			JsonObject n = own(s, c, dynamic(s, c.i("noticeID"), true));
			n.addProperty("TopUntil", System.currentTimeMillis());
			return true;
		});

		s.soap("Notice", "GetNewNotice", c -> {
			List<String> classes = LoginApi.classesOf(s, c.userId());
			long now = System.currentTimeMillis();
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject n : s.where("notices", null, null)) {
				if (classes.contains(str(n, "ClassID")) && n.get("Expire").getAsLong() > now) {
					rows.add(n);
				}
			}
			rows.sort(Comparator.comparingLong((JsonObject n) -> n.get("CreateTime").getAsLong()).reversed());
			JsonArray out = new JsonArray();
			for (JsonObject n : rows) {
				JsonObject o = n.deepCopy();
				o.addProperty("CreateTime", StubServer.date(n.get("CreateTime").getAsLong()));
				o.addProperty("Expire", StubServer.date(n.get("Expire").getAsLong()));
				o.addProperty("NoticeURL", StubServer.DATA + "Notice/Show?id=" + str(n, "NoticeID"));
				out.add(o);
			}
			return out;
		});
		s.page("/Notice/Show", c -> {
			JsonObject n = s.find("notices", "NoticeID", c.p("id"));
			return n == null ? "<html><body>公告不存在</body></html>"
					: "<html><body><h1>" + str(n, "NoticeTitle") + "</h1><p>" + str(n, "NoticeText") + "</p><p>"
							+ str(n, "PersonalName") + "</p></body></html>";
		});

		s.rest("GgsInfomation/OpenApiIntegral", "AddIntegralInCome", c -> {
			String me = c.userId();
			JsonObject rule = s.find("integralRules", "ruleId", c.p("ruleId"));
			if (rule == null) {
				throw new Fail("没有这条积分规则");
			}
			JsonObject row = IntegralApi.income(s, me, rule);
			if (row == null) {
				throw new Fail("该任务已完成");
			}
			return row;
		});
	}

	private static String str(JsonObject o, String key) {
		return StubServer.str(o, key);
	}

	/** A post by id; notice null takes either kind, else the kind must match. */
	private static JsonObject dynamic(StubServer s, int id, Boolean notice) {
		JsonObject d = s.find("dynamics", "DynamicID", String.valueOf(id));
		if (d == null || (notice != null && notice != d.get("IsClassNotice").getAsBoolean())) {
			throw new Fail("该动态已不存在");
		}
		return d;
	}

	private static JsonObject own(StubServer s, Call c, JsonObject d) {
		if (!str(d, "PersonalID").equals(c.userId())) {
			throw new Fail("这不是您发布的动态");
		}
		return d;
	}

	/** The posts of the classes asked for (all the user's when classcode is empty). */
	private static Predicate<JsonObject> feed(StubServer s, Call c, boolean teachersOnly) {
		JsonObject me = c.user();
		String code = c.p("classcode");
		List<String> classes = code == null || code.isEmpty() ? LoginApi.classesOf(s, str(me, "PersonalID")) : Arrays.asList(code);
		return d -> {
			boolean inClass = false;
			for (JsonElement id : d.getAsJsonArray("ClassIDs")) {
				inClass |= classes.contains(id.getAsString());
			}
			return inClass && (!teachersOnly
					|| s.find("users", "PersonalID", str(d, "PersonalID")).get("PersonalType").getAsInt() == 2);
		};
	}

	/**
	 * Newest first: the first page holds the notices still on top, then topCount posts; a later
	 * page the topCount posts older than the dynamicID given.
	 */
	private static JsonArray list(StubServer s, Call c, Predicate<JsonObject> filter) {
		long now = System.currentTimeMillis();
		int cursor = c.i("dynamicID");
		List<JsonObject> notices = new ArrayList<JsonObject>();
		List<JsonObject> posts = new ArrayList<JsonObject>();
		for (JsonObject d : s.where("dynamics", null, null)) {
			if (!filter.test(d)) {
				continue;
			}
			if (d.get("IsClassNotice").getAsBoolean()) {
				if (cursor == 0 && d.get("TopUntil").getAsLong() > now) {
					notices.add(d);
				}
			} else if (cursor == 0 || d.get("DynamicID").getAsInt() < cursor) {
				posts.add(d);
			}
		}
		Comparator<JsonObject> newest = Comparator.comparingInt((JsonObject d) -> d.get("DynamicID").getAsInt()).reversed();
		notices.sort(newest);
		posts.sort(newest);
		int top = c.i("topCount") > 0 ? c.i("topCount") : Integer.MAX_VALUE;
		notices.addAll(posts.subList(0, Math.min(top, posts.size())));
		JsonArray out = new JsonArray();
		for (JsonObject d : notices) {
			out.add(show(s, d, c.i("replyCount")));
		}
		return out;
	}

	/** A post as DynamicPersonalShow reads it. */
	private static JsonObject show(StubServer s, JsonObject d, int replyCount) {
		JsonObject author = s.find("users", "PersonalID", str(d, "PersonalID"));
		JsonObject o = new JsonObject();
		o.add("Personal", LoginApi.personal(author));
		o.addProperty("ShowName", LoginApi.showName(s, author, null));
		JsonObject dyn = dynamicJson(s, d, replyCount);
		int up = d.get("DynamicUpID").getAsInt();
		if (up != 0) {
			JsonObject orig = dynamic(s, up, null);
			JsonObject origAuthor = s.find("users", "PersonalID", str(orig, "PersonalID"));
			o.add("PersonalForward", LoginApi.personal(origAuthor));
			o.addProperty("ForwardName", LoginApi.showName(s, origAuthor, null));
			dyn.add("DynamicForward", dynamicJson(s, orig, 0));
		} else {
			o.addProperty("ForwardName", "");
		}
		o.add("Dynamic", dyn);
		return o;
	}

	private static JsonObject dynamicJson(StubServer s, JsonObject d, int replyCount) {
		JsonObject o = new JsonObject();
		for (String key : new String[] { "DynamicID", "PersonalID", "DynamicText", "DynamicPic", "IsClassNotice", "DynamicUpID" }) {
			o.add(key, d.get(key));
		}
		o.addProperty("CreateTime", StubServer.date(d.get("CreateTime").getAsLong()));
		List<String> names = new ArrayList<String>();
		for (JsonObject p : s.where("dynamicPraises", "DynamicID", str(d, "DynamicID"))) {
			names.add(LoginApi.showName(s, s.find("users", "PersonalID", str(p, "PersonalID")), null));
		}
		o.addProperty("GoodsCount", names.size());
		if (!names.isEmpty()) {
			o.addProperty("GooDPersonalName", String.join("、", names));
		}
		JsonArray replies = new JsonArray();
		for (JsonObject r : s.where("dynamicComments", "DynamicID", str(d, "DynamicID"))) {
			if (replies.size() >= replyCount) {
				break;
			}
			JsonObject reply = new JsonObject();
			reply.add("CommentID", r.get("CommentID"));
			reply.addProperty("PersonalID", str(r, "PersonalID"));
			reply.addProperty("ShowName", LoginApi.showName(s, s.find("users", "PersonalID", str(r, "PersonalID")), null));
			reply.addProperty("CommentText", str(r, "CommentText"));
			if (!str(r, "ReplyerID").isEmpty()) {
				reply.addProperty("ReplyerShowName", LoginApi.showName(s, s.find("users", "PersonalID", str(r, "ReplyerID")), null));
			}
			reply.addProperty("CreateTime", StubServer.date(r.get("CreateTime").getAsLong()));
			replies.add(reply);
		}
		o.add("ReplyList", replies);
		return o;
	}

	private static int post(StubServer s, JsonObject me, String text, String pics, List<String> classes, boolean notice,
			int topDays, int upId) {
		if (upId == 0 && (text == null || text.trim().isEmpty())) {
			throw new Fail("请填写内容");
		}
		long now = System.currentTimeMillis();
		JsonObject d = new JsonObject();
		d.addProperty("DynamicID", s.nextId("dynamics", "DynamicID"));
		d.addProperty("PersonalID", str(me, "PersonalID"));
		d.addProperty("DynamicText", text);
		d.addProperty("DynamicPic", pics == null ? "" : pics);
		d.addProperty("CreateTime", now);
		d.addProperty("IsClassNotice", notice);
		d.addProperty("TopUntil", now + topDays * DAY);
		d.addProperty("DynamicUpID", upId);
		JsonArray ids = new JsonArray();
		for (String id : classes) {
			ids.add(id);
		}
		d.add("ClassIDs", ids);
		s.table("dynamics").add(d);
		return d.get("DynamicID").getAsInt();
	}

	private static boolean comment(StubServer s, Call c, JsonObject d) {
		JsonObject me = c.user();
		if (c.p("commentText") == null || c.p("commentText").trim().isEmpty()) {
			throw new Fail("请填写内容");
		}
		String replyer = c.p("replyerID") == null ? "" : c.p("replyerID");
		if (!replyer.isEmpty() && s.find("users", "PersonalID", replyer) == null) {
			throw new Fail("回复的用户不存在");
		}
		JsonObject r = new JsonObject();
		r.addProperty("CommentID", s.nextId("dynamicComments", "CommentID"));
		r.add("DynamicID", d.get("DynamicID"));
		r.addProperty("PersonalID", str(me, "PersonalID"));
		r.addProperty("CommentText", c.p("commentText"));
		r.addProperty("ReplyerID", replyer);
		r.addProperty("CreateTime", System.currentTimeMillis());
		s.table("dynamicComments").add(r);
		aboat(s, d, me, 2, c.p("commentText"));
		return true;
	}

	/** Deletes a post with its comments, praises and forwards. */
	private static boolean delete(StubServer s, JsonObject d) {
		String id = str(d, "DynamicID");
		for (String table : new String[] { "dynamicComments", "dynamicPraises" }) {
			for (JsonObject row : s.where(table, "DynamicID", id)) {
				s.remove(table, row);
			}
		}
		for (JsonObject forward : s.where("dynamics", "DynamicUpID", id)) {
			delete(s, forward);
		}
		s.remove("dynamics", d);
		return true;
	}

	/** Tells the post's author that someone praised (1) or commented on (2) it. */
	private static void aboat(StubServer s, JsonObject d, JsonObject sender, int type, String text) {
		String to = str(d, "PersonalID");
		if (to.equals(str(sender, "PersonalID"))) {
			return;
		}
		JsonObject a = new JsonObject();
		a.addProperty("ID", s.nextId("aboats", "ID"));
		a.addProperty("PersonalID", to);
		a.addProperty("SendPersonalID", str(sender, "PersonalID"));
		a.addProperty("ModuleID", "news");
		a.add("ModuleIndexID", d.get("DynamicID"));
		a.addProperty("ShowText", text);
		a.addProperty("CreateTime", StubServer.date(System.currentTimeMillis()));
		a.addProperty("MessType", type);
		a.addProperty("PreviewText", str(d, "DynamicText"));
		a.addProperty("PreviewPic", str(d, "DynamicPic").split(",")[0]);
		JsonObject from = new JsonObject();
		from.add("Personal", LoginApi.personal(sender));
		from.addProperty("ShowName", LoginApi.showName(s, sender, null));
		from.addProperty("Signature", "");
		a.add("SendPersonal", from);
		s.table("aboats").add(a);
	}
}
