/*
 * Keeps one shared Smack XMPP connection to the chat server and moves chat traffic between it and
 * the app. connect() logs in with up to three attempts, then installs packet listeners and
 * interceptors, starts a 30-second presence heartbeat and a three-thread send pool, and fires the
 * list-change callbacks. Chat and groupchat messages in both directions are parsed into
 * ChatMessage, saved through DBHelper and handed to ChatMessageListeners, while incoming control
 * ("shake") messages instead fire friend, group or meeting list callbacks. The listener lists are
 * copy-on-write, so Smack's threads can iterate them while other code adds or removes listeners.
 * disconnect() stops the heartbeat and pool, empties every listener list and closes the
 * connection.
 */
package cn.alrino.ggs.interact.service;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.DBHelper;
import cn.alrino.ggs.interact.model.ChatMessage;
import cn.alrino.ggs.interact.model.ChatMessageType;
import cn.alrino.ggs.interact.model.FriendInfo;
import cn.alrino.ggs.interact.model.FriendListGroup;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.PersonalModel;
import cn.alrino.ggs.util.DebugUtils;
import cn.alrino.ggs.util.UIUtils;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

public class ChatConn {

	public interface FriendListChangeListener {
		void onFriendListChanged();
	}

	public interface GroupListChangeListener {
		void onGroupListChanged();
	}

	public interface ParentMeetingListChangeListener {
		void onParentMeetingListChanged(String meetingId);
	}

	public interface ChatMessageListener {
		void onMessageHappened(ChatMessage msg);
	}

	/**
	 * Created eagerly in the static initializer; the constructor only configures the connection,
	 * so nothing goes over the network until connect() is called.
	 */
	private static final ChatConn sInstance;
	static {
		sInstance = new ChatConn();
	}

	public static ChatConn getInstance() {
		return sInstance;
	}

	/**
	 * The same connection object is reused across every connect and disconnect cycle.
	 */
	private final Connection mXMPPConn;
	/**
	 * Non-null only between onConnected() and disconnect(); notifyConnectionClosed uses this as
	 * the sign that a session was fully set up.
	 */
	private Heartbeater mHeartbeater;
	/**
	 * Only read here: while it is true, connect() makes no attempt.
	 */
	private boolean mCancelled = false;
	private ConnectionListener mConnectionListener;
	/**
	 * Set up in onConnected() and set to null by disconnect(); sendMessage falls back to a daemon
	 * thread whenever it is null or shut down.
	 */
	private ExecutorService mExec;

	private final CopyOnWriteArrayList<ChatMessageListener> mChatMessageListeners = new CopyOnWriteArrayList<ChatMessageListener>();
	private final CopyOnWriteArrayList<RosterListener> mRosterListeners = new CopyOnWriteArrayList<RosterListener>();
	private final CopyOnWriteArrayList<FriendListChangeListener> mFriendListListeners = new CopyOnWriteArrayList<FriendListChangeListener>();
	private final CopyOnWriteArrayList<GroupListChangeListener> mGroupListListeners = new CopyOnWriteArrayList<GroupListChangeListener>();
	private final CopyOnWriteArrayList<ParentMeetingListChangeListener> mParentMeetingListListeners = new CopyOnWriteArrayList<ParentMeetingListChangeListener>();
	/**
	 * Lets through only chat and groupchat messages, so other message types never reach the saving
	 * listener and interceptor below, although the null-filtered logging pair still sees them.
	 */
	private PacketFilter mMessageFilter = new OrFilter(new MessageTypeFilter(
			Message.Type.chat), new MessageTypeFilter(
			Message.Type.groupchat));
	/**
	 * Handles incoming messages: a shake message is routed to onShakeProtocol, a groupchat message
	 * from our own id is dropped, and anything else is saved and then announced.
	 */
	private PacketListener mIncomingMessageListener = new PacketListener() {

		@Override
		public void processPacket(Packet packet) {
			boolean msgHappend = false;
			Message msg = (Message) packet;
			final ChatMessage chatMsg = ChatMessage.extract(msg);
			if (chatMsg != null) {
				if (chatMsg.isShakeProtocol()) {
					onShakeProtocol(chatMsg);
					return;
				}

				// group chat echoes our own messages back; skip them
				if (msg.getType() == Message.Type.groupchat) {
					DebugUtils.e("message from user id: " + chatMsg.getFromUserId() + ", current user id: " + getCurrentPersonalID());
					if (chatMsg.getFromUserId().equals(getCurrentPersonalID())) {
						return;
					}
				}

				DebugUtils.e("save incoming message: " + packet.getPacketID());
				// Listeners are told only when saveChatMessage returns true, so a message the
				// database does not store is never announced.
				if (DBHelper.getInstance().saveChatMessage(chatMsg)) {
					msgHappend = true;
				}
				
				if (msgHappend) {
					if(mChatMessageListeners!=null&&mChatMessageListeners.isEmpty()){
						System.out.println("123123");
					}else{
						System.out.println("100000000000");
						for (ChatMessageListener l : mChatMessageListeners) {
							l.onMessageHappened(chatMsg);
						}
					}
				}
			}
		}

	};

