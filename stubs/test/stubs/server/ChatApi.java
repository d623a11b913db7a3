/*
 * Stand-in (test scope): the chat REST calls OpenApiChat/* (schools, classes and people to befriend,
 * the friend roster with one group a class, friends added and deleted) and OpenApiChatRoom/*
 * (discussion groups and parent meetings with their members). Friends are the friends table
 * ({PersonalID, FriendID}, one row each way), rooms the rooms table and their members roomMembers
 * ({roomKey, Openid, isManager}). The messages themselves go through the chat server
 * (stubs/prosody), which joins a room by the key given here. Part of StubServer.
 */
package stubs.server;

import static stubs.server.StubServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import stubs.server.StubServer.Call;
import stubs.server.StubServer.Fail;

/**
 * Registers handlers on the given StubServer that answer each call from its tables. Adds and
 * deletes change those tables, so they show in the next read. Every handler first resolves the
 * caller through c.user() or c.userId(). A failed check throws Fail with a message instead of
 * returning a result.
 */
public class ChatApi {

	private static final String CHAT = "OpenApiChat";
	private static final String ROOM = "OpenApiChatRoom";

	public static void register(final StubServer s) {
		s.rest(CHAT, "SchoolList", c -> {
			c.user();
			JsonArray schools = new JsonArray();
			for (JsonObject school : s.where("schools", null, null)) {
				if (str(school, "SchoolName").contains(c.p("match"))) {
					JsonObject area = s.find("areas", "AreaCode", str(school, "AreaCode"));
					JsonObject city = area == null ? null : s.find("areas", "AreaCode", str(area, "PrentCode"));
					JsonObject province = city == null ? null : s.find("areas", "AreaCode", str(city, "PrentCode"));
					JsonObject o = new JsonObject();
					o.addProperty("schoolCode", str(school, "SchoolCode"));
					o.addProperty("schoolName", str(school, "SchoolName"));
					o.addProperty("n1AreaName", province == null ? "" : str(province, "AreaName"));
					o.addProperty("n2AreaName", city == null ? "" : str(city, "AreaName"));
					o.addProperty("areaName", area == null ? "" : str(area, "AreaName"));
					schools.add(o);
				}
			}
			return schools;
		});
		s.rest(CHAT, "SchoolGradeClasses", c -> {
			c.user();
			Map<Integer, JsonObject> byGrade = new TreeMap<Integer, JsonObject>();
			for (JsonObject cls : s.where("classes", "SchoolCode", c.p("schoolcode"))) {
				JsonObject grade = byGrade.get(cls.get("GradeID").getAsInt());
				if (grade == null) {
					grade = new JsonObject();
					grade.add("grade", cls.get("GradeID"));
					grade.addProperty("gradename", str(cls, "GradeName"));
					grade.addProperty("schoolyear", str(cls, "SchoolYear"));
					grade.add("simpleclassinfolist", new JsonArray());
					byGrade.put(cls.get("GradeID").getAsInt(), grade);
				}
				JsonArray list = grade.getAsJsonArray("simpleclassinfolist");
				JsonObject o = new JsonObject();
				o.addProperty("classcode", str(cls, "ClassID"));
				o.addProperty("classname", str(cls, "ClassName"));
				o.addProperty("recordorder", list.size() + 1);
				list.add(o);
			}
			return byGrade.values();
		});
		s.rest(CHAT, "FindFriends", c -> {
			c.user();
			return people(s, classMembers(s, c.p("classcode")));
		});
		s.rest(CHAT, "UserRoster", c -> {
			String me = c.userId();
			JsonArray groups = new JsonArray();
			Set<String> friends = new LinkedHashSet<String>();
			for (JsonObject f : s.where("friends", "PersonalID", me)) {
				friends.add(str(f, "FriendID"));
			}
			groups.add(group("myfriends", "我的好友", people(s, friends)));
			for (String classId : LoginApi.classesOf(s, me)) {
				JsonObject cls = s.find("classes", "ClassID", classId);
				groups.add(group(classId, str(cls, "GradeName") + str(cls, "ClassName"), people(s, classMembers(s, classId))));
			}
			return groups;
		});
		s.rest(CHAT, "AddFriendEachOther", c -> {
			String[] pair = pair(s, c);
			if (friends(s, pair[0], pair[1]) != null) {
				throw new Fail("你们已经是好友了");
			}
			for (int i = 0; i < 2; i++) {
				JsonObject row = new JsonObject();
				row.addProperty("PersonalID", pair[i]);
				row.addProperty("FriendID", pair[1 - i]);
				s.table("friends").add(row);
			}
			return true;
		});
		s.rest(CHAT, "DelFriendEachOther", c -> {
			String[] pair = pair(s, c);
			if (friends(s, pair[0], pair[1]) == null) {
				throw new Fail("对方不是你的好友");
			}
			s.remove("friends", friends(s, pair[0], pair[1]));
			s.remove("friends", friends(s, pair[1], pair[0]));
			return true;
		});

		s.rest(ROOM, "RoomTypeList", c -> {
			c.user();
			return s.table("roomTypes");
		});
		s.rest(ROOM, "CreateRoom", c -> {
			String me = c.userId();
			if (!me.equals(c.p("openid"))) {
				throw new Fail("只能以自己的身份创建群组");
			}
			JsonObject room = JsonParser.parseString(c.p("jsonchatroom")).getAsJsonObject();
			if (str(room, "roomTitle").isEmpty()) {
				throw new Fail("请输入群组名称");
			}
			JsonObject type = s.find("roomTypes", "DictKey", str(room, "roomType"));
			room.addProperty("roomTypeName", type == null ? "" : str(type, "DictValue"));
			return create(s, room, "room", me, new LinkedHashSet<String>());
		});
		s.rest(ROOM, "CreateParentMeeting", c -> {
			String me = c.userId();
			JsonObject meeting = JsonParser.parseString(c.p("jsonchatroom")).getAsJsonObject();
			String classId = str(meeting, "classCode");
			if (!LoginApi.teaches(s, me, classId, 0)) {
				throw new Fail("只能为任教的班级召开家长会");
			}
			try {
				SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d H:mm");
				if (f.parse(str(meeting, "endTime")).before(f.parse(str(meeting, "startTime")))) {
					throw new Fail("开始时间不能晚于结束时间");
				}
			} catch (ParseException e) {
				throw new Fail("时间格式不正确");
			}
			JsonObject cls = s.find("classes", "ClassID", classId);
			meeting.addProperty("className", str(cls, "GradeName") + str(cls, "ClassName"));
			return create(s, meeting, "meeting", me, classMembers(s, classId));
		});
		s.rest(ROOM, "RoomsOfMine", c -> roomsOf(s, c.userId(), "room"));
		s.rest(ROOM, "ParentMeetingRooms", c -> roomsOf(s, c.userId(), "meeting"));
		s.rest(ROOM, "GetRoomInfo", c -> {
			c.user();
			return withMembers(s, room(s, c.p("roomkey")));
		});
		s.rest(ROOM, "AddMember", c -> {
			String me = c.userId();
			JsonObject member = JsonParser.parseString(c.p("jsonroommember")).getAsJsonObject();
			String key = str(member, "roomKey");
			room(s, key);
			if (!me.equals(str(member, "memberOpenId"))) {
				throw new Fail("只能由受邀者本人加入群组");
			}
			if (member(s, key, me) != null) {
				throw new Fail("你已经在群组中了");
			}
			addMember(s, key, me, member.has("isManager") && member.get("isManager").getAsBoolean());
			return true;
		});
		s.rest(ROOM, "DeleteMember", c -> {
			String me = c.userId();
			JsonObject room = room(s, c.p("roomkey"));
			String openid = c.p("openid");
			if (!me.equals(openid) && !me.equals(str(room, "createdUserOpenId"))) {
				throw new Fail("只有群主可以删除成员");
			}
			JsonObject member = member(s, c.p("roomkey"), openid);
			if (member == null) {
				throw new Fail("该用户不在群组中");
			}
			s.remove("roomMembers", member);
			return true;
		});
		s.rest(ROOM, "DeleteRoom", c -> {
			String me = c.userId();
			JsonObject room = room(s, c.p("roomkey"));
			if (!me.equals(str(room, "createdUserOpenId"))) {
				throw new Fail("只有群主可以解散群组");
			}
			for (JsonObject m : s.where("roomMembers", "roomKey", c.p("roomkey"))) {
				s.remove("roomMembers", m);
			}
			s.remove("rooms", room);
			return true;
		});
	}

