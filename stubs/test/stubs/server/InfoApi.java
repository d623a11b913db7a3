/*
 * Stand-in (test scope): the information tab's calls of the SOAP service RSSInfo (the types a
 * user subscribed to, the articles of a type, subscribing, collecting) and the article pages.
 * GetRSSType and AddPersonalRSSType live in LoginApi. Part of StubServer.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import stubs.server.StubServer.Fail;
import stubs.server.StubServer.Raw;

public class InfoApi {

	/** Where an article's page is served; ShowTextURL is this plus the RSSID. */
	static final String ARTICLE = StubServer.DATA + "RSSInfo/Article?RSSID=";
	static final String PICTURE = StubServer.DATA + "RSSInfo/pic.png";

	public static void register(final StubServer s) {
		s.soap("RSSInfo", "GetMyRSSType", c -> {
			String me = c.userId();
			JsonArray types = new JsonArray();
			for (JsonObject t : s.where("rssTypes", null, null)) {
				if (LoginApi.subscribed(s, me, StubServer.str(t, "RSSTypeID")) != null) {
					JsonObject o = t.deepCopy();
					List<JsonObject> items = items(s, StubServer.str(t, "RSSTypeID"));
					o.addProperty("NewTitle", items.isEmpty() ? "" : StubServer.str(items.get(0), "RSSTitle"));
					o.addProperty("NewCount", items.size());
					types.add(o);
				}
			}
			return types;
		});
		s.soap("RSSInfo", "GetPersonalRSSType", c -> {
			String me = c.userId();
			JsonArray types = new JsonArray();
			for (JsonObject t : s.where("rssTypes", null, null)) {
				JsonObject o = t.deepCopy();
				o.addProperty("IsSelect", LoginApi.subscribed(s, me, StubServer.str(t, "RSSTypeID")) != null);
				types.add(o);
			}
			return types;
		});
		s.soap("RSSInfo", "DetetePersonalRSSType", c -> {
			JsonObject row = LoginApi.subscribed(s, c.userId(), c.p("RSSTypeID"));
			if (row == null) {
				throw new Fail("没有订阅该资讯");
			}
			s.remove("personalRss", row);
			return true;
		});
		// The newest topCount articles of a type; with an RSSID, the topCount older than it.
		s.soap("RSSInfo", "GetRSSInfo", c -> {
			c.user();
			JsonArray page = new JsonArray();
			for (JsonObject item : StubServer.newest(s.where("rssItems", "RSSTypeID", c.p("RSSTypeID")), "RSSID", c.i("RSSID"), c.i("topCount"))) {
				page.add(article(s, item));
			}
			return page;
		});
		s.soap("RSSInfo", "RSSInfoCollect", c -> {
			String me = c.userId();
			JsonObject item = s.find("rssItems", "RSSID", c.p("RSSID"));
			if (item == null) {
				throw new Fail("该资讯不存在");
			}
			for (JsonObject done : s.where("collects", "PersonalID", me)) {
				if ("rss".equals(StubServer.str(done, "ModuleID")) && c.p("RSSID").equals(StubServer.str(done, "ModuleIndexID"))) {
					throw new Fail("已经收藏过了");
				}
			}
			JsonObject a = article(s, item);
			JsonObject row = new JsonObject();
			row.addProperty("ID", s.nextId("collects", "ID"));
			row.addProperty("PersonalID", me);
			row.addProperty("CollectPic", StubServer.str(a, "RSSPic"));
			row.addProperty("ShowPic", StubServer.str(type(s, item), "RSSTypePic"));
			row.addProperty("ShowName", StubServer.str(a, "SendName"));
			row.addProperty("CreateTime", StubServer.date(System.currentTimeMillis()));
			row.addProperty("CollectText", StubServer.str(a, "RSSTitle"));
			row.addProperty("CollectUrl", StubServer.str(a, "ShowTextURL"));
			row.addProperty("ModuleID", "rss");
			row.addProperty("ModuleIndexID", StubServer.str(item, "RSSID"));
			s.table("collects").add(row);
			return true;
		});

		s.page("/RSSInfo/pic.png", c -> new Raw(s.seedFile("default-g.png"), "image/png"));
		// The site's page of an article: a header the app strips, the picture, the text.
		s.page("/RSSInfo/Article", c -> {
			JsonObject item = s.find("rssItems", "RSSID", c.p("RSSID"));
			if (item == null) {
				throw new IllegalArgumentException("no article " + c.p("RSSID"));
			}
			JsonObject a = article(s, item);
			return new Raw("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + StubServer.str(a, "RSSTitle")
					+ "</title><style>h2{color:#333}</style></head><body><header><a href=\"" + StubServer.DATA + "\">果果树资讯</a></header><h2>"
					+ StubServer.str(a, "RSSTitle") + "</h2><p>" + StubServer.str(a, "SendName") + "</p><img src=\""
					+ StubServer.str(a, "RSSPic") + "\"/><p>" + StubServer.str(item, "RSSText") + "</p></body></html>",
					"text/html; charset=utf-8");
		});
	}

	/** The articles of a type, newest (highest RSSID) first. */
	static List<JsonObject> items(StubServer s, String typeId) {
		return StubServer.newest(s.where("rssItems", "RSSTypeID", typeId), "RSSID", 0, Integer.MAX_VALUE);
	}

	static JsonObject type(StubServer s, JsonObject item) {
		return s.find("rssTypes", "RSSTypeID", StubServer.str(item, "RSSTypeID"));
	}

	/** An article as MyInformation reads it. */
	static JsonObject article(StubServer s, JsonObject item) {
		JsonObject a = new JsonObject();
		for (String key : new String[] { "RSSID", "RSSTypeID", "RSSTitle", "RSSIntro", "SendName", "SendID" }) {
			a.add(key, item.get(key));
		}
		String pic = StubServer.str(item, "RSSPic");
		a.addProperty("RSSPic", pic.isEmpty() ? PICTURE : pic);
		a.addProperty("CreateTime", StubServer.date(item.get("CreateTime").getAsLong()));
		a.addProperty("ShowTextURL", ARTICLE + StubServer.str(item, "RSSID"));
		a.add("RSSIndex", type(s, item).get("RSSIndex"));
		return a;
	}
}