	/**
	 * Runs before each outgoing chat or groupchat message is written, saving it and announcing it
	 * just as incoming messages are.
	 */
	private PacketInterceptor mOutgoingMessageListener = new PacketInterceptor() {

		// Only the most recent packet id is remembered, so only back-to-back repeats are caught:
		// ids a, a, b are saved twice (a, b), but a, b, a are saved three times.
		private volatile String mLastSavedMessageId = "";

		@Override
		public void interceptPacket(Packet packet) {
			boolean msgHappend = false;
			Message msg = (Message) packet;
			final ChatMessage chatMsg = ChatMessage.extract(msg);
			if (chatMsg != null) {
				// Outgoing shake messages are neither saved nor announced.
				if (chatMsg.isShakeProtocol()) {
					return;
				}

				String pacId = packet.getPacketID();
				// With no id there is nothing to compare against, so such a message is saved every
				// time it passes through.
				if (pacId == null) {
					DebugUtils.e("save message with empty id");
					msgHappend = DBHelper.getInstance().saveChatMessage(
							chatMsg);
				} else if (pacId.equals(mLastSavedMessageId)) {
					DebugUtils.e("already saved, do not save twice: " + pacId);
				} else {
					DebugUtils.e("save for first time: " + pacId);
					msgHappend = DBHelper.getInstance().saveChatMessage(
							chatMsg);
					mLastSavedMessageId = pacId;
				}

				if (msgHappend) {
					for (ChatMessageListener l : mChatMessageListeners) {
						l.onMessageHappened(chatMsg);
					}
				}
			}

		}

	};

	/**
	 * A control message to this user: requests are kept for the system messages, the others
	 * reload the lists they change.
	 */
	private void onShakeProtocol(ChatMessage msg) {
		// No ChatMessageListener is called for any of these types, and types not listed are
		// ignored.
		switch (msg.getType()) {
		case FRIEND_REQUEST:
		case GROUP_INVITE_REQUEST:
			DBHelper.getInstance().saveChatMessage(msg);
			break;
		case FRIEND_ACCEPT:
			notifyFriendListChanged();
			break;
		case GROUP_MEMBER_BAN:
		case GROUP_DISSOLVE:
			notifyGroupListChanged();
			break;
		case PARENT_MEETING_UPDATE:
			// The message's group id is passed on as the meeting id, whereas onConnected passes
			// null.
			notifyParentMeetingListChanged(msg.getGroupId());
			break;
		default:
			break;
		}
	}

