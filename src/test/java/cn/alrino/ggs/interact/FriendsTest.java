/*
 * Drives the teacher's friends tab against the stub server, with a chat client logged in as 2001
 * acting as the parent. The test first strips the subscription between 1001 and 2001 through a
 * client for 1001. It then logs the teacher in and checks the group headers, each showing online
 * over total, as the parent's client comes and goes. It ends in the friend search, whose first hit
 * must open a one-on-one chat rather than a class group chat.
 */
package cn.alrino.ggs.interact;

import cn.alrino.ggs.AppTest;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.view.View;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.interact.activity.OneOnOneChatActivity;
import cn.alrino.ggs.interact.activity.SearchFriendActivity;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the friends list with one group a class, the online counts, and the search. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends AppTest {

	private ChatRun mParent;

	@Before
	public void setUp() throws Exception {
		AppRun.server();
		// The parent's client is opened before each test so he is online when the teacher's list
		// first loads. The test closes it partway through, and tearDown closes it again.
		mParent = new ChatRun("2001");
	}

	@After
	public void tearDown() {
		mParent.close();
	}

	@Test
	public void friendsAndClassGroupsShowWhoIsOnline() throws Exception {
		// the teacher's roster keeps the parent with no subscription either way, as after a
		// friend deleted: the list asks for his presence again
		ChatRun before = new ChatRun("1001");
		before.conn.getRoster().createEntry("2001@" + Config.CHAT_DOMAIN, "李家长", null);
		// Presence from 2001 being seen as available shows the new entry is live before it is torn
		// down.
		AppRun.waitFor("the subscription", () -> before.conn.getRoster().getPresence("2001@" + Config.CHAT_DOMAIN).isAvailable());
		// Both unsubscribe and unsubscribed are sent, so neither side keeps a subscription. The
		// wait below checks that the item type reaches none.
		for (Presence.Type type : new Presence.Type[] { Presence.Type.unsubscribe, Presence.Type.unsubscribed }) {
			Presence p = new Presence(type);
			p.setTo("2001@" + Config.CHAT_DOMAIN);
			before.conn.sendPacket(p);
		}
		AppRun.waitFor("no subscription", () -> before.conn.getRoster().getEntry("2001@" + Config.CHAT_DOMAIN).getType() == RosterPacket.ItemType.none);
		before.close();

		MainActivity main = ChatRun.openChatTab(AppRun.loginTeacher());
		View friends = ChatRun.tab(main, "interact-friends");
		ExpandableListView list = (ExpandableListView) friends.findViewById(R.id.list);
		// Three groups are expected: the friends group and two classes. A header reading (1/1)
		// means one of one member is online.
		AppRun.waitFor("the parent online", () -> list.getExpandableListAdapter().getGroupCount() == 3
				&& group(list, 0).equals("我的好友 (1/1)"));
		assertEquals("三年级一班 (1/1)", group(list, 1));
		assertEquals("三年级二班 (0/0)", group(list, 2));
		View child = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
		assertEquals("李家长", AppRun.text(child, R.id.text));
		// The second text stays hidden while the friend is online.
		assertEquals(View.GONE, child.findViewById(R.id.text2).getVisibility());

		// the parent leaves: the list marks him offline
		mParent.close();
		// Closing the parent's client takes the first header from (1/1) to (0/1): the online count
		// drops while the total stays one.
		AppRun.waitFor("the parent offline", () -> group(list, 0).equals("我的好友 (0/1)"));
		// The child view is built again from the adapter, since the earlier view was rendered
		// while he was online.
		child = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
		assertEquals("[离线]", AppRun.text(child, R.id.text2));

		friends.findViewById(R.id.searchButton).performClick();
		SearchFriendActivity search = AppRun.next(main, SearchFriendActivity.class);
		AppRun.type(search, R.id.searchEdit, "李");
		ListView found = (ListView) search.findViewById(android.R.id.list);
		// found once as a friend and once in the class
		assertEquals(2, found.getAdapter().getCount());
		found.performItemClick(null, 0, 0);
		Intent chat = AppRun.nextStarted(search, OneOnOneChatActivity.class);
		// The default of true makes the assertion fail if the extra is missing altogether.
		assertEquals(false, chat.getBooleanExtra("isClassGroup", true));
	}

	/**
	 * Builds the header view of group i through the adapter and returns its text, so the header
	 * can be read without scrolling the list.
	 */
	private static String group(ExpandableListView list, int i) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		return AppRun.text(a.getGroupView(i, false, null, list), R.id.text);
	}
}
