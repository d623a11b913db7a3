package cn.alrino.ggs.interact.model;

/**
 * The kind of a chat message. The ordinal is sent as "type" and stored in the local database,
 * whose queries read 1 to 3 as chat records and 4 to 12 as system messages, so keep this order.
 */
public enum ChatMessageType {
	NONE,
	TEXT,
	IMAGE,
	VOICE,
	FRIEND_REQUEST,
	FRIEND_ACCEPT,
	FRIEND_REFUSE,
	GROUP_INVITE_REQUEST,
	GROUP_INVITE_REFUSE,
	GROUP_MEMBER_BAN,
	GROUP_MEMBER_QUIT,
	GROUP_DISSOLVE,
	PARENT_MEETING_UPDATE;

	/**
	 * The inverse of ordinal(). Returns null for a value that names no type.
	 */
	public static ChatMessageType of(int value) {
		ChatMessageType[] types = values();
		return value >= 0 && value < types.length ? types[value] : null;
	}
}