	private ChatConn() {
		// Port 5222 is the standard XMPP client port, and the chat domain serves as both host and
		// service name.
		ConnectionConfiguration connConfig = 
				new AndroidConnectionConfiguration(Config.CHAT_DOMAIN, 5222, Config.CHAT_DOMAIN);
		// With SASL disabled, Smack falls back to its non-SASL login.
		connConfig.setSASLAuthenticationEnabled(false);

		// This setting is static and applies to rosters created after it, so it is made before the
		// connection exists; incoming subscription requests are then approved automatically.
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
		mXMPPConn = new XMPPConnection(connConfig);
	}

	/**
	 * Does nothing if already connected. Example: attempt 1 fails, so it disconnects and attempts
	 * becomes 2; attempt 3 fails and, because 3 >= 3, the XMPPException is rethrown. The cache
	 * must hold a login model with a personal model, because an exception from that lookup is not
	 * an XMPPException and leaves at once without a retry.
	 */
	public void connect() throws XMPPException {

		int maxAttempts = 3;
		int attempts = 1;
		while (!mXMPPConn.isConnected() && !mCancelled) {
			try {
				DebugUtils.e("connect to chat server attempt " + attempts);
				mXMPPConn.connect();
				// smack takes a connection listener only once connected
				initListeners();
				String userId = "";
				LoginModel login = Cache.get(Cache.Key.LOGIN_MODEL,
						LoginModel.class);
				PersonalModel personal = login.getPersonalModel();
				userId = personal.getPersonalID();
				DebugUtils.e("login: " + userId);
				// The resource GgsMobile names this client's session under the user's JID.
				mXMPPConn.login(userId, userId, "GgsMobile");
				DebugUtils.e("connected");
				onConnected();
				break;

			} catch (XMPPException e) {
				DebugUtils.e(e);
				// Resets the connection so the next isConnected() check is false and the next
				// attempt starts fresh; this also runs before the final rethrow.
				mXMPPConn.disconnect();
				if (attempts >= maxAttempts) {
					throw e;
				}
			}

			attempts++;
		}
	}

	private void initListeners() {
		// smack keeps connection listeners over a disconnect but drops packet listeners and
		// interceptors, so only the connection listener is taken off before all are added again
		mXMPPConn.removeConnectionListener(mConnectionListener);
		// Kept in the field so that the next initListeners call can remove exactly this instance.
		mXMPPConn.addConnectionListener(mConnectionListener = new ConnectionListener() {

			@Override
			public void reconnectionSuccessful() {
				DebugUtils.e("reconnectionSuccessful");
			}

			@Override
			public void reconnectionFailed(Exception ex) {
				DebugUtils.e("reconnectionFailed: " + ex);
			}

			@Override
			public void reconnectingIn(int sec) {
				DebugUtils.e("reconnectingIn " + sec + " seconds");
			}

			// Both close callbacks end in notifyConnectionClosed; reconnection events are only
			// logged.
			@Override
			public void connectionClosedOnError(Exception ex) {
				DebugUtils.e("connectionClosedOnError: " + ex);
				boolean handled = false;
				if (ex instanceof XMPPException) {
					XMPPException xmppEx = (XMPPException) ex;
					if (xmppEx.getStreamError() != null) {
						xmppEx.getStreamError();
					}
				}
				if (!handled) {
					notifyConnectionClosed();
				}
			}

			@Override
			public void connectionClosed() {
				DebugUtils.e("connectionClosed");
				notifyConnectionClosed();
			}

			// disconnect() clears mHeartbeater before it closes the connection, so a deliberate
			// disconnect shows no toast and only an unplanned close does.
			private void notifyConnectionClosed() {
				if (mHeartbeater != null) {
					UIUtils.toast("跟服务器的连接已断开, 稍后将重新连接");
				}
			}
		});
		// A null filter makes this logging listener see every packet; text messages are logged as
		// raw XML, other parsed messages through their ChatMessage form, and messages that don't
		// parse are not logged.
		mXMPPConn.addPacketListener(new PacketListener() {

			@Override
			public void processPacket(Packet packet) {
				if (packet instanceof Presence) {
					DebugUtils.e("packet recv:  " + packet.toXML());
				} else if (packet instanceof Message) {
					ChatMessage chatMsg = ChatMessage
							.extract((Message) packet);
					if (chatMsg != null) {
						if (chatMsg.getType() == ChatMessageType.TEXT) {
							DebugUtils.e("packet recv:  "
									+ packet.toXML());
						} else {
							DebugUtils.e("packet recv:  " + chatMsg);
						}
					}
				}
			}

		}, null);

		// The outgoing logging twin also logs packets that are neither presence nor message (such
		// as IQ) as raw XML.
		mXMPPConn.addPacketInterceptor(new PacketInterceptor() {

			@Override
			public void interceptPacket(Packet packet) {
				if (packet instanceof Presence) {
					DebugUtils.e("packet send:  " + packet.toXML());
				} else if (packet instanceof Message) {
					ChatMessage chatMsg = ChatMessage
							.extract((Message) packet);
					if (chatMsg != null) {
						if (chatMsg.getType() == ChatMessageType.TEXT) {
							DebugUtils.e("packet send:  "
									+ packet.toXML());
						} else {
							DebugUtils.e("packet send:  " + chatMsg);
						}
					}
				} else {
					DebugUtils.e("packet send:  " + packet.toXML());
				}

			}

		}, null);

		// The saving listener and interceptor share the chat/groupchat filter.
		mXMPPConn.addPacketListener(mIncomingMessageListener, mMessageFilter);
		mXMPPConn.addPacketInterceptor(mOutgoingMessageListener, mMessageFilter);
	}
	
