/*
 * Checks the exam tab's list for a teacher and for a parent against the stub server. The first
 * test adds two copies of exam 3, so the teacher's first page shows five exams and a pull-up
 * brings the sixth. It then logs in as the parent, whose rows show the child's score and the full
 * score. It also adds a newer scored exam, so a pull-down raises the tab's badge until the tab is
 * shown again. The second test moves the teacher to another class through the role dialog.
 */
package cn.alrino.ggs.exam;

import cn.alrino.ggs.AppTest;
import static cn.alrino.ggs.AppRun.row;
import static cn.alrino.ggs.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.data.Cache;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** E1, E2: the exam list, as the teacher and as the parent; the new-exam badge; the role. */
@RunWith(RobolectricTestRunner.class)
public class ExamListTest extends AppTest {

	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppRun.server();
	}

	@Test
	public void teacherSeesClassExamsAndParentTheChildsScores() {
		// Copies of exam 3, renamed 练习5 and 练习6, bring the teacher's exams to six.
		for (int id = 5; id <= 6; id++) {
			JsonObject exam = mServer.find("exams", "ExamSingleID", "3").deepCopy();
			exam.addProperty("ExamSingleID", id);
			exam.addProperty("ExamName", "练习" + id);
			mServer.table("exams").add(exam);
		}
		MainActivity main = AppRun.loginTeacher();
		Fragment tab = ExamRun.examTab(main);
		ListView list = AppRun.list(tab);
		// Five on the first page; the sixth, 第一单元测验, comes with the pull-up below.
		assertEquals(5, list.getAdapter().getCount());
		View fresh = row(list, "第二单元测验", true);
		assertEquals("2026-12-1 三年级一班", text(fresh, R.id.examTimeAndClassName));
		assertFalse(fresh.findViewById(R.id.moreOperationsButton).isSelected());
		// The more button is not selected for 第二单元测验 but is selected for 语文小测.
		assertTrue(row(list, "语文小测", true).findViewById(R.id.moreOperationsButton).isSelected());
		// pulling up brings the older page
		AppRun.pull(AppRun.list(tab)).onPullUpToRefresh();
		row(list, "第一单元测验", true);
		assertEquals(6, list.getAdapter().getCount());

		// Clears the teacher's access token before the parent logs in.
		Cache.put(Cache.Key.ACCESS_TOKEN, (String) null);
		main = AppRun.loginParent();
		list = AppRun.list(ExamRun.examTab(main));
		View midTerm = row(list, "期中考试", true);
		assertEquals("95", text(midTerm, R.id.childScore));
		assertEquals("/100", text(midTerm, R.id.fullScore));
		assertEquals(2, list.getAdapter().getCount());

		// the teacher scores a newer exam: the next pull raises the exam tab's badge, which goes when the tab shows
		tab = ExamRun.examTab(main);
		JsonObject exam = mServer.find("exams", "ExamSingleID", "1").deepCopy();
		exam.addProperty("ExamSingleID", 9);
		exam.addProperty("ExamName", "第三单元测验");
		// The current time makes this exam the newest, and the copied score row below gives the
		// child a score on it.
		exam.addProperty("CreateTime", System.currentTimeMillis());
		mServer.table("exams").add(exam);
		JsonObject point = mServer.find("examPoints", "ExamSingleID", "1").deepCopy();
		point.addProperty("ExamSingleID", 9);
		mServer.table("examPoints").add(point);
		// The badge is the second child of the exam button's parent.
		View badge = ((ViewGroup) main.findViewById(R.id.btn_exam).getParent()).getChildAt(1);
		assertFalse(badge.isShown());
		AppRun.pull(AppRun.list(tab)).onPullDownToRefresh();
		row(list, "第三单元测验", true);
		assertTrue(badge.isShown());
		// Switching to the news tab and back shows the exam tab, which is when the badge goes.
		main.findViewById(R.id.news).performClick();
		main.findViewById(R.id.exam).performClick();
		AppRun.waitFor("the badge to go", () -> !badge.isShown());
	}

	@Test
	public void teacherPicksAClassAndTheListShowsItsExams() {
		MainActivity main = AppRun.loginTeacher();
		Fragment tab = ExamRun.examTab(main);
		// The left button opens the role dialog listing school and class pairs.
		tab.getView().findViewById(R.id.leftActionButton1).performClick();
		ListView roles = (ListView) AppRun.dialog(main, "role-dialog");
		View second = row(roles, "徐汇实验小学 三年级二班", true);
		// Clicks the item at the row's index among the list's shown children, as a tap on it
		// would.
		roles.performItemClick(second, roles.indexOfChild(second), 0);
		// 三年级二班 has a single exam, 语文小测.
		AppRun.waitFor("the class's exams", () -> AppRun.list(tab).getAdapter().getCount() == 1);
		row(AppRun.list(tab), "语文小测", true);
	}
}
