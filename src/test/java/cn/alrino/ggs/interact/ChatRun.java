package cn.alrino.ggs.interact;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.interact.service.ChatConn;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONObject;

/**
 * The chat tab as a user reaches it, and the other side of a chat: a plain smack client on the
 * same chat server (stubs/prosody), logged in as another user, that keeps what reaches it.
 */
final class ChatRun {

	final XMPPConnection conn;
	final List<Packet> received = new CopyOnWriteArrayList<Packet>();

	/** The other side, logged in and available as this user. */
	ChatRun(String userId) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(Config.CHAT_DOMAIN, 5222, Config.CHAT_DOMAIN);
		config.setSASLAuthenticationEnabled(false);
		conn = new XMPPConnection(config);
		conn.connect();
		conn.addPacketListener(received::add, null);
		conn.login(userId, userId, "Test");
	}

	/** Sends a chat message in the app's form: a JSON body, here from this user. */
	void send(String to, boolean groupChat, JSONObject body) {
		Message m = new Message(ChatConn.toJID(to, groupChat), groupChat ? Message.Type.groupchat : Message.Type.chat);
		m.setBody(body.toString());
		conn.sendPacket(m);
	}

	/** Joins a room as the app does, with a plain presence. */
	void joinRoom(String roomKey) {
		Presence p = new Presence(Presence.Type.available);
		p.setTo(ChatConn.toJID(roomKey, true) + "/test" + conn.getUser().split("@")[0]);
		conn.sendPacket(p);
	}

	static JSONObject body(String from, String name, int type, int chatType, String to, String content) throws Exception {
		return new JSONObject().put("messageId", UUID.randomUUID().toString()).put("type", type)
				.put("timeSend", "2026-09-01 08:00:00").put("fromUserId", from).put("fromUserName", name)
				.put("fromUserType", 1).put("fromUserFace", "").put("chatType", chatType).put("toUserId", to)
				.put("content", content);
	}

	/** Waits for a message from another user whose JSON body has the given type, and gives that body. */
	JSONObject awaitBody(int type) {
		JSONObject[] found = new JSONObject[1];
		AppRun.waitFor("a message of type " + type, () -> {
			for (Packet p : received) {
				try {
					JSONObject body = new JSONObject(((Message) p).getBody());
					if (found[0] == null && body.getInt("type") == type && !conn.getUser().startsWith(body.getString("fromUserId") + "@")) {
						found[0] = body;
						received.remove(p);
					}
				} catch (Exception other) {
					// no message, or a body of another form
				}
			}
			// kept once found: the condition may be asked again after it held
			return found[0] != null;
		});
		return found[0];
	}

	boolean gotPresence(Presence.Type type) {
		return received.stream().anyMatch(p -> p instanceof Presence && ((Presence) p).getType() == type);
	}

	void close() {
		conn.disconnect();
	}

	/** Waits for the chat connection of the user who logged in, and opens the chat tab. */
	static MainActivity openChatTab(MainActivity main) {
		AppRun.waitFor("the chat connection", () -> ChatConn.getInstance().isConnected());
		main.setCurrentTabId(R.id.interact);
		return main;
	}

	/** The chat tab's own view, the pager's fifth page. */
	static View interact(MainActivity main) {
		return AppRun.tab(main, 4).getView();
	}

	/** The view of one of the chat tab's three lists. */
	static View tab(FragmentActivity a, String tag) {
		return a.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/** Taps the action bar's right button, then the item of the menu it drops down. */
	static void menu(View root, String item) {
		root.findViewById(R.id.rightIconActionButton1).performClick();
		AppRun.find(AppRun.popup(), item).performClick();
	}

	static void menu(Activity a, String item) {
		menu(a.getWindow().getDecorView(), item);
	}

	/** Taps OK on the confirm dialog the activity shows. */
	static void confirm(FragmentActivity a) {
		AppRun.dialog(a, "confirm-dialog").findViewById(R.id.okButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