	/**
	 * Returns an empty string when the cached login has no personal model, but the login model
	 * itself must be cached.
	 */
	private String getCurrentPersonalID() {
		PersonalModel me = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class).getPersonalModel();
		if (me == null) {
			return "";
		} else {
			return me.getPersonalID();
		}
	}

	private void onConnected() {
		// Logs the roster entries received at login.
		dumpRoster();

		// A new heartbeat thread is started for each successful connect.
		mHeartbeater = new Heartbeater();
		mHeartbeater.start();

		// Three threads carry the sends queued by sendMessage.
		mExec = Executors.newFixedThreadPool(3);
		// lists loaded before the connection was up fill the roster and join their rooms now
		notifyFriendListChanged();
		notifyGroupListChanged();
		notifyParentMeetingListChanged(null);
	}

	public boolean isConnected() {
		return mXMPPConn.isConnected();
	}

	/**
	 * The heartbeat is cleared before the connection closes so the close callback shows no toast;
	 * shutdownNow drops sends that are still queued. Every listener must register again after the
	 * next connect.
	 */
	public void disconnect() {
		if (mHeartbeater != null) {
			mHeartbeater.interrupt();
			mHeartbeater = null;
		}
		if (mExec != null) {
			mExec.shutdownNow();
			mExec = null;
		}
		mChatMessageListeners.clear();
		mFriendListListeners.clear();
		mGroupListListeners.clear();
		mParentMeetingListListeners.clear();
		// Removing while iterating is allowed because a copy-on-write iterator walks a snapshot.
		for (RosterListener l : mRosterListeners) {
			removeRosterListener(l);
		}
		DebugUtils.e("disconnect chat server");
		mXMPPConn.disconnect();
		DebugUtils.e("disconnected");
	}

	/**
	 * Any failure to read the roster or presence, including a missing roster, counts as offline.
	 */
	public boolean isOnline(String personalID) {
		try {
			Roster roster = mXMPPConn.getRoster();
			Presence presence = roster.getPresence(personalID);
			return presence.isAvailable();
		} catch (Exception ex) {
			DebugUtils.e(ex);
			return false;
		}
	}

	/**
	 * Counts the group members whose roster presence is available.
	 */
	public int getOnlineCount(FriendListGroup groupItem) {
		try {
			int count = 0;
			// An exception partway through the loop discards the partial count and returns 0.
			for (FriendInfo u : groupItem.getGroupMembers(false, true)) {
				if (isOnline(u.getJID())) {
					count++;
				}
			}

			return count;
		} catch (Exception e) {
			DebugUtils.e(e);
			return 0;
		}
	}

	/**
	 * The listener is tracked even if the roster call throws, so disconnect() still tries to
	 * detach it.
	 */
	public void addRosterListener(RosterListener listener) {
		try {
			mRosterListeners.add(listener);
			mXMPPConn.getRoster().addRosterListener(listener);
		} catch (Exception e) {
			DebugUtils.e(e);
		}
	}

	public void removeRosterListener(RosterListener listener) {
		try {
			mRosterListeners.remove(listener);
			mXMPPConn.getRoster().removeRosterListener(listener);
		} catch (Exception e) {
			DebugUtils.e(e);
		}
	}

	public void addFriendListChangeListener(FriendListChangeListener listener) {
		mFriendListListeners.add(listener);
	}

	public void removeFriendListChangeListener(
			FriendListChangeListener listener) {
		mFriendListListeners.remove(listener);
	}

	/**
	 * Callbacks run on the caller's thread; onConnected also calls this so lists loaded earlier
	 * get applied.
	 */
	public void notifyFriendListChanged() {
		for (FriendListChangeListener l : mFriendListListeners) {
			l.onFriendListChanged();
		}
	}

	public void addGroupListChangeListener(GroupListChangeListener listener) {
		mGroupListListeners.add(listener);
	}

	public void removeGroupListChangeListener(GroupListChangeListener listener) {
		mGroupListListeners.remove(listener);
	}

	public void notifyGroupListChanged() {
		for (GroupListChangeListener l : mGroupListListeners) {
			l.onGroupListChanged();
		}
	}

	public void addParentMeetingListChangeListener(
			ParentMeetingListChangeListener listener) {
		mParentMeetingListListeners.add(listener);
	}

	public void removeParentMeetingListChangeListener(
			ParentMeetingListChangeListener listener) {
		mParentMeetingListListeners.remove(listener);
	}

	/**
	 * A null meetingId comes from onConnected and means no single meeting triggered the call.
	 */
	private void notifyParentMeetingListChanged(String meetingId) {
		for (ParentMeetingListChangeListener l : mParentMeetingListListeners) {
			l.onParentMeetingListChanged(meetingId);
		}
	}

	public void addChatMessageListener(ChatMessageListener listener) {
		mChatMessageListeners.add(listener);
	}

	public void removeChatMessageListener(ChatMessageListener listener) {
		mChatMessageListeners.remove(listener);
	}

	/**
	 * Addresses the recipient through toJID (room domain for group chat), puts the ChatMessage's
	 * raw form in the body and sends on another thread; failures are only logged, and the outgoing
	 * interceptor saves the message as it is sent.
	 */
	public void sendMessage(final ChatMessage chatMsg, boolean groupChat) {
		try {
			final Message msg = new Message(toJID(chatMsg.getToUserId(),
					groupChat), (groupChat ? Message.Type.groupchat
					: Message.Type.chat));
			msg.setBody(chatMsg.getRaw().toString());
			final Runnable r = new Runnable() {

				public void run() {
					try {
						sendPacket(msg);
					} catch (Exception e) {
						DebugUtils.e(e);
					}
				}

			};
			if (mExec != null && !mExec.isShutdown()) {
				mExec.execute(r);
			} else {
				// With no running pool, before connect or after disconnect, each send gets its own
				// daemon thread.
				Thread t = new Thread(r);
				t.setDaemon(true);
				t.start();
			}

		} catch (Exception e) {
			DebugUtils.e(e);
		}
	}

	public void dumpRoster() {
		try {
			DebugUtils.e("Roster[");
			for (RosterEntry rosterEntry : this.mXMPPConn.getRoster()
					.getEntries()) {
				DebugUtils.e("  " + rosterEntry);
			}
			DebugUtils.e("]");
		} catch (Exception e) {
			DebugUtils.e(e);
		}
	}

	/**
	 * Sends a subscribe presence to the user's bare JID on the chat domain.
	 */
	public void sendSubscription(String toUserId) {
		DebugUtils.e("subscribe to " + toUserId);
		Presence pres = new Presence(Presence.Type.subscribe);
		pres.setTo(toJID(toUserId, false));
		sendPacket(pres);
	}

	public void sendUnsubscription(String toUserId) {
		Presence pres = new Presence(Presence.Type.unsubscribe);
		pres.setTo(toJID(toUserId, false));
		sendPacket(pres);
	}

	private void sendPacket(Packet pac) {
		try {
			mXMPPConn.sendPacket(pac);
		} catch (Exception e) {
			DebugUtils.e(e);
		}
	}
	
	/**
	 * Example: a member whose roster entry is "both" or "to" is skipped, while one that is
	 * missing, "from" or "none" gets a subscribe request. Membership is checked by getJID(), but
	 * the request goes to getOpenid() passed through toJID.
	 */
	public void fillRoster(FriendListGroup[] groups) {
		try {
			Roster r = mXMPPConn.getRoster();
			for (FriendListGroup g : groups) {
				for (FriendInfo u : g.getGroupMembers(false, false)) {
					// subscribe when the member is missing or we don't get his presence (none, or
					// only subscribed to us)
					boolean canAdd = false;
					if (r.contains(u.getJID())) {
						RosterEntry entry = r.getEntry(u.getJID());
						if (entry.getType() == RosterPacket.ItemType.from || entry.getType() == RosterPacket.ItemType.none) {
							canAdd = true;
						}
					} else {
						canAdd = true;
					}

					if (canAdd) {
						DebugUtils.e("fill class friend to roster: "
								+ u.getJID());
						sendSubscription(u.getOpenid());
					}
				}
			}
		} catch (Exception e) {
			DebugUtils.e(e);
		}
	}

	/**
	 * Sends an available presence every 30 seconds as a keep-alive; as a daemon thread it does not
	 * keep the process alive.
	 */
	class Heartbeater extends Thread {

		public Heartbeater() {
			setDaemon(true);
		}

		@Override
		public void run() {
			while (true) {
				try {
					TimeUnit.SECONDS.sleep(30L);
					DebugUtils.e("send heartbeat packet");
					sendPacket(new Presence(Presence.Type.available));
				} catch (InterruptedException e) {
					// An interrupt that arrives during a send leaves the interrupt flag set, so
					// the next sleep throws at once and the loop still ends.
					break;
				} catch (Exception e) {
					DebugUtils.e(e);
				}
			}
		}

	}
	
	/**
	 * Joins a multi-user chat room by sending a raw presence to room@room-domain/nick, with our
	 * lowercased personal id as the nick; the anonymous Packet overrides toXML so exactly this XML
	 * is sent.
	 */
	public void joinRoom(final String roomId, final String parentId) {
		DebugUtils.e("joinRoom: " + roomId);
		try {
			Packet newPac = new Packet() {

				@Override
				public String toXML() {
					return String
							.format("<presence xmlns=\"jabber:client\" to=\"%s/%s\" />",
									toJID(roomId, true),
									getCurrentPersonalID()
											.toLowerCase());
				}

			};
			mXMPPConn.sendPacket(newPac);
		} catch (Exception e) {
			DebugUtils.e(e);
		}

	}

	/**
	 * Example: "Abc" with groupChat false becomes "abc@" plus CHAT_DOMAIN, while "x@y" already
	 * holds an "@" and is returned unchanged, case included.
	 */
	public static String toJID(String personalID, boolean groupChat) {
		if (!personalID.contains("@")) {
			StringBuilder sb = new StringBuilder(personalID.toLowerCase());
			sb.append("@").append(groupChat ? Config.CHAT_ROOM_DOMAIN : Config.CHAT_DOMAIN);
			personalID = sb.toString();
		}
		return personalID;
	}

}
