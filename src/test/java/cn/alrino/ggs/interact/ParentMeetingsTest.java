/*
 * Has the teacher create a parent meeting, first with an end before its start so it is refused,
 * then with a window around now. The created meeting must carry the class name, gain a second
 * member and reach the parent's client as a notice. The meeting list is then checked against the
 * seeded future meeting for its state labels. The chat screen must pin the teacher's message in an
 * upper list, apart from the parent's message. The pick helper sets each time through the date
 * dialog and then the time dialog.
 */
package cn.alrino.ggs.interact;

import cn.alrino.ggs.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.interact.activity.CreateParentMeetingActivity;
import cn.alrino.ggs.interact.activity.ParentMeetingChatActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** J5: a parent meeting for a class, its times checked, listed, and chatted in with the teacher pinned. */
@RunWith(RobolectricTestRunner.class)
public class ParentMeetingsTest extends AppTest {

	private StubServer mServer;
	private ChatRun mParent;

	@Before
	public void setUp() throws Exception {
		mServer = AppRun.server();
		// next week's meeting of the same class, not under way
		mServer.table("rooms").add(JsonParser.parseString("{\"roomKey\":\"pm1\",\"roomTitle\":\"下周家长会\",\"className\":\"三年级一班\","
				+ "\"startTime\":\"2099-9-1 19:00\",\"endTime\":\"2099-9-1 20:00\",\"createdUserOpenId\":\"1001\",\"kind\":\"meeting\"}"));
		// Only the creator is a member of the seeded meeting.
		mServer.table("roomMembers").add(JsonParser.parseString("{\"roomKey\":\"pm1\",\"Openid\":\"1001\"}"));
		mParent = new ChatRun("2001");
	}

	@After
	public void tearDown() {
		mParent.close();
	}

	@Test
	public void meetingCreatedListedAndChattedIn() throws Exception {
		MainActivity main = ChatRun.openChatTab(AppRun.loginTeacher());
		ChatRun.menu(ChatRun.interact(main), "创建家长会");
		CreateParentMeetingActivity create = AppRun.next(main, CreateParentMeetingActivity.class);
		AppRun.type(create, R.id.edit1, "期中家长会");
		Calendar start = Calendar.getInstance();
		// The start is one hour ago and the end two hours ago, so the end falls before the start
		// and saving must be refused.
		start.add(Calendar.HOUR_OF_DAY, -1);
		pick(create, R.id.button1, start);
		Calendar end = Calendar.getInstance();
		end.add(Calendar.HOUR_OF_DAY, -2);
		pick(create, R.id.button2, end);
		create.findViewById(R.id.rightTextActionButton1).performClick();
		assertEquals("开始时间不能晚于结束时间", AppRun.lastToast());
		// No room row with that title shows that nothing was created.
		assertNull(mServer.find("rooms", "roomTitle", "期中家长会"));

		// Adding four hours moves the end from two hours ago to two hours ahead. That gives a
		// window from now minus 1 h to now plus 2 h, so the meeting is under way.
		end.add(Calendar.HOUR_OF_DAY, 4);
		pick(create, R.id.button2, end);
		create.findViewById(R.id.rightTextActionButton1).performClick();
		AppRun.waitFor("the meeting created", create::isFinishing);
		JsonObject meeting = mServer.find("rooms", "roomTitle", "期中家长会");
		String key = StubServer.str(meeting, "roomKey");
		assertEquals("三年级一班", StubServer.str(meeting, "className"));
		// Two member rows: the creator and one more. The parent's client is the one sent the
		// notice below.
		assertEquals(2, mServer.where("roomMembers", "roomKey", key).size());
		assertEquals(key + "$$期中家长会", mParent.awaitBody(12).getString("content"));

		main.findViewById(R.id.parentMeetingsTab).performClick();
		ListView meetings = (ListView) ChatRun.tab(main, "interact-parent-meetings").findViewById(R.id.list);
		// Four rows; index 2 is the seeded future meeting and index 3 the new one.
		AppRun.waitFor("the meetings", () -> meetings.getAdapter().getCount() == 4);
		View next = meetings.getAdapter().getView(2, null, meetings);
		assertEquals("下周家长会", AppRun.text(next, R.id.text1));
		assertEquals("未进行", AppRun.text(next, R.id.text4));
		View now = meetings.getAdapter().getView(3, null, meetings);
		assertEquals("期中家长会", AppRun.text(now, R.id.text1));
		assertEquals("三年级一班", AppRun.text(now, R.id.text2));
		assertEquals("进行中", AppRun.text(now, R.id.text4));

		meetings.performItemClick(null, 3, 0);
		ParentMeetingChatActivity chat = AppRun.next(main, ParentMeetingChatActivity.class);
		// The parent's client joins the room only after the chat screen is open, and sends to the
		// room key.
		mParent.joinRoom(key);
		mParent.send(key, true, ChatRun.body("2001", "李家长", 1, 3, key, "老师好"));
		AppRun.type(chat, R.id.contentEdit, "请各位家长准时参加");
		chat.findViewById(R.id.enterButton).performClick();
		// The teacher's text reaches the parent's client with a fromUserType of 2.
		assertEquals(2, mParent.awaitBody(1).getInt("fromUserType"));
		LinearLayout pinned = (LinearLayout) chat.findViewById(R.id.upperlist);
		LinearLayout rows = (LinearLayout) chat.findViewById(R.id.list);
		// The teacher's message goes to the pinned list and the parent's to the ordinary rows, one
		// in each.
		AppRun.waitFor("both messages", () -> pinned.getChildCount() == 1 && rows.getChildCount() == 1);
		assertEquals("请各位家长准时参加", AppRun.text(pinned.getChildAt(0), R.id.contentText));
		assertEquals("老师好", AppRun.text(rows.getChildAt(0), R.id.contentText));
		assertTrue(chat.findViewById(R.id.upperListScroll).getVisibility() == View.VISIBLE);
	}

	/** Sets a time through the date picker, then the time picker, that the button opens. */
	private static void pick(CreateParentMeetingActivity a, int button, Calendar c) {
		// Clicking the button opens the date dialog, and confirming it leads to the time dialog.
		// Each confirm is followed by a main looper idle, so the next dialog exists before it is
		// fetched as the latest.
		a.findViewById(button).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
