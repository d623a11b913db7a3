/*
 * Wraps a contact's JSON profile with id, names, face, type and flags. The UI state fields
 * HasNewMessage, NewMessageCount and IsChecked are written back into that same JSON through
 * getRaw. A put that fails is logged and ignored, not thrown.
 */
package cn.alrino.ggs.interact.model;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.model.JSONModel;
import cn.alrino.ggs.util.DebugUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendInfo extends JSONModel {

	public FriendInfo(JSONObject obj) {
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

	public int getNewMessageCount() {
		return getInt("NewMessageCount");
	}
	
	public void setNewMessageCount(int newMessageCount) {
		try {
			getRaw().put("NewMessageCount", newMessageCount);
		} catch (JSONException e) {
			DebugUtils.e(e);
		}
	}
	
	public boolean isChecked() {
		return getBoolean("IsChecked");
	}
	
	public void setChecked(boolean isChecked) {
		try {
			getRaw().put("IsChecked", isChecked);
		} catch (JSONException e) {
			DebugUtils.e(e);
		}
	}
	
	public String getOpenid() {
		return getString("Openid");
	}
	
	public String getJID() {
		// The id is lower-cased before the chat domain is appended, so an Openid of "AbC" gives
		// "abc@" plus Config.CHAT_DOMAIN. Comparisons against these JIDs therefore have to ignore
		// case.
		return getOpenid().toLowerCase() + "@" + Config.CHAT_DOMAIN;
	}

	public String getUserNo() {
		return getString("UserNo");
	}

	public String getGender() {
		return getString("Gender");
	}

	public int getUserType() {
		return getInt("UserType");
	}

	public String getRealName() {
		return getString("RealName");
	}

	public String getDisplayName() {
		return getString("DisplayName");
	}

	public int getFaceType() {
		return getInt("FaceType");
	}

	public String getFace() {
		return getString("Face");
	}

	public String getSignature() {
		return getString("Signature");
	}

	public int getIntegrl() {
		return getInt("Integrl");
	}

	public boolean isManager() {
		return getBoolean("IsManager");
	}

	public boolean isCreated() {
		return getBoolean("IsCreated");
	}
	
}
