/*
 * Covers discussion groups end to end on the stub server, with a chat client for the other user
 * wherever a second member is needed. The first test has the teacher create a group, check its
 * details and invite the parent. It then switches sessions, so the parent accepts the stored
 * invitation from the system messages, chats with the teacher's client and leaves. The server's
 * member rows are checked at each step. The second test seeds a group owned by 1001 with both
 * users as members, and the teacher removes the other member and then dissolves the group.
 */
package cn.alrino.ggs.interact;

import cn.alrino.ggs.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.DBHelper;
import cn.alrino.ggs.interact.activity.CreateGroupActivity;
import cn.alrino.ggs.interact.activity.GroupBanActivity;
import cn.alrino.ggs.interact.activity.GroupChatActivity;
import cn.alrino.ggs.interact.activity.GroupDetailsActivity;
import cn.alrino.ggs.interact.activity.GroupInvitationActivity;
import cn.alrino.ggs.interact.activity.SystemMessageActivity;
import cn.alrino.ggs.interact.service.ChatConn;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** J4: discussion groups, created, joined on an invitation, chatted in, left, cut down, dissolved. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends AppTest {

	private StubServer mServer;
	/**
	 * Only the tests that need a second user set this, which is why tearDown closes it only when
	 * it is non-null.
	 */
	private ChatRun mOther;

	@Before
	public void setUp() {
		mServer = AppRun.server();
	}

	@After
	public void tearDown() {
		if (mOther != null) {
			mOther.close();
		}
	}

	@Test
	public void createdInvitedJoinedChattedAndLeft() throws Exception {
		MainActivity teacher = ChatRun.openChatTab(AppRun.loginTeacher());
		ChatRun.menu(ChatRun.interact(teacher), "创建群组");
		CreateGroupActivity create = AppRun.next(teacher, CreateGroupActivity.class);
		Spinner types = (Spinner) create.findViewById(R.id.typeSpinner);
		AppRun.waitFor("the room types", () -> types.getAdapter() != null);
		// Picks the second room type; the room row checked below must carry that type's name.
		types.setSelection(1);
		AppRun.type(create, R.id.nameEdit, "读书会");
		AppRun.type(create, R.id.introductionEdit, "每周读一本书");
		create.findViewById(R.id.rightTextActionButton1).performClick();
		// The activity finishing shows the create call returned. The room is then looked up by
		// title to get the key the server assigned.
		AppRun.waitFor("the group created", create::isFinishing);
		JsonObject room = mServer.find("rooms", "roomTitle", "读书会");
		assertEquals("家长交流", StubServer.str(room, "roomTypeName"));
		String key = StubServer.str(room, "roomKey");

		// After creation the teacher's group list holds three entries, and the new group is at
		// position 2, as its details confirm.
		GroupChatActivity chat = openGroup(teacher, 3, 2);
		ChatRun.menu(chat, "群组资料");
		GroupDetailsActivity details = AppRun.next(chat, GroupDetailsActivity.class);
		assertEquals("类型：家长交流", AppRun.text(details, R.id.text3));
		ListView members = (ListView) details.findViewById(R.id.list);
		AppRun.waitFor("the members", () -> members.getAdapter() != null);
		// Only the creator is a member at this point.
		assertEquals(1, members.getAdapter().getCount());

		ChatRun.menu(chat, "邀请好友");
		GroupInvitationActivity invite = AppRun.next(chat, GroupInvitationActivity.class);
		ExpandableListView friends = (ExpandableListView) invite.findViewById(R.id.list);
		// Ticks the first friend of the first group, who is the only invitee.
		friends.getExpandableListAdapter().getChildView(0, 0, true, null, friends).findViewById(R.id.check).performClick();
		invite.findViewById(R.id.rightTextActionButton1).performClick();
		ChatRun.confirm(invite);
		AppRun.waitFor("the invitation sent", invite::isFinishing);

		// the teacher logs out; the parent logs in and finds the invitation kept for him
		teacher.unbindAndLogout(false);
		// Waits on both the chat connection and the cached token, so the parent's login starts
		// from a logged-out app.
		AppRun.waitFor("the logout", () -> !ChatConn.getInstance().isConnected() && Cache.get(Cache.Key.ACCESS_TOKEN) == null);
		mOther = new ChatRun("1001");
		// A client for 1001 joins the room, so it can receive the parent's group message and
		// answer in the group.
		mOther.joinRoom(key);
		MainActivity parent = ChatRun.openChatTab(AppRun.loginParent());
		// The invitation must be in the local store for user 2001 before the system message screen
		// opens.
		AppRun.waitFor("the invitation", () -> DBHelper.getInstance().getSystemMessages("2001").size() == 1);
		ChatRun.menu(ChatRun.interact(parent), "系统消息");
		SystemMessageActivity messages = AppRun.next(parent, SystemMessageActivity.class);
		ListView rows = (ListView) messages.findViewById(android.R.id.list);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("王老师邀请您加入群组读书会", AppRun.text(row, R.id.text));
		row.findViewById(R.id.button1).performClick();
		AppRun.waitFor("the group joined", messages::isFinishing);
		// Accepting adds the parent's membership, which gives two member rows for the key.
		assertEquals(2, mServer.where("roomMembers", "roomKey", key).size());

		// As the parent the group list shows two entries, and the new group sits at position 1.
		GroupChatActivity parentChat = openGroup(parent, 2, 1);
		AppRun.type(parentChat, R.id.contentEdit, "大家好");
		parentChat.findViewById(R.id.enterButton).performClick();
		// The group message is addressed to the room key, not to a user id.
		assertEquals(key, mOther.awaitBody(1).getString("toUserId"));
		mOther.send(key, true, ChatRun.body("1001", "王老师", 1, 2, key, "欢迎"));
		LinearLayout list = (LinearLayout) parentChat.findViewById(R.id.list);
		// Two rows: the parent's own message and the teacher's reply.
		AppRun.waitFor("the teacher's message", () -> list.getChildCount() == 2);
		assertEquals("欢迎", AppRun.text(list.getChildAt(1), R.id.contentText));

		ChatRun.menu(parentChat, "退出群组");
		ChatRun.confirm(parentChat);
		AppRun.waitFor("the group left", parentChat::isFinishing);
		// Leaving brings the member rows back to one. The remaining member's client gets a notice
		// whose content is the key and the title joined by $$.
		assertEquals(1, mServer.where("roomMembers", "roomKey", key).size());
		assertEquals(key + "$$读书会", mOther.awaitBody(10).getString("content"));
	}

	@Test
	public void ownerRemovesAMemberAndDissolves() throws Exception {
		// The room and both membership rows are seeded straight into the stub tables, so the test
		// starts from an existing group owned by 1001.
		mServer.table("rooms").add(JsonParser.parseString("{\"roomKey\":\"g1\",\"roomTitle\":\"读书会\",\"roomType\":1,"
				+ "\"roomTypeName\":\"兴趣小组\",\"createdUserOpenId\":\"1001\",\"isClassGroup\":false,\"kind\":\"room\"}"));
		for (String id : new String[] { "1001", "2001" }) {
			mServer.table("roomMembers").add(JsonParser.parseString("{\"roomKey\":\"g1\",\"Openid\":\"" + id + "\"}"));
		}
		mOther = new ChatRun("2001");
		mOther.joinRoom("g1");
		MainActivity teacher = ChatRun.openChatTab(AppRun.loginTeacher());
		// The teacher sees three groups, with the seeded one at position 2.
		GroupChatActivity chat = openGroup(teacher, 3, 2);

		ChatRun.menu(chat, "删除成员");
		GroupBanActivity ban = AppRun.next(chat, GroupBanActivity.class);
		ListView members = (ListView) ban.findViewById(R.id.list);
		AppRun.waitFor("the members", () -> members.getAdapter() != null);
		// The two seeded members give one row here. Ticking it removes 2001, whose client is then
		// notified.
		assertEquals(1, members.getAdapter().getCount());
		members.getAdapter().getView(0, null, members).findViewById(R.id.check).performClick();
		ban.findViewById(R.id.rightTextActionButton1).performClick();
		ChatRun.confirm(ban);
		// The removed member's client receives a notice that carries the key and the title joined
		// by $$.
		JSONObject removed = mOther.awaitBody(9);
		assertEquals("g1$$读书会", removed.getString("content"));
		assertEquals(1, mServer.where("roomMembers", "roomKey", "g1").size());

		ChatRun.menu(chat, "解散群组");
		ChatRun.confirm(chat);
		// Dissolving is announced to the room key, and the server then holds neither the room row
		// nor any member row for it.
		assertEquals("g1", mOther.awaitBody(11).getString("toUserId"));
		assertNull(mServer.find("rooms", "roomKey", "g1"));
		assertTrue(mServer.where("roomMembers", "roomKey", "g1").isEmpty());
		ListView groups = (ListView) ChatRun.tab(teacher, "interact-groups").findViewById(R.id.list);
		// The teacher's group list goes from three entries to two once the dissolved group is
		// gone.
		AppRun.waitFor("the group gone", () -> groups.getAdapter().getCount() == 2);
	}

	/** Waits for the group list to show this many groups and opens one. */
	private static GroupChatActivity openGroup(MainActivity main, int count, int position) {
		// Switches to the groups tab before its list is read. Waiting on the count keeps the click
		// from landing on a list that is still loading, so the position refers to the expected
		// row.
		main.findViewById(R.id.groupsTab).performClick();
		ListView groups = (ListView) ChatRun.tab(main, "interact-groups").findViewById(R.id.list);
		AppRun.waitFor(count + " groups", () -> groups.getAdapter().getCount() == count);
		groups.performItemClick(null, position, 0);
		return AppRun.next(main, GroupChatActivity.class);
	}
}
