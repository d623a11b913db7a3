/*
 * Wraps a REST response made of a success flag, a message and a "result" field. The caller picks
 * the model type and reads "result" either as one object or as an array.
 */
package cn.alrino.ggs.interact.model;

import cn.alrino.ggs.model.JSONModel;

import org.json.JSONObject;

public class RestResult extends JSONModel {

	public RestResult(JSONObject obj) {
		super(obj);
	}

	public boolean success() {
		return getBoolean("success");
	}

	public String msg() {
		return getString("msg");
	}

	public <T> T getObj(Class<T> clazz) {
		return getModel("result", clazz);
	}
	
	public <T> T[] getArray(Class<T> clazz) {
		return getModelArray("result", clazz);
	}

}
