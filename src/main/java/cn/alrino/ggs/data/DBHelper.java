/*
 * Keeps chat messages in one SQLite table behind a single shared helper. saveChatMessage writes
 * any attached file into the chat data directory and inserts the message unless its messageId is
 * already stored. The query methods rebuild ChatMessage objects through iterateResultSet, which
 * relies on each caller asking for the same thirteen columns in the same order.
 * deleteRecordsIfTooMany trims the oldest rows by _id, and a schema version change drops and
 * recreates the table.
 */
package cn.alrino.ggs.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.alrino.ggs.GGSApplication;
import cn.alrino.ggs.interact.model.ChatMessage;
import cn.alrino.ggs.util.Base64;
import cn.alrino.ggs.util.DebugUtils;
import cn.alrino.ggs.util.FileUtils;
import cn.alrino.ggs.util.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {

	public static final String TABLE_CHAT_MESSAGES = "chat_messages";
	private static final String DB_NAME = "ggs.db";
	private static final int DB_VERSION = 2;
	/**
	 * Created when the class loads, so GGSApplication.get() must already return the application
	 * context by the first use of DBHelper.
	 */
	private static final DBHelper sInstance = new DBHelper();
	
	public static DBHelper getInstance() {
		return sInstance;
	}

	/**
	 * Returns false when the messageId is already stored and true after an insert attempt. The
	 * attached file is written before that check, whether or not the row is new.
	 */
	public boolean saveChatMessage(ChatMessage cm) {
		DebugUtils.e("save message: " + cm);
		if (!TextUtils.isEmpty(cm.getFileName())) {
			String filename = cm.getFileName();
			DebugUtils.e("save file data: " + filename);
			File file = new File(FileUtils.getChatDataDir(), filename);
			try {
				File baseDir = new File(FileUtils.getChatDataDir(), ".");
				// Canonical paths resolve ".." and links, so a name such as "../x" resolves
				// outside the directory and is refused before anything is written.
				if (!isInsideDir(baseDir, file)) {
					throw new IOException("file name outside chat data dir: " + filename);
				}
				FileUtils.write(Base64.decode(cm.getFileData(), 0), file);
			} catch(Exception e) {
				// A file failure is only logged; the message row is still saved.
				DebugUtils.e(e);
			}
		}
		SQLiteDatabase db = getInstance().getWritableDatabase();
		// check if messageId already exists,
		if (containsChatMessage(db, cm)) { return false; }
		// if not, save to database,
		ContentValues values = new ContentValues();
		values.put("messageId", cm.getMessageId());
		// Enums are stored by ordinal, so reordering ChatMessage's enums changes the meaning of
		// stored rows and of the numeric ranges in the queries below.
		values.put("type", cm.getType().ordinal());
		values.put("chatType", cm.getChatType().ordinal());
		values.put("fromUserId", cm.getFromUserId());
		values.put("fromUserName", cm.getFromUserName());
		values.put("fromUserType", cm.getFromUserType());
		values.put("fromUserFace", cm.getFromUserFace());
		values.put("toUserId", cm.getToUserId());
		values.put("content", cm.getContent());
		values.put("fileName", cm.getFileName());
		values.put("fileSize", cm.getFileSize());
		values.put("timeLen", cm.getTimeLen());
		values.put("timeSend", cm.getTimeSendString());
		long insertId = db.insert(DBHelper.TABLE_CHAT_MESSAGES, null, values);
		DebugUtils.e("saveChatMessage insertId: " + insertId);

		System.out.println("saveChatMessage insertId:"+insertId);
		System.out.println("content:"+cm.getContent());
		
		try {
			// Gives the in-memory message its new row id. Android's insert returns -1 when the row
			// could not be added, and that value is stored too.
			cm.getRaw().put("id", (int)insertId);
		} catch (JSONException e) {
			DebugUtils.e(e);
		}
		cm.clearFileData();
		return true;
	}

	/**
	 * Appending the separator keeps out a sibling that shares the prefix: with base /d/chat, the
	 * file /d/chatx/f fails while /d/chat/f passes.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	private boolean containsChatMessage(SQLiteDatabase db, ChatMessage cm) {
		String table = DBHelper.TABLE_CHAT_MESSAGES;
		String[] columns = new String[] { "_id" };
		String selection = "messageId=?";
		String[] selectionArgs = new String[] { cm.getMessageId() };
		boolean contains;
		Cursor rs = db.query(table, columns, selection, selectionArgs, null, null, null);
		try {
			// moveToFirst is true only when at least one row matched.
			contains = rs.moveToFirst();
		} finally {
			rs.close();
		}
		return contains;
	}

	public void clearChatRecords(String yourUid, String hisUid) {
		DebugUtils.e("clear chat records between " + yourUid + " and " + hisUid);
		SQLiteDatabase db = getInstance().getReadableDatabase();
		// AND binds tighter than OR, so this matches messages of type 1 to 3 sent in either
		// direction between the two users.
		String whereClause = "(type BETWEEN 1 AND 3) AND (fromUserId=? AND toUserId=? OR fromUserId=? AND toUserId=?)";
		String[] whereArgs = new String[] { yourUid, hisUid, hisUid, yourUid };
		int deleted = db.delete(TABLE_CHAT_MESSAGES, whereClause, whereArgs);
		DebugUtils.e(deleted + " records found");
	}

	/**
	 * @param yourUid
	 * @return a list of system messages, empty if none exist
	 */
	public List<ChatMessage> getSystemMessages(String yourUid) {
		SQLiteDatabase db = getInstance().getReadableDatabase();
		String table = TABLE_CHAT_MESSAGES;
		String[] columns = new String[] { "_id", "type", "chatType", "fromUserId", "fromUserName",
				"fromUserType", "fromUserFace", "toUserId", "content", "fileName", "fileSize",
				"timeLen", "timeSend" };
		// System messages are those with type ordinal 4 to 12 addressed to the user; they are
		// returned oldest first, with no limit.
		String selection = "(type BETWEEN 4 AND 12) and (toUserId=?)";
		String[] selectionArgs = new String[] { yourUid };
		String orderBy = "timeSend ASC";
		List<ChatMessage> result = new ArrayList<ChatMessage>();

		Cursor rs = db.query(table, columns, selection, selectionArgs, null, null, orderBy);
		try {
			result.addAll(iterateResultSet(rs));
		} finally {
			rs.close();
		}
		DebugUtils.e(result.size() + " system messages found");
		return result;
	}

	public void removeMessage(int cmid) {
		SQLiteDatabase db = getInstance().getReadableDatabase();
		// The row id is concatenated into the clause, so cmid must be the stored _id, such as the
		// id that saveChatMessage sets.
		db.delete(DBHelper.TABLE_CHAT_MESSAGES, "_id=" + cmid, null);
	}

	/**
	 * @param yourUid
	 * @param hisUid
	 * @param limit
	 * @return a list of ChatMessage, empty if no records exist
	 */
	public List<ChatMessage> getChatRecordsBetween(String yourUid, String hisUid, int limit) {

		DebugUtils.e("get chat records between " + yourUid + " and " + hisUid + ", limit: "
				+ limit);
		SQLiteDatabase db = getInstance().getReadableDatabase();
		String table = TABLE_CHAT_MESSAGES;
		String[] columns = new String[] { "_id", "type", "chatType", "fromUserId", "fromUserName",
				"fromUserType", "fromUserFace", "toUserId", "content", "fileName", "fileSize",
				"timeLen", "timeSend" };
		String selection = "(chatType=1) AND (fromUserId=? AND toUserId=? OR fromUserId=? AND toUserId=?)";
		String[] selectionArgs = new String[] { yourUid, hisUid, hisUid, yourUid };
		// Sorting newest first with the limit keeps the latest messages, and the reverse below
		// restores oldest-first order. With 50 messages stored and a limit of 20, messages 31 to
		// 50 come back in time order. timeSend is TEXT, so the order follows string comparison.
		String orderBy = "timeSend DESC";
		List<ChatMessage> result = new ArrayList<ChatMessage>();

		Cursor rs = db
				.query(table, columns, selection, selectionArgs, null, null, orderBy, "" + limit);
		try {
			result.addAll(iterateResultSet(rs));
		} finally {
			rs.close();
		}
		Collections.reverse(result);
		DebugUtils.e(result.size() + " records found");
		return result;
	}

	public List<ChatMessage> getChatRecordsOfGroup(String groupId, int limit) {
		DebugUtils.e("get chat records of group " + groupId + ", limit: " + limit);
		SQLiteDatabase db = getInstance().getReadableDatabase();
		String table = TABLE_CHAT_MESSAGES;
		String[] columns = new String[] { "_id", "type", "chatType", "fromUserId", "fromUserName",
				"fromUserType", "fromUserFace", "toUserId", "content", "fileName", "fileSize",
				"timeLen", "timeSend" };
		// Group history is chat types 2 and 3 addressed to the group id, trimmed and reordered the
		// same way as getChatRecordsBetween.
		String selection = "(chatType=2 OR chatType=3) AND toUserId=?";
		String[] selectionArgs = new String[] { groupId };
		String orderBy = "timeSend DESC";
		List<ChatMessage> result = new ArrayList<ChatMessage>();

		Cursor rs = db
				.query(table, columns, selection, selectionArgs, null, null, orderBy, "" + limit);
		try {
			result.addAll(iterateResultSet(rs));
		} finally {
			rs.close();
		}
		Collections.reverse(result);
		DebugUtils.e(result.size() + " records found");
		return result;
	}

	private List<ChatMessage> iterateResultSet(Cursor rs) {
		List<ChatMessage> result = new ArrayList<ChatMessage>();
		// The cursor starts before the first row, so moveToNext visits each row. Column indexes
		// follow the callers' column arrays, and _id goes into the JSON key "id".
		while (rs.moveToNext()) {
			try {
				JSONObject json = new JSONObject();
				json.put("id", rs.getInt(0));
				json.put("type", rs.getInt(1));
				json.put("chatType", rs.getInt(2));
				json.put("fromUserId", rs.getString(3));
				json.put("fromUserName", rs.getString(4));
				json.put("fromUserType", rs.getInt(5));
				json.put("fromUserFace", rs.getString(6));
				json.put("toUserId", rs.getString(7));
				json.put("content", rs.getString(8));
				json.put("fileName", rs.getString(9));
				json.put("fileSize", rs.getInt(10));
				json.put("timeLen", rs.getInt(11));
				json.put("timeSend", rs.getString(12));
				result.add(new ChatMessage(json));
			} catch (Exception e) {
				DebugUtils.e(e);
			}
		}
		return result;
	}

	/**
	 * Deletes the oldest records once the table reaches the threshold.
	 */
	public DBHelper deleteRecordsIfTooMany() {

		final int threshold = 100000; // records count limit
		final int redundancy = 20000; // redundancy count
		final String table = DBHelper.TABLE_CHAT_MESSAGES;

		SQLiteDatabase db = getInstance().getReadableDatabase();
		int count;
		Cursor rs = db.rawQuery("SELECT count(*) FROM " + table, null);
		try {
			// count(*) always yields exactly one row, so moving to it needs no check.
			rs.moveToNext();
			count = rs.getInt(0);
		} finally {
			rs.close();
		}
		DebugUtils.e(table + " table records count: " + count);

		// At 100000 rows, all but the 80000 highest _ids are deleted. With exactly 100000 rows,
		// the 20000 lowest go.
		if (count >= threshold) {
			DebugUtils.e("too many records, about to delete");
			// Deleting count minus retain rows leaves exactly retain rows. With 100500 rows, 20500
			// are removed and 80000 stay.
			final int retain = threshold - redundancy;
			db.execSQL("DELETE FROM "
					+ table
					+ " WHERE _id<=(SELECT MAX(_id) FROM (SELECT _id FROM " + table
					+ " ORDER BY _id LIMIT " + (count - retain) + "))");

		}

		// Returns this so the call can be chained.
		return this;
	}

	/**
	 * Empties the message table but keeps its schema; errors are only logged.
	 */
	public void clearDatabase() {
		try {
			SQLiteDatabase db = getInstance().getReadableDatabase();
			db.execSQL("DELETE FROM " + TABLE_CHAT_MESSAGES);
		} catch (Exception ignored) {
			DebugUtils.e(ignored);
		}
	}

	private DBHelper() {
		super(GGSApplication.get(), DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE " + TABLE_CHAT_MESSAGES + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "messageId TEXT," + "type INTEGER,"
				+ "chatType INTEGER," + "fromUserId TEXT," + "fromUserName TEXT,"
				+ "fromUserType INTEGER," + "fromUserFace TEXT," + "toUserId TEXT,"
				+ "content TEXT," + "fileName TEXT," + "fileSize INTEGER," + "timeLen INTEGER,"
				+ "timeSend TEXT" + ")";
		db.execSQL(sql);
		// The unique index on messageId makes a repeated insert fail even without the
		// containsChatMessage check.
		db.execSQL("CREATE UNIQUE INDEX unique_index_messageId ON " + TABLE_CHAT_MESSAGES
				+ "(messageId)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops every stored message and rebuilds the table from scratch.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_MESSAGES);
		onCreate(db);
	}
}
