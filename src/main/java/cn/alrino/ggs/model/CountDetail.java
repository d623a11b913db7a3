/*
 * Wraps one statistic entry with a display name, key, numeric value, creation time and current and
 * previous ranking, and orders entries by that value.
 */
package cn.alrino.ggs.model;

import java.util.Date;

import org.json.JSONObject;

public class CountDetail extends JSONModel implements
		Comparable<CountDetail> {

	public CountDetail(JSONObject obj) {
		super(obj);
	}

	public String getShowName() {
		return getString("ShowName");
	}

	public String getKey() {
		return getString("Key");
	}

	public double getValuse() {
		return getDouble("Valuse");
	}

	public Date getCreateTime() {
		return getDate("CreateTime");
	}

	public int getCurtRanking() {
		return getInt("CurtRanking");
	}

	public int getLastRanking() {
		return getInt("LastRanking");
	}

	/**
	 * Ascending by value, so sorting puts the smallest first; an absent value reads as 0 and sorts
	 * with the zeros.
	 */
	@Override
	public int compareTo(CountDetail another) {
		return Double.compare(getValuse(), another.getValuse());
	}

}
