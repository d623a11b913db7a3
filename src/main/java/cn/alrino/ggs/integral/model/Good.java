/*
 * Wraps one goods JSON object and exposes its fields through JSONModel getters, each reading a
 * fixed key such as "goodsId" or "cDate".
 */
package cn.alrino.ggs.integral.model;

import cn.alrino.ggs.model.JSONModel;

import java.util.Date;

import org.json.JSONObject;

/**
 * 商品
 *
 */
public class Good extends JSONModel{

	public Good(JSONObject json) {
		super(json);
	}
	
	/**
	 * 商品ID
	 */
	public String getGoodId(){
		return getString("goodsId");
	}
	
	/**
	 * 商品创建时间
	 */
	public Date getCreateDate(){
		return getDate("cDate");
	}
	
	/**
	 * 商品详情
	 */
	public String getGoodDetail(){
		return getString("goodsDetail");
	}
	
	/**
	 * 商品名称
	 */
	public String getGoodName(){
		return getString("goodsName");
	}
	
	/**
	 * 商品是否删除
	 */
	public String getGoodIsDelete(){
		return getString("goodsIsDelete");
	}
	
	/**
	 * 商品价格
	 */
	public String getGoodPrice(){
		// A literal "null" string price becomes "0", so callers always receive a displayable
		// number string.
		return getString("price").equals("null") ? "0" : getString("price");
	}
	
	/**
	 * 商品简介
	 */
	public String getGoodSummary(){
		return getString("summary");
	}
	
	/**
	 * 商品图片链接
	 */
	public String getGoodImageUrl(){
		return getString("goodsImgUrl");
	}
}
