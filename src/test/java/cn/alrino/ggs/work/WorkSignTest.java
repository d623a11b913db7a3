/*
 * Drives a parent's sign and reply actions on the poem work. Signing picks a time from a spinner
 * and adds a comment; replying starts from a tap on the teacher's comment. Each test checks the
 * row at once, then waits for the stub server's workSigns and workReplies tables to receive the
 * data. The sign test then reloads the list to confirm the stored state comes back.
 */
package cn.alrino.ggs.work;

import cn.alrino.ggs.AppTest;
import static cn.alrino.ggs.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** Jobs 4 and 5: a parent signs a work with a time and a comment, and replies to a comment. */
@RunWith(RobolectricTestRunner.class)
public class WorkSignTest extends AppTest {

	/**
	 * Row text of the work stored under WorkID 5, which the parent signs in the first test.
	 */
	private static final String POEM = "语文作业：背诵古诗《静夜思》";

	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppRun.server();
	}

	@Test
	public void parentSignsWithTimeAndCommentAndTheRowKeepsEarlierComments() {
		MainActivity main = AppRun.loginParent();
		ListView list = AppRun.list(WorkRun.workTab(main));
		View row = WorkRun.row(list, POEM);
		// An unsigned row shows an empty finish time.
		assertEquals("", text(row, R.id.finishTime));
		row.findViewById(R.id.signButton).performClick();
		View sign = AppRun.dialog(main, "sign-dialog");
		Spinner times = (Spinner) sign.findViewById(R.id.finishTimeSpinner);
		// There are eighteen time choices; index 3 is stored as 40 minutes, as checked below.
		assertEquals(18, times.getAdapter().getCount());
		times.setSelection(3);
		((EditText) sign.findViewById(R.id.commentTextEdit)).setText("背得很熟");
		sign.findViewById(R.id.okButton).performClick();
		assertEquals("签字成功", AppRun.lastToast());

		row = WorkRun.row(list, POEM);
		assertEquals("40分钟", text(row, R.id.finishTime));
		assertFalse(row.findViewById(R.id.signButton).isEnabled());
		assertNotNull(AppRun.find(row, "王老师：请家长督促背诵", true));
		assertNotNull(AppRun.find(row, "李小明的家长：背得很熟", true));
		// The sign reaches the server after the toast, so the test waits until work 5 has two
		// signs, the new one stored as WorkSignID 8.
		AppRun.waitFor("the sign stored", () -> mServer.where("workSigns", "WorkID", "5").size() == 2);
		JsonObject stored = mServer.find("workSigns", "WorkSignID", "8");
		assertEquals("3001", StubServer.str(stored, "PersonalID"));
		assertEquals("40", StubServer.str(stored, "FinishTime"));
		AppRun.waitFor("the comment stored", () -> mServer.find("workReplies", "CommentText", "背得很熟") != null);

		// the next load shows the same from the server
		Object shown = list.getAdapter();
		WorkRun.pull(WorkRun.workFragment(main), true);
		AppRun.waitFor("the reload", () -> list.getAdapter() != shown);
		// Finding the row by the new comment shows that the comment came back from the server.
		row = WorkRun.row(list, "李小明的家长：背得很熟");
		assertEquals("40分钟", text(row, R.id.finishTime));
	}

	@Test
	public void parentRepliesToTheTeachersComment() {
		MainActivity main = AppRun.loginParent();
		ListView list = AppRun.list(WorkRun.workTab(main));
		AppRun.find(WorkRun.row(list, POEM), "王老师：请家长督促背诵", true).performClick();
		View input = AppRun.dialog(main, "dialog");
		// The input hint names the person being replied to.
		assertEquals("回复 王老师：", ((EditText) input.findViewById(R.id.contentEdit)).getHint().toString());
		((EditText) input.findViewById(R.id.contentEdit)).setText("好的，谢谢老师");
		input.findViewById(R.id.enterButton).performClick();
		assertEquals("回复成功", AppRun.lastToast());
		assertNotNull(AppRun.find(WorkRun.row(list, POEM), "李小明的家长 回复了 王老师：好的，谢谢老师", true));
		AppRun.waitFor("the reply stored", () -> mServer.find("workReplies", "CommentText", "好的，谢谢老师") != null);
		JsonObject reply = mServer.find("workReplies", "CommentText", "好的，谢谢老师");
		// The stored reply carries PersonalID 2001 and ReplyerID 1001 on work 5.
		assertEquals("2001", StubServer.str(reply, "PersonalID"));
		assertEquals("1001", StubServer.str(reply, "ReplyerID"));
		assertEquals("5", StubServer.str(reply, "WorkID"));
	}
}
