/*
 * Wraps one group from the friend list, which is either the "myfriends" group or a class group. It
 * reads and rewrites its GroupMembers array, and it can turn a class group into a DiscussionGroup
 * or a ParentMeeting for use as a chat room. Member lists can leave out the logged-in user, taken
 * from the cached LoginModel, and can put online members first by asking the shared ChatConn for
 * presence.
 */
package cn.alrino.ggs.interact.model;

import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.interact.service.ChatConn;
import cn.alrino.ggs.model.JSONModel;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListGroup extends JSONModel {

	/**
	 * A match is either an exact Openid or a JID that is equal when case is ignored. The break
	 * only leaves the inner loop, so the other groups are still scanned, but the result stays true
	 * once any match is found.
	 */
	public static boolean contains(FriendListGroup[] fgs, String openid) {
		boolean result = false;
		
		for (FriendListGroup fg : fgs) {
			FriendInfo[] fis = fg.getGroupMembers(true, false);
			for (FriendInfo fi : fis) {
				if (fi.getOpenid().equals(openid) || fi.getJID().equalsIgnoreCase(openid)) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * The shared connection is captured when the object is built and is only used for presence
	 * checks in getGroupMembers.
	 */
	private ChatConn mConn = ChatConn.getInstance();

	public FriendListGroup(JSONObject obj) {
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
	
	/**
	 * Only class groups convert. The room fields the group lacks are filled with empty strings and
	 * zeros, and the members, including the current user, are copied as their raw JSON.
	 */
	public DiscussionGroup toDiscussionGroup() {
		if (!isClassGroup()) {
			throw new UnsupportedOperationException("non-class group cannot be converted to discussion group");
		}
		
		JSONObject json = new JSONObject();
		try {
			json.put("isClassGroup", isClassGroup());
			json.put("roomKey", getGroupKey());
			json.put("roomTitle", getGroupName());
			json.put("roomIntroduction", "");
			json.put("roomType", 0);
			json.put("roomTypeName", "");
			json.put("roomRole", 0);
			json.put("createdUserOpenId", "");
			
			JSONArray ja = new JSONArray();
			FriendInfo[] fis = getGroupMembers(true, false);
			for (FriendInfo fi : fis) {
				ja.put(fi.getRaw());
			}
			json.put("members", ja);
			
			return new DiscussionGroup(json);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public ParentMeeting toParentGroup() {
		if (!isClassGroup()) {
			throw new UnsupportedOperationException("non-class group cannot be converted to discussion group");
		}
		
		JSONObject json = new JSONObject();
		try {
			json.put("isClassGroup", isClassGroup());
			// The "_ParMet" suffix gives the parent meeting a different room key from the class's
			// discussion room, so a group key "c1" becomes "c1_ParMet".
			json.put("roomKey", getGroupKey() + "_ParMet");
			json.put("roomTitle", getGroupName());
			json.put("roomIntroduction", "");
			json.put("roomType", 0);
			json.put("roomTypeName", "");
			json.put("roomRole", 0);
			json.put("createdUserOpenId", "");
			
			JSONArray ja = new JSONArray();
			FriendInfo[] fis = getGroupMembers(true, false);
			for (FriendInfo fi : fis) {
				ja.put(fi.getRaw());
			}
			json.put("members", ja);
			
			return new ParentMeeting(json);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public boolean isClassGroup() {
		// Any key other than "myfriends" counts as a class group.
		return !getGroupKey().equals("myfriends");
	}

	public String getGroupKey() {
		return getString("GroupKey");
	}

	public String getGroupName() {
		return getString("GroupName");
	}
	
	/**
	 * The stored member array is replaced as a whole by one built from each member's raw JSON.
	 */
	public void replaceGroupMembers(FriendInfo[] fis) {
		JSONArray ja = new JSONArray();
		for (FriendInfo fi : fis) {
			ja.put(fi.getRaw());
		}
		
		try {
			getRaw().put("GroupMembers", ja);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public FriendInfo[] getGroupMembers(boolean withSelf, boolean withPresence) {
		// The cached LoginModel is read below in every call, and the self filter needs it.
		FriendInfo[] fis = getModelArray("GroupMembers", FriendInfo.class);
		
		LoginModel lm = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class);
		
		List<FriendInfo> onlines = new ArrayList<FriendInfo>();
		List<FriendInfo> offlines = new ArrayList<FriendInfo>();
		// result points at the onlines list, so without presence every member goes into onlines in
		// its original order, and offlines stays empty.
		List<FriendInfo> result = onlines;
        for (FriendInfo fi : fis) {
        	if (!withSelf && fi.getOpenid().equalsIgnoreCase(lm.getPersonalModel().getPersonalID())) {
        		continue;
        	}
        	
        	if (withPresence) {
        		if (mConn.isOnline(fi.getJID())) {
        			onlines.add(fi);
        		} else {
        			offlines.add(fi);
        		}
        	} else {
        		result.add(fi);
        	}
		}
        // With presence, the offline members are added after the online ones: members A (online),
        // B (offline) and C (online) come back as [A, C, B].
        onlines.addAll(offlines);
        
        return result.toArray(new FriendInfo[0]);
	}
	
}
