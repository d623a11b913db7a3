package cn.alrino.ggs.interact.model;

/**
 * Where a chat message goes. The ordinal is sent as "chatType" and stored in the local database,
 * whose queries read 1 as one-on-one and 2 or 3 as room messages, so keep this order.
 */
public enum ChatType {
	NONE,
	ONE_ON_ONE,
	GROUP,
	PARENT_MEETING;

	/**
	 * The inverse of ordinal(). Returns null for a value that names no chat type.
	 */
	public static ChatType of(int value) {
		ChatType[] types = values();
		return value >= 0 && value < types.length ? types[value] : null;
	}
}
