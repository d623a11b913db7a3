/*
 * Read-only view over one feed category held as a JSON object. Each getter reads one fixed key
 * through the inherited JSONModel accessors.
 */
package cn.alrino.ggs.info.model;

import cn.alrino.ggs.model.JSONModel;

import org.json.JSONObject;

public class InformationType extends JSONModel {

	public InformationType(JSONObject json) {
		super(json);
	}

	public String getRSSTypeID(){
		return getString("RSSTypeID");
	}

	public String getRSSTypeName(){
		return getString("RSSTypeName");
	}

	public int getRSSIndex(){
		return getInt("RSSIndex");
	}

	public String getRSSTypePic(){
		return getString("RSSTypePic");
	}

	public String getRSSTypeIntro(){
		return getString("RSSTypeIntro");
	}
	public String getNewTitle(){
		return getString("NewTitle");
	}

	/**
	 * Read as an int here, while MyInformation reads the same NewCount key as a String.
	 */
	public int getNewCount(){
		return getInt("NewCount");
	}
}
