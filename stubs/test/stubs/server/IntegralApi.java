/*
 * Stand-in (test scope): the points mall's REST calls under GgsInfomation/OpenApiIntegral (balance,
 * goods, incomes, purchases, shipping addresses with their province / city / district lists, task
 * rules) and the withdraw-cash page. The balance is the user's incomes (integralIncome, which the
 * share reward AddIntegralInCome and finished tasks add) less the purchases (integralExpend).
 * Part of StubServer.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer.Call;
import stubs.server.StubServer.Fail;
import stubs.server.StubServer.Raw;

public class IntegralApi {

	static final String SERVICE = "GgsInfomation/OpenApiIntegral";

	public static void register(final StubServer s) {
		s.rest(SERVICE, "GetCurrentIntegral", c -> {
			String me = c.userId();
			int earned = 0;
			for (JsonObject in : s.where("integralIncome", "PersonalID", me)) {
				earned += in.get("Integral").getAsInt();
			}
			JsonObject level = null;
			for (JsonObject l : s.where("integralLevels", null, null)) {
				if (earned >= l.get("min").getAsInt()) {
					level = l;
				}
			}
			JsonObject r = new JsonObject();
			r.addProperty("integraId", me);
			r.addProperty("integraSum", balance(s, me));
			r.addProperty("levelId", level == null ? "" : StubServer.str(level, "levelId"));
			r.addProperty("levelName", level == null ? "" : StubServer.str(level, "levelName"));
			r.addProperty("openId", me);
			return r;
		});
		s.rest(SERVICE, "GetGoodsList", c -> {
			c.user();
			JsonArray goods = new JsonArray();
			for (JsonObject g : s.where("goods", null, null)) {
				if (!"1".equals(StubServer.str(g, "goodsIsDelete"))) {
					goods.add(g);
				}
			}
			return goods;
		});
		s.rest(SERVICE, "GetintegralInComeList", c -> {
			JsonArray list = new JsonArray();
			for (JsonObject in : newestFirst(s.where("integralIncome", "PersonalID", c.userId()))) {
				JsonObject rule = s.find("integralRules", "ruleId", StubServer.str(in, "RuleId"));
				JsonObject o = new JsonObject();
				o.addProperty("offDate", date(in));
				o.addProperty("offTheRuleName", rule == null ? "" : StubServer.str(rule, "offRuleName"));
				o.add("integraCount", in.get("Integral"));
				list.add(o);
			}
			return list;
		});
		s.rest(SERVICE, "GetIntegralExpendList", c -> {
			JsonArray list = new JsonArray();
			for (JsonObject e : newestFirst(s.where("integralExpend", "PersonalID", c.userId()))) {
				JsonObject good = s.find("goods", "goodsId", StubServer.str(e, "goodsId"));
				JsonObject o = new JsonObject();
				o.addProperty("expendDate", date(e));
				o.addProperty("expendGoodName", StubServer.str(good, "goodsName"));
				o.add("integralExpendCount", e.get("Integral"));
				o.addProperty("goodUrl", StubServer.str(good, "goodsImgUrl"));
				o.add("orderType", e.get("orderType"));
				o.add("logisticsInfoId", e.get("logisticsInfoId"));
				list.add(o);
			}
			if (list.size() == 0) {
				throw new Fail("没有支出记录");
			}
			return list;
		});
		s.rest(SERVICE, "GetUserLogisticsInfoList", c -> {
			JsonArray list = new JsonArray();
			for (JsonObject a : s.where("logisticsInfo", "PersonalID", c.userId())) {
				list.add(a);
			}
			return list;
		});
		s.rest(SERVICE, "GetUserLogisticsInfoById", c -> {
			JsonObject a = address(s, c, c.p("logisticsInfoId"));
			JsonObject o = new JsonObject();
			o.add("consignee", a.get("Consignee"));
			o.add("phone", a.get("Phone"));
			o.add("detailedAddress", a.get("DetailedAddress"));
			return o;
		});
		s.rest(SERVICE, "AddUserLogisticsInfo", c -> {
			String me = c.userId();
			JsonObject a = JsonParser.parseString(c.p("jsonUserLogisticsInfo")).getAsJsonObject();
			for (String key : new String[] { "LogisticsInfoId", "Consignee", "Phone", "ProvinceId", "Cityid", "RegionId", "DetailedAddress" }) {
				if (StubServer.str(a, key).isEmpty()) {
					throw new Fail("收货地址信息不完整");
				}
			}
			a.addProperty("PersonalID", me);
			s.table("logisticsInfo").add(a);
			return new Raw("{\"success\":true,\"msg\":\"添加收货地址成功\"}", "application/json; charset=utf-8");
		});
		s.rest(SERVICE, "AddIntegralExpend", c -> {
			String me = c.userId();
			JsonObject order = JsonParser.parseString(c.p("jsonIntegralExpend")).getAsJsonObject();
			JsonObject good = s.find("goods", "goodsId", StubServer.str(order, "goodsId"));
			if (good == null) {
				throw new Fail("商品不存在");
			}
			address(s, c, StubServer.str(order, "logisticsInfoId"));
			int price = good.get("price").getAsInt();
			if (balance(s, me) < price) {
				throw new Fail("余额不足");
			}
			JsonObject e = new JsonObject();
			e.addProperty("ID", s.table("integralExpend").size() + 1);
			e.addProperty("PersonalID", me);
			e.add("goodsId", good.get("goodsId"));
			e.add("logisticsInfoId", order.get("logisticsInfoId"));
			e.addProperty("Integral", price);
			e.addProperty("CreateTime", System.currentTimeMillis());
			e.addProperty("orderType", "0");
			s.table("integralExpend").add(e);
			return true;
		});
		s.rest(SERVICE, "GetIntegralRuleTypeList", c -> {
			c.user();
			return s.table("integralRuleTypes");
		});
		s.rest(SERVICE, "GetIntegralRuleListByType", c -> {
			String me = c.userId();
			if (s.find("integralRuleTypes", "IntegralRuleTypeId", c.p("integralRuleTypeId")) == null) {
				throw new Fail("没有该任务类型");
			}
			JsonArray list = new JsonArray();
			for (JsonObject rule : s.where("integralRules", "IntegralRuleTypeId", c.p("integralRuleTypeId"))) {
				JsonObject o = rule.deepCopy();
				o.addProperty("offCount", Math.min(done(s, me, rule), rule.get("ruleSum").getAsInt()));
				list.add(o);
			}
			return list;
		});
		s.rest(SERVICE, "GetProvince", c -> areas(s, c, null, "1", "ProvinceId", "ProvinceName"));
		s.rest(SERVICE, "GetCityByProvince", c -> areas(s, c, c.p("provinceId"), "2", "Cityid", "CityName"));
		s.rest(SERVICE, "GetRegionByCityId", c -> areas(s, c, c.p("cityId"), "3", "RegionId", "RegionName"));

		s.page("/GgsInfomation/OpenApiWithdrawCash/ToAddWithdrawCash", c -> {
			JsonObject user = s.userByToken(c.p("accesstoken"));
			if (user == null) {
				return "<html><body>登录已失效，请重新登录</body></html>";
			}
			return "<html><head><meta charset=\"utf-8\"><title>提现申请</title></head><body><p>"
					+ StubServer.str(user, "PersonalName") + "，您的可提现余额：" + balance(s, StubServer.str(user, "PersonalID"))
					+ "元</p><form method=\"post\"><input type=\"number\" name=\"amount\"/><input type=\"submit\" value=\"申请提现\"/></form></body></html>";
		});
	}

	/**
	 * Records the income of a finished task on its rule for the user; gives the row, or null when
	 * the rule is missing or the user has finished it ruleSum times already.
	 */
	static JsonObject income(StubServer s, String personalId, JsonObject rule) {
		if (rule == null) {
			return null;
		}
		if (done(s, personalId, rule) >= rule.get("ruleSum").getAsInt()) {
			return null;
		}
		JsonObject row = new JsonObject();
		row.addProperty("ID", s.nextId("integralIncome", "ID"));
		row.addProperty("PersonalID", personalId);
		row.addProperty("RuleId", StubServer.str(rule, "ruleId"));
		row.addProperty("Integral", rule.get("integralBase").getAsInt() * rule.get("multiple").getAsInt());
		row.addProperty("CreateTime", System.currentTimeMillis());
		s.table("integralIncome").add(row);
		return row;
	}

	/** How many times the user has finished the rule's task. */
	static int done(StubServer s, String personalId, JsonObject rule) {
		return s.where("integralIncome", "PersonalID", personalId, "RuleId", StubServer.str(rule, "ruleId")).size();
	}

	/** The user's incomes less the user's purchases. */
	public static int balance(StubServer s, String personalId) {
		int sum = 0;
		for (JsonObject in : s.where("integralIncome", "PersonalID", personalId)) {
			sum += in.get("Integral").getAsInt();
		}
		for (JsonObject e : s.where("integralExpend", "PersonalID", personalId)) {
			sum -= e.get("Integral").getAsInt();
		}
		return sum;
	}

	/** One of the caller's own addresses; another's or an unknown one is refused. */
	static JsonObject address(StubServer s, Call c, String id) {
		JsonObject a = s.find("logisticsInfo", "LogisticsInfoId", id);
		if (a == null || !StubServer.str(a, "PersonalID").equals(c.userId())) {
			throw new Fail("收货地址不存在");
		}
		return a;
	}

	/** The areas of a level under a parent, by code, in the keys the picker reads. */
	static JsonArray areas(StubServer s, Call c, String parent, String level, String idKey, String nameKey) {
		c.user();
		JsonArray list = new JsonArray();
		List<JsonObject> areas = new ArrayList<JsonObject>(s.where("areas", "AreaLevel", level));
		areas.sort((x, y) -> StubServer.str(x, "AreaCode").compareTo(StubServer.str(y, "AreaCode")));
		for (JsonObject a : areas) {
			if (parent == null || parent.equals(StubServer.str(a, "PrentCode"))) {
				JsonObject o = new JsonObject();
				o.add(idKey, a.get("AreaCode"));
				o.add(nameKey, a.get("AreaName"));
				list.add(o);
			}
		}
		return list;
	}

	static List<JsonObject> newestFirst(List<JsonObject> rows) {
		List<JsonObject> sorted = new ArrayList<JsonObject>(rows);
		sorted.sort((a, b) -> Long.compare(b.get("CreateTime").getAsLong(), a.get("CreateTime").getAsLong()));
		return sorted;
	}

	/** The dates these lists carry, which the app reads only in this form. */
	static String date(JsonObject row) {
		return "/Date(" + row.get("CreateTime").getAsLong() + "+0800)/";
	}
}
