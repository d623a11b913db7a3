/*
 * Stand-in (test scope): the homework calls of the app's data service — Work.* (the list by
 * class or child, post, which earns the 布置作业 task's income, sign, reply, delete, the sign list
 * and the finish-time counts) and
 * BaseData.GetSubjectByClass. Works, signs and replies live in the tables works, workSigns and
 * workReplies (seed: stubs/seed/work.json). Part of StubServer.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import stubs.server.StubServer.Call;
import stubs.server.StubServer.Fail;

public class WorkApi {

	private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

	public static void register(final StubServer s) {
		s.soap("BaseData", "GetSubjectByClass", c -> {
			c.user();
			if (s.find("classes", "ClassID", c.p("classcode")) == null) {
				throw new Fail("班级不存在");
			}
			JsonArray subjects = new JsonArray();
			for (JsonObject tc : s.where("teacherClasses", "ClassID", c.p("classcode"))) {
				JsonObject subject = s.find("subjects", "SubjectID", StubServer.str(tc, "SubjectID"));
				if (!subjects.contains(subject)) {
					subjects.add(subject);
				}
			}
			return subjects;
		});

		s.soap("Work", "GetWorkListByTeacherChange", c -> {
			String me = c.userId();
			List<String> classes = new ArrayList<String>();
			for (JsonObject tc : s.where("teacherClasses", "PersonalID", me)) {
				String id = StubServer.str(tc, "ClassID");
				if (!classes.contains(id) && (c.p("classID").isEmpty() || c.p("classID").equals(id))) {
					classes.add(id);
				}
			}
			return page(s, c, classes, null);
		});
		s.soap("Work", "GetWorkListByStudent", c -> {
			String child = c.p("studentID");
			checkParent(s, c.userId(), child);
			List<String> classes = new ArrayList<String>();
			for (JsonObject sc : s.where("studentClasses", "PersonalID", child)) {
				classes.add(StubServer.str(sc, "ClassID"));
			}
			return page(s, c, classes, child);
		});

		s.soap("Work", "AddWork", c -> {
			JsonObject me = c.user();
			if (!LoginApi.teaches(s, StubServer.str(me, "PersonalID"), c.p("classID"), c.i("subjectID"))) {
				throw new Fail("您不是该班级该科目的老师");
			}
			if (c.p("workText").isEmpty() && c.p("workPics").isEmpty() && voices(c).isEmpty()) {
				throw new Fail("请填写作业内容");
			}
			JsonObject w = new JsonObject();
			w.addProperty("WorkID", s.nextId("works", "WorkID"));
			w.addProperty("PersonalID", StubServer.str(me, "PersonalID"));
			w.addProperty("ClassID", c.p("classID"));
			w.addProperty("SubjectID", c.i("subjectID"));
			w.addProperty("WorkText", c.p("workText"));
			w.addProperty("WorkPics", c.p("workPics"));
			w.addProperty("WorkVoices", voices(c));
			w.addProperty("CreateTime", System.currentTimeMillis());
			s.table("works").add(w);
			IntegralApi.income(s, StubServer.str(me, "PersonalID"), s.find("integralRules", "offRuleName", "布置作业"));
			return w.get("WorkID");
		});

		s.soap("Work", "AddWorkSign", c -> {
			String me = c.userId();
			String child = c.p("childrenID");
			checkParent(s, me, child);
			JsonObject work = work(s, c);
			if (!LoginApi.inClass(s, child, StubServer.str(work, "ClassID"))) {
				throw new Fail("孩子不在该班级");
			}
			if (sign(s, work, child) != null) {
				throw new Fail("已经签过字了");
			}
			JsonObject sign = new JsonObject();
			sign.addProperty("WorkSignID", s.nextId("workSigns", "WorkSignID"));
			sign.addProperty("WorkID", work.get("WorkID").getAsInt());
			sign.addProperty("PersonalID", child);
			sign.addProperty("ParentID", me);
			sign.addProperty("FinishTime", c.i("finishTime"));
			sign.addProperty("CreateTime", System.currentTimeMillis());
			s.table("workSigns").add(sign);
			if (!c.p("commentText").isEmpty()) {
				reply(s, work, me, "", c.p("commentText"));
			}
			return true;
		});

		s.soap("Work", "AddWorkReply", c -> {
			String me = c.userId();
			if (c.p("commentText").isEmpty()) {
				throw new Fail("请输入回复内容");
			}
			reply(s, work(s, c), me, c.p("replyerID"), c.p("commentText"));
			return true;
		});

		s.soap("Work", "DeleteWork", c -> {
			String me = c.userId();
			JsonObject work = work(s, c);
			if (!StubServer.str(work, "PersonalID").equals(me)) {
				throw new Fail("无法删除不是自己发布的作业");
			}
			s.remove("works", work);
			for (String t : new String[] { "workSigns", "workReplies" }) {
				for (JsonObject row : s.where(t, "WorkID", StubServer.str(work, "WorkID"))) {
					s.remove(t, row);
				}
			}
			return true;
		});

		s.soap("Work", "GetWorkSignList", c -> {
			c.user();
			JsonArray list = new JsonArray();
			for (JsonObject sign : s.where("workSigns", "WorkID", StubServer.str(work(s, c), "WorkID"))) {
				JsonObject o = sign.deepCopy();
				o.addProperty("PersonalName", StubServer.str(s.find("users", "PersonalID", StubServer.str(sign, "PersonalID")), "PersonalName"));
				o.addProperty("CreateTime", StubServer.date(sign.get("CreateTime").getAsLong()));
				list.add(o);
			}
			return list;
		});

		StubServer.Handler classCount = c -> {
			c.user();
			String classId = c.p("classID");
			List<JsonObject> works = works(s, c, classId);
			JsonArray points = new JsonArray();
			for (JsonObject w : works) {
				List<JsonObject> signs = s.where("workSigns", "WorkID", StubServer.str(w, "WorkID"));
				if (!signs.isEmpty()) {
					JsonObject p = new JsonObject();
					p.addProperty("ShowName", showDate(w));
					p.addProperty("Value", average(signs));
					points.add(p);
				}
			}
			List<JsonObject> students = new ArrayList<JsonObject>();
			for (JsonObject sc : s.where("studentClasses", "ClassID", classId)) {
				String id = StubServer.str(sc, "PersonalID");
				List<JsonObject> signs = new ArrayList<JsonObject>();
				for (JsonObject w : works) {
					JsonObject sign = sign(s, w, id);
					if (sign != null) {
						signs.add(sign);
					}
				}
				JsonObject d = new JsonObject();
				d.addProperty("ShowName", StubServer.str(s.find("users", "PersonalID", id), "PersonalName"));
				d.addProperty("Key", id);
				d.addProperty("Valuse", average(signs));
				students.add(d);
			}
			students.sort(Comparator.comparingDouble((JsonObject d) -> d.get("Valuse").getAsDouble()).reversed());
			JsonObject count = new JsonObject();
			count.add("PicPoint", points);
			count.add("PersonalDetail", s.json(students));
			return count;
		};
		s.soap("Work", "GetWorkCountByTop", classCount);
		s.soap("Work", "GetWorkCountByTime", classCount);

		StubServer.Handler personalCount = c -> {
			String me = c.userId();
			String child = c.p("personalID");
			if (LoginApi.bond(s, me, child) == null && !LoginApi.teaches(s, me, c.p("classID"), 0)) {
				throw new Fail("无权查看该学生的作业");
			}
			JsonArray points = new JsonArray();
			for (JsonObject w : works(s, c, c.p("classID"))) {
				JsonObject sign = sign(s, w, child);
				if (sign != null) {
					JsonObject p = new JsonObject();
					p.addProperty("ShowName", showDate(w));
					p.addProperty("Valuse", sign.get("FinishTime").getAsInt());
					points.add(p);
				}
			}
			return points;
		};
		s.soap("Work", "GetWorkPersonalCountTop", personalCount);
		s.soap("Work", "GetWorkPersonalCountTime", personalCount);
	}

	/** A page of the works of these classes, newest first, older than the cursor wrokID. */
	private static JsonArray page(StubServer s, Call c, List<String> classes, String child) {
		List<JsonObject> works = new ArrayList<JsonObject>();
		for (JsonObject w : s.where("works", null, null)) {
			if (classes.contains(StubServer.str(w, "ClassID")) && (c.i("subjectID") == 0 || c.i("subjectID") == w.get("SubjectID").getAsInt())) {
				works.add(w);
			}
		}
		JsonArray result = new JsonArray();
		for (JsonObject w : StubServer.newest(works, "WorkID", c.i("wrokID"), c.i("topCount"))) {
			result.add(view(s, w, child, c.i("replyCount")));
		}
		return result;
	}

	/** A work as the list shows it: poster, subject, sign counts and times, replies. */
	private static JsonObject view(StubServer s, JsonObject w, String child, int replyCount) {
		JsonObject o = w.deepCopy();
		String classId = StubServer.str(w, "ClassID");
		JsonObject poster = s.find("users", "PersonalID", StubServer.str(w, "PersonalID"));
		JsonObject personal = new JsonObject();
		personal.addProperty("ShowName", LoginApi.showName(s, poster, classId));
		personal.add("Personal", LoginApi.personal(poster));
		o.add("Personal", personal);
		o.addProperty("CreateTime", StubServer.date(w.get("CreateTime").getAsLong()));
		o.add("WorkSubject", s.find("subjects", "SubjectID", StubServer.str(w, "SubjectID")));
		o.add("WorkClass", LoginApi.personalClass(s, classId));
		List<JsonObject> signs = s.where("workSigns", "WorkID", StubServer.str(w, "WorkID"));
		int max = 0, min = 0;
		for (JsonObject sign : signs) {
			int t = sign.get("FinishTime").getAsInt();
			max = Math.max(max, t);
			min = min == 0 ? t : Math.min(min, t);
		}
		o.addProperty("SignCount", signs.size());
		o.addProperty("PersonalCount", s.where("studentClasses", "ClassID", classId).size());
		o.addProperty("AverageTime", average(signs));
		o.addProperty("MaxTime", max);
		o.addProperty("MinTime", min);
		JsonObject mine = child == null ? null : sign(s, w, child);
		o.addProperty("StuFinTime", mine == null ? 0 : mine.get("FinishTime").getAsInt());
		JsonArray replies = new JsonArray();
		for (JsonObject r : s.where("workReplies", "WorkID", StubServer.str(w, "WorkID"))) {
			if (replies.size() < replyCount) {
				JsonObject reply = r.deepCopy();
				reply.addProperty("ShowName", LoginApi.showName(s, s.find("users", "PersonalID", StubServer.str(r, "PersonalID")), classId));
				JsonObject replyer = s.find("users", "PersonalID", StubServer.str(r, "ReplyerID"));
				if (replyer != null) {
					reply.addProperty("ReplyerShowName", LoginApi.showName(s, replyer, classId));
				}
				reply.addProperty("CreateTime", StubServer.date(r.get("CreateTime").getAsLong()));
				replies.add(reply);
			}
		}
		o.add("ReplyList", replies);
		return o;
	}

	private static void reply(StubServer s, JsonObject work, String author, String replyer, String text) {
		JsonObject r = new JsonObject();
		r.addProperty("CommentID", s.nextId("workReplies", "CommentID"));
		r.addProperty("WorkID", work.get("WorkID").getAsInt());
		r.addProperty("PersonalID", author);
		r.addProperty("ReplyerID", replyer);
		r.addProperty("CommentText", text);
		r.addProperty("CreateTime", System.currentTimeMillis());
		s.table("workReplies").add(r);
	}

	/** The works of a class and subject (0 = all) in the asked period: the last topCount, or beginTime to endTime. */
	private static List<JsonObject> works(StubServer s, Call c, String classId) {
		List<JsonObject> works = new ArrayList<JsonObject>();
		long from = c.p("beginTime") == null ? Long.MIN_VALUE : day(c.p("beginTime"), 0);
		long to = c.p("endTime") == null ? Long.MAX_VALUE : day(c.p("endTime"), 1);
		for (JsonObject w : s.where("works", "ClassID", classId)) {
			long time = w.get("CreateTime").getAsLong();
			if ((c.i("subjectID") == 0 || c.i("subjectID") == w.get("SubjectID").getAsInt()) && time >= from && time < to) {
				works.add(w);
			}
		}
		works.sort(Comparator.comparingLong(w -> w.get("CreateTime").getAsLong()));
		if (c.p("topCount") != null && works.size() > c.i("topCount")) {
			works = works.subList(works.size() - c.i("topCount"), works.size());
		}
		return works;
	}

	private static long day(String date, int plusDays) {
		LocalDate d = LocalDate.parse(date.trim().split(" ")[0].replace('/', '-'), DateTimeFormatter.ofPattern("yyyy-M-d"));
		return d.plusDays(plusDays).atStartOfDay(ZONE).toInstant().toEpochMilli();
	}

	private static String showDate(JsonObject work) {
		return DateTimeFormatter.ofPattern("yyyy-M-d H:m:s").format(Instant.ofEpochMilli(work.get("CreateTime").getAsLong()).atZone(ZONE));
	}

	private static double average(List<JsonObject> signs) {
		return signs.stream().mapToInt(sign -> sign.get("FinishTime").getAsInt()).average().orElse(0);
	}

	private static JsonObject work(StubServer s, Call c) {
		JsonObject work = s.find("works", "WorkID", String.valueOf(c.i("workID")));
		if (work == null) {
			throw new Fail("作业不存在或已被删除");
		}
		return work;
	}

	private static JsonObject sign(StubServer s, JsonObject work, String child) {
		return s.find("workSigns", "WorkID", StubServer.str(work, "WorkID"), "PersonalID", child);
	}

	private static void checkParent(StubServer s, String parent, String child) {
		if (LoginApi.bond(s, parent, child) == null) {
			throw new Fail("无权查看该学生的作业");
		}
	}

	/** workVoices is left out of the call when the voice upload failed. */
	private static String voices(Call c) {
		return c.p("workVoices") == null ? "" : c.p("workVoices");
	}
}
