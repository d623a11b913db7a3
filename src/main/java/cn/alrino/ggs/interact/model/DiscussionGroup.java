/*
 * Wraps a chat room's JSON, with room key, title, type, role, creator and member list. It also
 * holds a local new-message flag that is written back into the same JSON. The room's XMPP address
 * comes from ChatConn.toJID using the room key.
 */
package cn.alrino.ggs.interact.model;

import cn.alrino.ggs.interact.service.ChatConn;
import cn.alrino.ggs.model.JSONModel;
import cn.alrino.ggs.util.DebugUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionGroup extends JSONModel {

	public DiscussionGroup(JSONObject obj) {
		super(obj);
	}

	public boolean hasNewMessage() {
		return getBoolean("HasNewMessage");
	}
	
	public void setHasNewMessage(boolean b) {
		try {
			getRaw().put("HasNewMessage", b);
		} catch (JSONException e) {
			DebugUtils.e(e);
		}
	}
	
	/**
	 * The check walks getMembers and compares each member's Openid exactly, with case counting,
	 * and stops at the first match.
	 */
	public boolean contains(String openid) {
		boolean result = false;
		
		FriendInfo[] fis = getMembers();
		for (FriendInfo fi : fis) {
			if (fi.getOpenid().equals(openid)) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	public boolean isClassGroup() {
		return getBoolean("isClassGroup");
	}

	public String getJID() {
		// The true flag passed to ChatConn.toJID marks the key as a room address rather than a
		// user address.
		return ChatConn.toJID(getRoomKey(), true);
	}

	public String getRoomKey() {
		return getString("roomKey");
	}

	public String getRoomTitle() {
		return getString("roomTitle");
	}

	public String getRoomIntroduction() {
		return getString("roomIntroduction");
	}

	public int getRoomType() {
		return getInt("roomType");
	}

	public String getRoomTypeName() {
		return getString("roomTypeName");
	}

	public int getRoomRole() {
		return getInt("roomRole");
	}

	public String getCreatedUserOpenId() {
		return getString("createdUserOpenId");
	}

	public FriendInfo[] getMembers() {
		return getModelArray("members", FriendInfo.class);
	}
	
	public String toString() {
		return getRoomTitle() + "[" + getRoomKey() + "]";
	}
	
}
