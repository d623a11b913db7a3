/*
 * Stand-in (test scope): the exam tab's calls of the data service — Exam.* (exams, the scores
 * entered, their details, rankings, trends and comparisons) and BaseData.GetAreaBySchool /
 * GetSchoolByArea. Part of StubServer. Everything is computed from the tables exams
 * {ExamSingleID, ExamName, ExamTypeID, ClassID, SubjectID, FullPoint, PersonalID, CreateTime ms}
 * and examPoints {ExamSingleID, PersonalID, PersonalName, Point, Remark}. Bands: excellent from
 * 85% of the full score, pass from 60% up to that, fail below 60%.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.server.StubServer.Call;
import stubs.server.StubServer.Fail;

/**
 * Most score handlers check access through LoginApi, either as a teacher of the class or through a
 * parent's bond, and throw Fail when it is refused. Rankings, averages, previous exams and time
 * windows are worked out again from the tables on every call and are never stored. A rank is one
 * plus the number of higher scores, so tied scores share a place.
 */
public class ExamApi {

	static final double EXCELLENT = 0.85, PASS = 0.6;

	public static void register(final StubServer s) {
		s.soap("Exam", "GetExamTypeAll", c -> {
			c.user();
			return s.table("examTypes");
		});
		s.soap("Exam", "AddExam", c -> {
			String me = c.userId();
			if (!LoginApi.teaches(s, me, c.p("classID"), 0)) {
				throw new Fail("您不是该班级的老师");
			}
			if (c.p("examName").trim().isEmpty()) {
				throw new Fail("请输入考试名称");
			}
			if (c.i("fullPoint") <= 0) {
				throw new Fail("满分必须大于0");
			}
			if (s.find("examTypes", "ExamTypeID", c.p("examTypeID")) == null) {
				throw new Fail("考试类型不存在");
			}
			JsonObject row = new JsonObject();
			int id = s.nextId("exams", "ExamSingleID");
			row.addProperty("ExamSingleID", id);
			row.addProperty("ExamName", c.p("examName"));
			row.addProperty("ExamTypeID", c.i("examTypeID"));
			row.addProperty("ClassID", c.p("classID"));
			row.addProperty("SubjectID", c.i("subjectID"));
			row.addProperty("FullPoint", c.i("fullPoint"));
			row.addProperty("PersonalID", me);
			row.addProperty("CreateTime", System.currentTimeMillis());
			s.table("exams").add(row);
			return "1$" + id;
		});
		s.soap("Exam", "GetExamList", c -> {
			String me = c.userId(), cls = c.p("classID");
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject e : s.where("exams", null, null)) {
				String ec = StubServer.str(e, "ClassID");
				if (LoginApi.teaches(s, me, ec, 0) && (cls.isEmpty() || cls.equals(ec))
						&& (c.i("subjectID") == 0 || c.i("subjectID") == e.get("SubjectID").getAsInt())) {
					list.add(e);
				}
			}
			JsonArray out = new JsonArray();
			for (JsonObject e : StubServer.newest(list, "ExamSingleID", c.i("examSingleID"), c.i("topCount"))) {
				out.add(examView(s, e));
			}
			return out;
		});
		s.soap("Exam", "GetExamListByStudent", c -> {
			String student = c.p("studentID");
			mayFollow(s, c.userId(), student, null);
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject e : s.where("exams", null, null)) {
				if (point(s, e, student) != null) {
					list.add(e);
				}
			}
			JsonArray out = new JsonArray();
			for (JsonObject e : StubServer.newest(list, "ExamSingleID", c.i("examSingleID"), c.i("topCount"))) {
				out.add(studentView(s, e, student));
			}
			return out;
		});
		s.soap("Exam", "GetExamPoint", c -> {
			JsonObject exam = ownExam(s, c);
			JsonArray out = new JsonArray();
			for (JsonObject sc : s.where("studentClasses", "ClassID", StubServer.str(exam, "ClassID"))) {
				String id = StubServer.str(sc, "PersonalID");
				JsonObject p = point(s, exam, id);
				JsonObject row = new JsonObject();
				row.addProperty("ExamSingleID", exam.get("ExamSingleID").getAsInt());
				row.addProperty("PersonalID", id);
				row.addProperty("PersonalName", StubServer.str(s.find("users", "PersonalID", id), "PersonalName"));
				row.add("Point", p == null ? JsonNull.INSTANCE : p.get("Point"));
				row.addProperty("Remark", p == null ? "" : StubServer.str(p, "Remark"));
				out.add(row);
			}
			return out;
		});
		s.soap("Exam", "AddExamPoint", c -> {
			JsonObject exam = ownExam(s, c);
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (String item : c.arrays.getOrDefault("points", new ArrayList<String>())) {
				String[] f = item.split("\\$", -1);
				if (f.length < 6 || !f[0].equals(StubServer.str(exam, "ExamSingleID"))
						|| !LoginApi.inClass(s, f[1], StubServer.str(exam, "ClassID"))) {
					throw new Fail("成绩格式错误");
				}
				double score;
				try {
					score = Double.parseDouble(f[3]);
				} catch (NumberFormatException e) {
					throw new Fail("成绩格式错误：" + f[3]);
				}
				if (score < 0 || score > exam.get("FullPoint").getAsDouble()) {
					throw new Fail(f[2] + "的分数超出满分");
				}
				JsonObject row = new JsonObject();
				row.addProperty("ExamSingleID", exam.get("ExamSingleID").getAsInt());
				row.addProperty("PersonalID", f[1]);
				row.addProperty("PersonalName", f[2]);
				row.addProperty("Point", score);
				row.addProperty("Remark", f[5]);
				rows.add(row);
			}
			for (JsonObject row : rows) {
				JsonObject old = point(s, exam, StubServer.str(row, "PersonalID"));
				if (old != null) {
					s.remove("examPoints", old);
				}
				s.table("examPoints").add(row);
			}
			return true;
		});
		s.soap("Exam", "GetExamDetail", c -> {
			JsonObject exam = ownExam(s, c);
			JsonObject before = previous(s, exam);
			JsonArray detail = new JsonArray();
			for (JsonObject p : points(s, exam)) {
				String id = StubServer.str(p, "PersonalID");
				JsonObject d = new JsonObject();
				d.addProperty("ShowName", StubServer.str(p, "PersonalName"));
				d.addProperty("Key", id);
				d.add("Valuse", p.get("Point"));
				d.addProperty("CurtRanking", rank(s, exam, id));
				d.addProperty("LastRanking", before == null ? 0 : rank(s, before, id));
				detail.add(d);
			}
			JsonObject out = new JsonObject();
			out.add("Other", examView(s, exam));
			out.add("PersonalDetail", detail);
			return out;
		});
		for (String op : new String[] { "GetExamPersonalPointDetail", "GetExamPersonalPointDetailByTime" }) {
			s.soap("Exam", op, c -> {
				String student = c.p("studentID");
				mayFollow(s, c.userId(), student, c.p("classID"));
				List<JsonObject> exams = new ArrayList<JsonObject>();
				for (JsonObject e : window(s, c, c.p("classID"), "topcount")) {
					if (point(s, e, student) != null) {
						exams.add(e);
					}
				}
				JsonArray out = new JsonArray();
				for (JsonObject e : last(exams, c, "topcount")) {
					JsonObject before = previous(s, e);
					JsonObject d = new JsonObject();
					d.addProperty("ShowName", StubServer.str(e, "ExamName"));
					d.add("Valuse", point(s, e, student).get("Point"));
					d.addProperty("CreateTime", StubServer.date(e.get("CreateTime").getAsLong()));
					d.addProperty("CurtRanking", rank(s, e, student));
					d.addProperty("LastRanking", before == null ? 0 : rank(s, before, student));
					out.add(d);
				}
				return out;
			});
		}
		for (String op : new String[] { "GetAveragePointDetail", "GetAveragePointDetailByTime" }) {
			s.soap("Exam", op, c -> {
				if (!LoginApi.teaches(s, c.userId(), c.p("classID"), 0)) {
					throw new Fail("您不是该班级的老师");
				}
				List<JsonObject> exams = last(window(s, c, c.p("classID"), "topCount"), c, "topCount");
				JsonArray pic = new JsonArray();
				for (JsonObject e : exams) {
					JsonObject v = new JsonObject();
					v.addProperty("ShowName", new SimpleDateFormat("yyyy-M-d H:m:s").format(e.get("CreateTime").getAsLong()));
					v.addProperty("Value", averages(s, Arrays.asList(e)).values().stream().mapToDouble(d -> d).average().getAsDouble());
					pic.add(v);
				}
				Map<String, Double> now = averages(s, exams);
				Map<String, Double> before = exams.size() < 2 ? new LinkedHashMap<String, Double>()
						: averages(s, exams.subList(0, exams.size() - 1));
				JsonArray detail = new JsonArray();
				for (Map.Entry<String, Double> a : now.entrySet()) {
					JsonObject d = new JsonObject();
					d.addProperty("ShowName", StubServer.str(s.find("users", "PersonalID", a.getKey()), "PersonalName"));
					d.addProperty("Key", a.getKey());
					d.addProperty("Valuse", a.getValue());
					d.addProperty("CurtRanking", rank(now.values(), a.getValue()));
					d.addProperty("LastRanking", before.containsKey(a.getKey()) ? rank(before.values(), before.get(a.getKey())) : 0);
					detail.add(d);
				}
				JsonObject out = new JsonObject();
				out.add("PicPoint", pic);
				out.add("PersonalDetail", detail);
				return out;
			});
		}
		s.soap("Exam", "GetStudentComparByClass", c -> {
			String me = c.userId(), cls = c.p("classID");
			Set<String> children = new HashSet<String>();
			for (JsonObject pc : s.where("parentChildren", "ParentID", me)) {
				children.add(StubServer.str(pc, "ChildID"));
			}
			if (!LoginApi.teaches(s, me, cls, 0) && s.where("studentClasses", "ClassID", cls).stream()
					.noneMatch(sc -> children.contains(StubServer.str(sc, "PersonalID")))) {
				throw new Fail("无权查看该班级的成绩");
			}
			Map<String, Double> avg = averages(s, inRange(s, c, Arrays.asList(cls)));
			List<Map.Entry<String, Double>> rows = new ArrayList<Map.Entry<String, Double>>(avg.entrySet());
			rows.sort(Comparator.comparing((Map.Entry<String, Double> e) -> -e.getValue()));
			JsonArray list = new JsonArray();
			for (Map.Entry<String, Double> e : rows) {
				JsonObject r = new JsonObject();
				r.addProperty("PersonalName", children.contains(e.getKey()) ? "$"
						: StubServer.str(s.find("users", "PersonalID", e.getKey()), "PersonalName"));
				r.addProperty("Ranking", rank(avg.values(), e.getValue()));
				r.addProperty("Point", e.getValue());
				list.add(r);
			}
			JsonObject out = new JsonObject();
			out.add("ShowList", list);
			return out;
		});
		s.soap("Exam", "GetStudentComparByOther", c -> {
			c.user();
			List<String> classes = new ArrayList<String>();
			for (String school : c.p("schoolCode").split(",")) {
				for (JsonObject cl : s.where("classes", "SchoolCode", school)) {
					if (cl.get("GradeID").getAsInt() == c.i("gradeID")) {
						classes.add(StubServer.str(cl, "ClassID"));
					}
				}
			}
			Map<String, Double> avg = averages(s, inRange(s, c, classes));
			JsonObject out = new JsonObject();
			out.addProperty("AveragePoint", avg.values().stream().mapToDouble(d -> d).average().orElse(0));
			out.addProperty("PersonalCount", avg.size());
			out.addProperty("SingleRanking", rank(avg.values(), Double.parseDouble(c.p("point"))));
			return out;
		});

		s.soap("BaseData", "GetAreaBySchool", c -> {
			c.user();
			JsonObject school = s.find("schools", "SchoolCode", c.p("schoolcode"));
			if (school == null) {
				throw new Fail("学校不存在");
			}
			JsonArray out = new JsonArray();
			for (JsonObject a = s.find("areas", "AreaCode", StubServer.str(school, "AreaCode")); a != null;
					a = s.find("areas", "AreaCode", StubServer.str(a, "PrentCode"))) {
				out.add(a);
			}
			return out;
		});
		s.soap("BaseData", "GetSchoolByArea", c -> {
			c.user();
			JsonArray out = new JsonArray();
			for (JsonObject school : s.where("schools", null, null)) {
				for (JsonObject a = s.find("areas", "AreaCode", StubServer.str(school, "AreaCode")); a != null;
						a = s.find("areas", "AreaCode", StubServer.str(a, "PrentCode"))) {
					if (StubServer.str(a, "AreaCode").equals(c.p("areacode"))) {
						out.add(school);
						break;
					}
				}
			}
			return out;
		});
	}

	/** A student's scores are seen by the student's parents and by the teachers of the class. */
	static void mayFollow(StubServer s, String me, String student, String classId) {
		if (LoginApi.bond(s, me, student) != null) {
			return;
		}
		if (classId == null || !LoginApi.teaches(s, me, classId, 0)) {
			throw new Fail("无权查看该学生的成绩");
		}
	}

	/** The exam the call names, which only a teacher of its class may read or score. */
	static JsonObject ownExam(StubServer s, Call c) {
		JsonObject exam = s.find("exams", "ExamSingleID", c.p("examSingleID"));
		if (exam == null) {
			throw new Fail("考试不存在");
		}
		if (!LoginApi.teaches(s, c.userId(), StubServer.str(exam, "ClassID"), 0)) {
			throw new Fail("您不是该班级的老师");
		}
		return exam;
	}

	static List<JsonObject> points(StubServer s, JsonObject exam) {
		return s.where("examPoints", "ExamSingleID", StubServer.str(exam, "ExamSingleID"));
	}

	static JsonObject point(StubServer s, JsonObject exam, String student) {
		return s.find("examPoints", "ExamSingleID", StubServer.str(exam, "ExamSingleID"), "PersonalID", student);
	}

	/** 1 + the number of values above. */
	static int rank(java.util.Collection<Double> values, double v) {
		return 1 + (int) values.stream().filter(x -> x > v).count();
	}

	/** The student's place in the exam, 0 without a score. */
	static int rank(StubServer s, JsonObject exam, String student) {
		JsonObject p = point(s, exam, student);
		List<Double> all = new ArrayList<Double>();
		for (JsonObject q : points(s, exam)) {
			all.add(q.get("Point").getAsDouble());
		}
		return p == null ? 0 : rank(all, p.get("Point").getAsDouble());
	}

	/** The class's exams of a subject that have scores, oldest first. */
	static List<JsonObject> scored(StubServer s, String classId, int subjectId) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject e : s.where("exams", "ClassID", classId)) {
			if (e.get("SubjectID").getAsInt() == subjectId && !points(s, e).isEmpty()) {
				out.add(e);
			}
		}
		out.sort(Comparator.comparing((JsonObject e) -> e.get("CreateTime").getAsLong()));
		return out;
	}

	/** The exam of the same class and subject before this one, or null. */
	static JsonObject previous(StubServer s, JsonObject exam) {
		JsonObject before = null;
		for (JsonObject e : scored(s, StubServer.str(exam, "ClassID"), exam.get("SubjectID").getAsInt())) {
			if (e.get("CreateTime").getAsLong() < exam.get("CreateTime").getAsLong()) {
				before = e;
			}
		}
		return before;
	}

	/** The scored exams of the call's class and subject within beginTime..endTime, if it has them. */
	static List<JsonObject> window(StubServer s, Call c, String classId, String topKey) {
		List<JsonObject> exams = scored(s, classId, c.i("subjectID"));
		if (c.p(topKey) == null) {
			long from = time(c.p("beginTime"), false), to = time(c.p("endTime"), true);
			exams.removeIf(e -> e.get("CreateTime").getAsLong() < from || e.get("CreateTime").getAsLong() > to);
		}
		return exams;
	}

	/** The last topKey of them (all for a time range). */
	static List<JsonObject> last(List<JsonObject> exams, Call c, String topKey) {
		int top = c.p(topKey) == null ? exams.size() : Math.min(c.i(topKey), exams.size());
		return exams.subList(exams.size() - top, exams.size());
	}

	/** The scored exams of these classes in the call's subject and time range. */
	static List<JsonObject> inRange(StubServer s, Call c, List<String> classes) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (String cls : classes) {
			out.addAll(window(s, c, cls, "-"));
		}
		return out;
	}

	/** Each student's average over these exams. */
	static Map<String, Double> averages(StubServer s, List<JsonObject> exams) {
		Map<String, double[]> sums = new LinkedHashMap<String, double[]>();
		for (JsonObject e : exams) {
			for (JsonObject p : points(s, e)) {
				double[] sum = sums.computeIfAbsent(StubServer.str(p, "PersonalID"), k -> new double[2]);
				sum[0] += p.get("Point").getAsDouble();
				sum[1]++;
			}
		}
		Map<String, Double> out = new LinkedHashMap<String, Double>();
		for (Map.Entry<String, double[]> e : sums.entrySet()) {
			out.put(e.getKey(), e.getValue()[0] / e.getValue()[1]);
		}
		return out;
	}

	/** "yyyy-MM-dd" (the whole day) or "yyyy-MM-dd HH:mm:ss". */
	static long time(String text, boolean end) {
		try {
			if (text.length() <= 10) {
				return new SimpleDateFormat("yyyy-MM-dd").parse(text).getTime() + (end ? 86400000L - 1 : 0);
			}
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text).getTime() + (end ? 999 : 0);
		} catch (ParseException e) {
			throw new Fail("时间格式错误：" + text);
		}
	}

	/** An exam row as ExamView reads it, with its figures computed from the scores entered. */
	static JsonObject examView(StubServer s, JsonObject exam) {
		JsonObject v = exam.deepCopy();
		v.addProperty("CreateTime", StubServer.date(exam.get("CreateTime").getAsLong()));
		v.add("Subject", s.find("subjects", "SubjectID", StubServer.str(exam, "SubjectID")));
		JsonObject cls = LoginApi.personalClass(s, StubServer.str(exam, "ClassID"));
		v.add("ExamClass", cls);
		v.add("GradeID", cls.get("GradeID"));
		v.add("SchoolCode", cls.get("SchoolCode"));
		JsonObject type = s.find("examTypes", "ExamTypeID", StubServer.str(exam, "ExamTypeID"));
		v.addProperty("ExamTypeName", type == null ? "" : StubServer.str(type, "ExamTypeName"));
		List<JsonObject> points = points(s, exam);
		double full = exam.get("FullPoint").getAsDouble(), max = 0, min = 0, sum = 0;
		int excellent = 0, pass = 0, low = 0;
		for (int i = 0; i < points.size(); i++) {
			double p = points.get(i).get("Point").getAsDouble();
			max = i == 0 ? p : Math.max(max, p);
			min = i == 0 ? p : Math.min(min, p);
			sum += p;
			if (p >= full * EXCELLENT) {
				excellent++;
			} else if (p >= full * PASS) {
				pass++;
			} else {
				low++;
			}
		}
		v.addProperty("IsInput", points.isEmpty() ? 0 : 1);
		v.addProperty("MaxPoint", max);
		v.addProperty("MinPoint", min);
		v.addProperty("AveragePoint", points.isEmpty() ? 0 : sum / points.size());
		v.addProperty("PersonalCount", points.size());
		v.addProperty("ExcellentCount", excellent);
		v.addProperty("PassCount", pass);
		v.addProperty("LowCount", low);
		return v;
	}

	/** The exam as one student's row (ExamSinglePoint_View). */
	static JsonObject studentView(StubServer s, JsonObject exam, String student) {
		JsonObject v = examView(s, exam);
		v.add("Point", point(s, exam, student).get("Point"));
		v.addProperty("PersonalID", student);
		v.addProperty("PersonalName", StubServer.str(s.find("users", "PersonalID", student), "PersonalName"));
		v.addProperty("SingleRanking", rank(s, exam, student));
		return v;
	}
}
