package cn.alrino.ggs.interact;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.interact.service.ChatConn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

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
		conn.addPacketListener(p -> { System.out.println("PEER " + p.toXML()); received.add(p); }, null); // TEMP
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
		return new JSONObject().put("messageId", java.util.UUID.randomUUID().toString()).put("type", type)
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
					if (body.getInt("type") == type && !conn.getUser().startsWith(body.getString("fromUserId") + "@")) {
						found[0] = body;
						received.remove(p);
						return true;
					}
				} catch (Exception other) {
					// no message, or a body of another form
				}
			}
			return false;
		});
		return found[0];
	}

	boolean gotPresence(Presence.Type type) {
		return received.stream().anyMatch(p -> p instanceof Presence && ((Presence) p).getType() == type);
	}

	void close() {
		conn.disconnect();
	}

	/** The app's chat connection, closed: each test logs in its own user. */
	static void reset() {
		org.robolectric.shadows.ShadowLog.stream = System.out; // TEMP
		ChatConn.getInstance().disconnect();
	}

	/** Logs in, waits for the chat connection and opens the chat tab. */
	static MainActivity openChatTab(MainActivity main) {
		AppRun.waitFor("the chat connection", () -> ChatConn.getInstance().isConnected());
		main.setCurrentTabId(R.id.interact);
		return main;
	}

	/** The chat tab itself, the pager's fifth page. */
	static View interact(MainActivity main) {
		return tab(main, "android:switcher:" + R.id.viewpager + ":4");
	}

	static View tab(FragmentActivity a, String tag) {
		Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, f);
		return f.getView();
	}

	/** Taps the action bar's right button, then the item of the menu it drops down. */
	static void menu(View root, String item) {
		root.findViewById(R.id.rightIconActionButton1).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup items = (ViewGroup) popup.getContentView();
		for (int i = 0; i < items.getChildCount(); i++) {
			View v = items.getChildAt(i);
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(item)) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	static void menu(Activity a, String item) {
		menu(a.getWindow().getDecorView(), item);
	}

	/** Taps OK on the confirm dialog the activity shows. */
	static void confirm(FragmentActivity a) {
		AppRun.waitFor("the confirm dialog", () -> a.getSupportFragmentManager().findFragmentByTag("confirm-dialog") != null);
		a.getSupportFragmentManager().findFragmentByTag("confirm-dialog").getView().findViewById(R.id.okButton).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
