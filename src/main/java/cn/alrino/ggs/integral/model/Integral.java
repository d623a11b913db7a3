/*
 * Wraps a points record as JSON, reading and writing fixed keys through JSONModel.
 */
package cn.alrino.ggs.integral.model;

import cn.alrino.ggs.model.JSONModel;

import org.json.JSONObject;

/**
 * 积分
 */
public class Integral extends JSONModel{

	public Integral(JSONObject json) {
		super(json);
	}
	/**
	 * 唯一标识
	 */
	public String getIntegralId(){
		return getString("integraId");
	}
	/**
	 * 积分总数
	 */
	public String getIntegralSum(){
		// A literal "null" string total reads as "0".
		return getString("integraSum").equals("null") ? "0" : getString("integraSum");
	}
	
	/**
	 * Writes the same key that getIntegralSum reads, so a later get returns this value.
	 */
	public void setIntegralSum(String value){
		putString("integraSum", value);
	}
	/**
	 * 积分级别
	 */
	public String getLevelId(){
		return getString("levelId");
	}
	
	public String getLevelName(){
		return getString("levelName");
	}
	public String getopenId(){
		return getString("openId");
	}
}
