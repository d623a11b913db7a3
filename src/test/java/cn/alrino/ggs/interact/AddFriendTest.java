/*
 * A Robolectric test of adding a friend, with teacher 1001 logged in and 赵老师 (1002) as the other
 * side. setUp seeds 赵老师 and a class on the stub server, then logs in a ChatRun client as 1002;
 * tearDown disconnects it. The test walks from a school search to a class and then a person, and
 * checks that 赵老师's client receives a type 4 request. 赵老师 then sends requests back: the first is
 * refused, which sends him a type 6 message and stores no friend row. The second is accepted,
 * which sends type 5 and stores the friend row.
 */
package cn.alrino.ggs.interact;

import cn.alrino.ggs.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.data.DBHelper;
import cn.alrino.ggs.interact.activity.AddFriendChooseClassActivity;
import cn.alrino.ggs.interact.activity.AddFriendChooseFriendActivity;
import cn.alrino.ggs.interact.activity.AddFriendSearchSchoolActivity;
import cn.alrino.ggs.interact.activity.SystemMessageActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** J3: a friend found through a school and class; a request refused, then one accepted. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendTest extends AppTest {

	private StubServer mServer;
	/**
	 * The client standing in for 赵老师 on the chat server; it keeps every packet that reaches it, so
	 * awaitBody can look for replies.
	 */
	private ChatRun mZhao;

	@Before
	public void setUp() throws Exception {
		mServer = AppRun.server();
		// a teacher of another school's class, no friend of anyone yet
		mServer.table("users").add(JsonParser.parseString("{\"PersonalID\":\"1002\",\"PersonalName\":\"赵老师\",\"PersonalType\":2}"));
		// The seeded class is how the class screen reaches 赵老师 in the search.
		mServer.table("teacherClasses").add(JsonParser.parseString("{\"PersonalID\":\"1002\",\"ClassID\":\"C201\",\"SubjectID\":3}"));
		// Connects and logs in before the test, so 赵老师 is already on the chat server when the
		// request is sent.
		mZhao = new ChatRun("1002");
	}

	@After
	public void tearDown() {
		mZhao.close();
	}

	@Test
	public void requestThroughSchoolAndClassThenRefuseAndAccept() throws Exception {
		// Waits for the app's own chat connection before anything is sent.
		MainActivity main = ChatRun.openChatTab(AppRun.loginTeacher());
		ChatRun.menu(ChatRun.interact(main), "添加好友");
		AddFriendSearchSchoolActivity search = AppRun.next(main, AddFriendSearchSchoolActivity.class);
		// Child 1 of the keyword field's parent is the search button next to it.
		AppRun.type(search, R.id.keywordEdit, "长宁");
		((ViewGroup) search.findViewById(R.id.keywordEdit).getParent()).getChildAt(1).performClick();
		ListView schools = (ListView) search.findViewById(R.id.list);
		AppRun.waitFor("the schools", () -> schools.getAdapter() != null);
		assertEquals(1, schools.getAdapter().getCount());
		assertEquals("上海市上海市辖区长宁区", AppRun.text(schools.getAdapter().getView(0, null, schools), android.R.id.text2));
		schools.performItemClick(null, 0, 0);

		AddFriendChooseClassActivity classes = AppRun.next(search, AddFriendChooseClassActivity.class);
		ExpandableListView grades = (ExpandableListView) classes.findViewById(R.id.list);
		AppRun.waitFor("the classes", () -> grades.getExpandableListAdapter() != null);
		assertEquals("四年级", AppRun.text(grades.getExpandableListAdapter().getGroupView(0, false, null, grades), R.id.text));
		grades.expandGroup(0);
		// Flat position 0 is the group row 四年级, so position 1 is the first class inside it once
		// the group is expanded.
		grades.performItemClick(null, 1, 0);

		AddFriendChooseFriendActivity people = AppRun.next(classes, AddFriendChooseFriendActivity.class);
		ListView list = (ListView) people.findViewById(R.id.list);
		AppRun.waitFor("the people", () -> list.getAdapter() != null);
		assertEquals("赵老师", AppRun.text(list.getAdapter().getView(0, null, list), R.id.text));
		list.performItemClick(null, 0, 0);
		// The request is sent only after the confirm dialog's OK; awaitBody(4) then waits for it
		// to reach 赵老师 as a type 4 message.
		ChatRun.confirm(people);
		JSONObject request = mZhao.awaitBody(4);
		assertEquals("1001", request.getString("fromUserId"));
		assertEquals("1002", request.getString("toUserId"));

		// 赵老师 asks too: refused first, accepted the second time
		mZhao.send("1001", false, ChatRun.body("1002", "赵老师", 4, 0, "1001", ""));
		// openMessages waits for the request to be saved locally before opening the system
		// messages screen.
		SystemMessageActivity messages = openMessages(main);
		ListView rows = (ListView) messages.findViewById(android.R.id.list);
		assertEquals("赵老师请求添加您为好友", AppRun.text(rows.getAdapter().getView(0, null, rows), R.id.text));
		// button2 refuses: the row leaves the list, 赵老师 gets a type 6 reply, and no friend row is
		// stored.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.button2).performClick();
		assertEquals(0, rows.getAdapter().getCount());
		mZhao.awaitBody(6);
		assertTrue(mServer.where("friends", "PersonalID", "1002").isEmpty());

		mZhao.send("1001", false, ChatRun.body("1002", "赵老师", 4, 0, "1001", ""));
		messages = openMessages(main);
		rows = (ListView) messages.findViewById(android.R.id.list);
		// button1 accepts: 赵老师 gets a type 5 reply, the row is removed and a friend row with
		// FriendID 1001 is stored.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.button1).performClick();
		mZhao.awaitBody(5);
		assertEquals("添加成功", AppRun.lastToast());
		assertEquals(0, rows.getAdapter().getCount());
		JsonObject row = mServer.find("friends", "PersonalID", "1002");
		assertNotNull(row);
		assertEquals("1001", StubServer.str(row, "FriendID"));
		ExpandableListView friends = (ExpandableListView) ChatRun.tab(main, "interact-friends").findViewById(R.id.list);
		// The friends list's group 0 grows to 2 children once 赵老师 is added.
		AppRun.waitFor("赵老师 among the friends", () -> friends.getExpandableListAdapter().getChildrenCount(0) == 2);
	}

	private static SystemMessageActivity openMessages(MainActivity main) {
		// The system message list is read from the local database, so the screen opens only once
		// the request has been stored there.
		AppRun.waitFor("the request kept", () -> DBHelper.getInstance().getSystemMessages("1001").size() == 1);
		ChatRun.menu(ChatRun.interact(main), "系统消息");
		return AppRun.next(main, SystemMessageActivity.class);
	}
}
