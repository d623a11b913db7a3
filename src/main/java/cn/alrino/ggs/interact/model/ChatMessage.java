/*
 * Builds and reads the JSON chat payloads that travel as message bodies. The static factories all
 * start from newMessage, which stamps a fresh id, the send time and the logged-in sender's details
 * taken from the cache. Each factory then adds type-specific fields: text content, Base64 file
 * data, or "groupId$$groupName" for group and meeting shake messages. extract turns a received
 * Message body back into a ChatMessage, and the getters read fields from the wrapped JSON.
 */
package cn.alrino.ggs.interact.model;

import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.model.JSONModel;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.PersonalModel;
import cn.alrino.ggs.util.DebugUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage extends JSONModel {

	/**
	 * The content is set to an empty string so that getContent and the group parsers still find a
	 * value.
	 */
	public static ChatMessage newFriendShakeProtocol(ChatMessageType shakeType, String toUserId) {
		try {
			JSONObject json = newMessage(shakeType, ChatType.NONE, toUserId);
			json.put("content", "");
			
			return new ChatMessage(json);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static ChatMessage newGroupShakeProtocol(ChatMessageType shakeType, String toUserId, String groupId, String groupName) {
		try {
			JSONObject json;
			// A dissolve notice is addressed to the group id rather than to a user, so toUserId is
			// ignored for that type.
			if (shakeType == ChatMessageType.GROUP_DISSOLVE) {
				json = newMessage(shakeType, ChatType.NONE, groupId);
			} else {
				json = newMessage(shakeType, ChatType.NONE, toUserId);
			}
			
			// getGroupId and getGroupName split this value back apart on the first "$$".
			json.put("content", groupId + "$$" + groupName);
			
			return new ChatMessage(json);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static ChatMessage newParentMeetingShakeProtocol(ChatMessageType shakeType, String toUserId, String groupId, String groupName) {
		try {
			JSONObject json = newMessage(shakeType, ChatType.NONE, toUserId);
			json.put("content", groupId + "$$" + groupName);
			
			return new ChatMessage(json);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static ChatMessage newTextMessage(ChatType chatType, String toUserId, String text) {
		try {
			JSONObject json = newMessage(ChatMessageType.TEXT, chatType, toUserId);
			
			json.put("content", text);
			
			return new ChatMessage(json);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static ChatMessage newImageMessage(ChatType chatType, String toUserId, byte[] fileBuf) {
		try {
			JSONObject json = newMessage(ChatMessageType.IMAGE, chatType, toUserId);
			
			// The file name is a random UUID with a .jpg suffix, so repeated sends of the same
			// bytes never share a name; fileSize is the raw byte count, not the length of the
			// Base64 text.
			json.put("fileName", UUID.randomUUID() + ".jpg");
			json.put("fileSize", fileBuf.length);
			json.put("fileData", Base64.encodeBytes(fileBuf));
			
			return new ChatMessage(json);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static ChatMessage newVoiceMessage(ChatType chatType, String toUserId, byte[] fileBuf, int timeLen) {
		try {
			JSONObject json = newMessage(ChatMessageType.VOICE, chatType, toUserId);
			
			json.put("fileName", UUID.randomUUID() + ".amr");
			json.put("fileSize", fileBuf.length);
			json.put("fileData", Base64.encodeBytes(fileBuf));
			// timeLen is stored exactly as passed, and getTimeLen reads it back.
			json.put("timeLen", timeLen);
			
			return new ChatMessage(json);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
	
	private static JSONObject newMessage(ChatMessageType type, ChatType chatType, String toUserId) {
		// A LoginModel must already be cached before any factory runs, because the sender fields
		// come from it.
		PersonalModel pm = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class).getPersonalModel();
		String fromUserId = pm.getPersonalID();
		String fromUserName = pm.getPersonalName();
		int fromUserType = pm.getPersonalType();
		String fromUserFace = pm.getPersonalPic();
		
		JSONObject json = new JSONObject();
		try {
			json.put("messageId", UUID.randomUUID().toString());
			// The type and chat type are stored as enum ordinals, so reordering either enum's
			// constants changes the numbers sent and read back through of().
			json.put("type", type.ordinal());
			// The time is formatted without a zone in the JVM default time zone, for example
			// "2020-01-02 03:04:05", and getTimeSend parses it with the same pattern.
			json.put("timeSend", createDateFormat().format(new Date()));
			json.put("fromUserId", fromUserId);
			json.put("fromUserName", fromUserName);
			json.put("fromUserType", fromUserType);
			json.put("fromUserFace", fromUserFace);
			json.put("chatType", chatType.ordinal());
			json.put("toUserId", toUserId);
			
			return json;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns null when the body is missing (a room's subject) or not valid JSON, so callers must
	 * check for null.
	 */
	public static ChatMessage extract(Message m) {
		String body = m.getBody();
		if (body == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(body);
			return new ChatMessage(json);
		} catch (JSONException e) {
			DebugUtils.e(e);
			
			return null;
		}
	}
	
	/**
	 * The result is true only for one-on-one chats whose two ends are exactly these ids in either
	 * direction, so a message from A to B matches (A, B) and also (B, A).
	 */
	public static boolean between(ChatMessage cm, String userId1, String userId2) {
		boolean result = false;
		if (cm.getChatType() == ChatType.ONE_ON_ONE) {
			String fromUserId = cm.getFromUserId();
			String toUserId = cm.getToUserId();
			
			if ((fromUserId.equals(userId1) && toUserId.equals(userId2)) || (fromUserId.equals(userId2) && toUserId.equals(userId1))) {
				result = true;
			}
		}
		
		return result;
	}
	
	public ChatMessage(JSONObject obj) {
		super(obj);
	}
	
	/**
	 * Any decoded type other than TEXT, IMAGE or VOICE counts as a control message; an undecodable
	 * type gives false.
	 */
	public boolean isShakeProtocol() {
		ChatMessageType cmType = getType();
		return cmType != null && cmType != ChatMessageType.TEXT
				&& cmType != ChatMessageType.IMAGE && cmType != ChatMessageType.VOICE;
	}
	
	public String getGroupId() {
		String content = getContent();
		// Without a limit the split returns every piece, and index 0 is the id: "g1$$Math" gives
		// "g1".
		return content.contains("$$") ? content.split("\\$\\$")[0] : "";
	}
	
	public String getGroupName() {
		String content = getContent();
		// The limit of 2 keeps the rest intact, so "g1$$A$$B" gives the name "A$$B"; content
		// without "$$" gives "".
		return content.contains("$$") ? content.split("\\$\\$", 2)[1] : "";
	}

	public int getId() {
		return getInt("id");
	}
	
	public String getMessageId() {
		return getString("messageId");
	}

	public ChatMessageType getType() {
		return ChatMessageType.of(getInt("type"));
	}

	public ChatType getChatType() {
		return ChatType.of(getInt("chatType"));
	}
	
	public String getFromUserId() {
		return getString("fromUserId");
	}
	
	public String getFromUserName() {
		return getString("fromUserName");
	}
	
	public int getFromUserType() {
		return getInt("fromUserType");
	}
	
	public String getFromUserFace() {
		return getString("fromUserFace");
	}
	
	public String getToUserId() {
		return getString("toUserId");
	}
	
	public String getContent() {
		return getString("content");
	}
	
	public String getFileName() {
		return getString("fileName");
	}
	
	public int getFileSize() {
		return getInt("fileSize");
	}
	
	public String getFileData() {
		return getString("fileData");
	}
	
	public void clearFileData() {
		try {
			// With org.json, putting null removes the key, which frees the Base64 payload once it
			// is no longer needed.
			getRaw().put("fileData", null);
		} catch (JSONException e) {
			DebugUtils.e(e);
		}
	}
	
	public int getTimeLen() {
		return getInt("timeLen");
	}
	
	/**
	 * The result is null if timeSend does not match the yyyy-MM-dd HH:mm:ss pattern.
	 */
	public Date getTimeSend() {
		Date date = null;
		try {
			date = createDateFormat().parse(getString("timeSend"));
		} catch (ParseException e) {
			DebugUtils.e(e);
		}
		
		return date;
	}
	
	public String getTimeSendString() {
		return getString("timeSend");
	}
	
	/**
	 * A new instance is made on each call because SimpleDateFormat is not thread-safe and must not
	 * be shared.
	 */
	private static DateFormat createDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
	
	/**
	 * The file data is left out so that logging a message never prints the whole Base64 payload.
	 */
	public String toString() {
		return "ChatMessage ["
				+ "type=" + getType()
				+ ", fromUserId=" + getFromUserId()
				+ ", toUserId=" + getToUserId()
				+ ", content=" + getContent()
				+ ", fileName=" + getFileName()
				+ ", fileData=(ignored)"
				+ ", timeLen=" + getTimeLen()
				+ ", timeSend=" + getTimeSendString()
				+ "]";
	}

}