	/** The two users of a friendship call; the caller must be one of them. */
	private static String[] pair(StubServer s, Call c) {
		String me = c.userId();
		String[] pair = { c.p("openid1"), c.p("openid2") };
		if (!me.equals(pair[0]) && !me.equals(pair[1])) {
			throw new Fail("只能处理自己的好友");
		}
		if (pair[0].equals(pair[1]) || s.find("users", "PersonalID", pair[0]) == null
				|| s.find("users", "PersonalID", pair[1]) == null) {
			throw new Fail("用户不存在");
		}
		return pair;
	}

	private static JsonObject friends(StubServer s, String a, String b) {
		return s.find("friends", "PersonalID", a, "FriendID", b);
	}

	/** The people of a class who chat: its teachers and its students' parents. */
	static Set<String> classMembers(StubServer s, String classId) {
		Set<String> ids = new LinkedHashSet<String>();
		for (JsonObject tc : s.where("teacherClasses", "ClassID", classId)) {
			ids.add(str(tc, "PersonalID"));
		}
		for (JsonObject sc : s.where("studentClasses", "ClassID", classId)) {
			for (JsonObject pc : s.where("parentChildren", "ChildID", str(sc, "PersonalID"))) {
				ids.add(str(pc, "ParentID"));
			}
		}
		return ids;
	}

