/*
 * Checks the work tab's list for both roles against the stub server. The teacher sees five rows
 * with post and delete controls, and a pull up adds two more. The parent sees only the child's
 * class, gets no post button, and finds the sign button disabled once a work is signed. The parent
 * test adds a work straight into the server's table, pulls down to reload, waits for the badge
 * beside the work tab button to appear, then taps the tab and waits for it to hide. The last test
 * filters the list by class through the role dialog.
 */
package cn.alrino.ggs.work;

import cn.alrino.ggs.AppTest;
import static cn.alrino.ggs.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** Jobs 1 and 2: the work list as teacher and parent, its pulls, the new-work badge, the role. */
@RunWith(RobolectricTestRunner.class)
public class WorkListTest extends AppTest {

	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppRun.server();
	}

	@Test
	public void teacherSeesAllClassesNewestFirstAndPullUpLoadsMore() {
		MainActivity main = AppRun.loginTeacher();
		Fragment tab = WorkRun.workTab(main);
		ListView list = AppRun.list(tab);
		// The first page holds five rows; the pull up below brings the total to seven.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.postButton).getVisibility());
		View newest = WorkRun.row(list, "语文作业：阅读《小猫钓鱼》");
		assertEquals("王老师", text(newest, R.id.userName));
		// No parent has signed yet: 0 of 2 signed, and the average reads 0 minutes.
		assertEquals("已签字：0/2  平均用时：0分钟", text(newest, R.id.signedAndFinishTimeStatText));
		assertEquals(View.VISIBLE, newest.findViewById(R.id.viewDeleteButton).getVisibility());
		assertEquals(View.GONE, newest.findViewById(R.id.signContainer).getVisibility());
		WorkRun.row(list, "语文作业：抄写生字两遍");

		WorkRun.pull(tab, false);
		AppRun.waitFor("the next page", () -> list.getAdapter().getCount() == 7);
		View oldest = WorkRun.row(list, "语文作业：朗读课文第一课三遍");
		// Both parents signed the oldest work, with a 40-minute average, and their comments show
		// inside the row.
		assertEquals("已签字：2/2  平均用时：40分钟", text(oldest, R.id.signedAndFinishTimeStatText));
		assertNotNull(AppRun.find(oldest, "李小明的家长：已经读完了", true));
	}

	@Test
	public void parentSeesTheChildsClassAndANewWorkRaisesTheBadgeUntilTheTabShows() {
		MainActivity main = AppRun.loginParent();
		// The list is read without tapping the tab, which lets the badge show for the new work
		// later.
		Fragment tab = WorkRun.workFragment(main);
		ListView list = AppRun.list(tab);
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(View.GONE, tab.getView().findViewById(R.id.postButton).getVisibility());
		View signed = WorkRun.row(list, "数学作业：口算练习");
		assertEquals("20分钟", text(signed, R.id.finishTime));
		assertFalse(signed.findViewById(R.id.signButton).isEnabled());
		assertEquals(View.GONE, signed.findViewById(R.id.viewDeleteButton).getVisibility());
		// A work of another class is absent from the parent's list.
		assertNull(AppRun.find(list, "抄写生字两遍", true));
		// The badge is the second child of the work button's parent view.
		View badge = ((ViewGroup) main.findViewById(R.id.btn_work).getParent()).getChildAt(1);
		assertEquals(View.GONE, badge.getVisibility());

		// the teacher posts a work for the child's class
		JsonObject w = new JsonObject();
		w.addProperty("WorkID", 8);
		w.addProperty("PersonalID", "1001");
		w.addProperty("ClassID", "C101");
		w.addProperty("SubjectID", 3);
		w.addProperty("WorkText", "预习第一单元单词");
		w.addProperty("WorkPics", "");
		w.addProperty("WorkVoices", "");
		w.addProperty("CreateTime", System.currentTimeMillis());
		mServer.table("works").add(w);
		WorkRun.pull(tab, true);
		// The new row takes the subject prefix for SubjectID 3 and an enabled sign button, since
		// no one has signed it.
		View fresh = WorkRun.row(list, "英语作业：预习第一单元单词");
		assertTrue(fresh.findViewById(R.id.signButton).isEnabled());
		AppRun.waitFor("the work badge", () -> badge.getVisibility() == View.VISIBLE);

		// Tapping the tab shows it, and the badge is expected to hide.
		WorkRun.workTab(main);
		AppRun.waitFor("the badge to go", () -> badge.getVisibility() == View.GONE);
	}

	@Test
	public void choosingAClassShowsOnlyItsWorks() {
		MainActivity main = AppRun.loginTeacher();
		Fragment tab = WorkRun.workTab(main);
		tab.getView().findViewById(R.id.leftActionButton1).performClick();
		ListView roles = (ListView) AppRun.dialog(main, "role-dialog");
		assertEquals("全部班级", roles.getAdapter().getItem(0).toString());
		// Position 0 is all classes; position 2 picks one class, leaving a single work in the
		// list.
		roles.performItemClick(null, 2, 0);
		AppRun.waitFor("the class's works", () -> AppRun.list(tab).getAdapter().getCount() == 1);
		WorkRun.row(AppRun.list(tab), "语文作业：抄写生字两遍");
		WorkRun.dialogGone(main, "role-dialog");
	}
}
