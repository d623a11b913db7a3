/*
 * Wraps a JSON object holding a friend list under "Friends", together with a group name and a
 * numeric group type.
 */
package cn.alrino.ggs.interact.model;

import cn.alrino.ggs.model.JSONModel;
import cn.alrino.ggs.model.ShowPersonal;

import org.json.JSONObject;

public class ChatModel extends JSONModel {

	public ChatModel(JSONObject obj) {
		super(obj);
	}
	
	public ShowPersonal[] getFriends() {
		return getModelArray("Friends", ShowPersonal.class);
	}
	
	public String getGroupName() {
		return getString("GroupName");
	}

	public int getGroupType() {
		return getInt("GroupType");
	}
	
}