	/** Users as FriendInfo reads them. */
	static JsonArray people(StubServer s, Set<String> ids) {
		JsonArray people = new JsonArray();
		for (String id : ids) {
			JsonObject u = s.find("users", "PersonalID", id);
			if (u == null) {
				continue;
			}
			JsonObject p = new JsonObject();
			p.addProperty("Openid", id);
			p.addProperty("RealName", str(u, "PersonalName"));
			p.addProperty("DisplayName", str(u, "PersonalName"));
			p.addProperty("Face", str(u, "PersonalPic"));
			p.addProperty("Signature", str(u, "Signature"));
			p.add("UserType", u.get("PersonalType"));
			people.add(p);
		}
		return people;
	}

	private static JsonObject group(String key, String name, JsonArray members) {
		JsonObject g = new JsonObject();
		g.addProperty("GroupKey", key);
		g.addProperty("GroupName", name);
		g.add("GroupMembers", members);
		return g;
	}

	private static JsonObject create(StubServer s, JsonObject room, String kind, String creator, Set<String> members) {
		String key = (kind.equals("room") ? "g" : "pm") + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
		room.addProperty("roomKey", key);
		room.addProperty("createdUserOpenId", creator);
		room.addProperty("isClassGroup", false);
		room.addProperty("kind", kind);
		s.table("rooms").add(room);
		addMember(s, key, creator, true);
		for (String id : members) {
			if (!id.equals(creator)) {
				addMember(s, key, id, false);
			}
		}
		return withMembers(s, room);
	}

	private static void addMember(StubServer s, String key, String id, boolean manager) {
		JsonObject m = new JsonObject();
		m.addProperty("roomKey", key);
		m.addProperty("Openid", id);
		m.addProperty("isManager", manager);
		s.table("roomMembers").add(m);
	}

	private static JsonObject room(StubServer s, String key) {
		JsonObject room = s.find("rooms", "roomKey", key);
		if (room == null) {
			throw new Fail("群组不存在或已解散");
		}
		return room;
	}

	private static JsonObject member(StubServer s, String key, String id) {
		return s.find("roomMembers", "roomKey", key, "Openid", id);
	}

	private static JsonObject withMembers(StubServer s, JsonObject room) {
		Set<String> ids = new LinkedHashSet<String>();
		for (JsonObject m : s.where("roomMembers", "roomKey", str(room, "roomKey"))) {
			ids.add(str(m, "Openid"));
		}
		JsonObject o = room.deepCopy();
		o.add("members", people(s, ids));
		return o;
	}

	private static JsonArray roomsOf(StubServer s, String id, String kind) {
		JsonArray rooms = new JsonArray();
		for (JsonObject room : s.where("rooms", "kind", kind)) {
			if (member(s, str(room, "roomKey"), id) != null) {
				rooms.add(withMembers(s, room));
			}
		}
		return rooms;
	}
}
