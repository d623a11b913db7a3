/*
 * Wraps a response with the flag Boo, the text Mess and the payload Obj, which is read either as
 * one model or as an array of the given class.
 */
package cn.alrino.ggs.model;

import org.json.JSONObject;

public class TipsModel extends JSONModel {

	public TipsModel(JSONObject obj) {
		super(obj);
	}

	public boolean getBoo() {
		return getBoolean("Boo");
	}

	public String getMess() {
		return getString("Mess");
	}

	public <T> T getObj(Class<T> clazz) {
		return getModel("Obj", clazz);
	}

	public <T> T[] getArray(Class<T> clazz) {
		return getModelArray("Obj", clazz);
	}

}
