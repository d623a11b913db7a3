/*
 * Wraps one dictionary entry with a key and a display value; toString returns the value so list
 * views can show it directly.
 */
package cn.alrino.ggs.interact.model;

import cn.alrino.ggs.model.JSONModel;

import org.json.JSONObject;

public class DiscussionGroupType extends JSONModel {

	public DiscussionGroupType(JSONObject obj) {
		super(obj);
	}

	public String getDictKey() {
		return getString("DictKey");
	}

	public String getDictValue() {
		return getString("DictValue");
	}

	public String toString() {
		return getDictValue();
	}

}
