package cn.alrino.ggs.exam;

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
public class ExamListTest {

	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppRun.server();
	}

	@Test
	public void teacherSeesClassExamsAndParentTheChildsScores() {
		for (int id = 5; id <= 6; id++) {
			JsonObject exam = mServer.find("exams", "ExamSingleID", "3").deepCopy();
			exam.addProperty("ExamSingleID", id);
			exam.addProperty("ExamName", "练习" + id);
			mServer.table("exams").add(exam);
		}
		MainActivity main = AppRun.loginTeacher();
		Fragment tab = ExamRun.examTab(main);
		ListView list = ExamRun.list(tab);
		assertEquals(5, list.getAdapter().getCount());
		View fresh = ExamRun.row(list, "第二单元测验");
		assertEquals("2026-12-1 三年级一班", ExamRun.text(fresh, R.id.examTimeAndClassName));
		assertFalse(fresh.findViewById(R.id.moreOperationsButton).isSelected());
		assertTrue(ExamRun.row(list, "语文小测").findViewById(R.id.moreOperationsButton).isSelected());
		// pulling up brings the older page
		ExamRun.pull(tab).onPullUpToRefresh();
		ExamRun.row(list, "第一单元测验");
		assertEquals(6, list.getAdapter().getCount());

		Cache.put(Cache.Key.ACCESS_TOKEN, (String) null);
		main = AppRun.loginParent();
		list = ExamRun.list(ExamRun.examTab(main));
		View midTerm = ExamRun.row(list, "期中考试");
		assertEquals("95", ExamRun.text(midTerm, R.id.childScore));
		assertEquals("/100", ExamRun.text(midTerm, R.id.fullScore));
		assertEquals(2, list.getAdapter().getCount());

		// the teacher scores a newer exam: the next pull raises the exam tab's badge, which goes when the tab shows
		tab = ExamRun.examTab(main);
		JsonObject exam = mServer.find("exams", "ExamSingleID", "1").deepCopy();
		exam.addProperty("ExamSingleID", 9);
		exam.addProperty("ExamName", "第三单元测验");
		exam.addProperty("CreateTime", System.currentTimeMillis());
		mServer.table("exams").add(exam);
		JsonObject point = mServer.find("examPoints", "ExamSingleID", "1").deepCopy();
		point.addProperty("ExamSingleID", 9);
		mServer.table("examPoints").add(point);
		View badge = ((ViewGroup) main.findViewById(R.id.btn_exam).getParent()).getChildAt(1);
		assertFalse(badge.isShown());
		ExamRun.pull(tab).onPullDownToRefresh();
		ExamRun.row(list, "第三单元测验");
		assertTrue(badge.isShown());
		main.findViewById(R.id.news).performClick();
		main.findViewById(R.id.exam).performClick();
		AppRun.waitFor("the badge to go", () -> !badge.isShown());
	}

	@Test
	public void teacherPicksAClassAndTheListShowsItsExams() {
		MainActivity main = AppRun.loginTeacher();
		Fragment tab = ExamRun.examTab(main);
		tab.getView().findViewById(R.id.leftActionButton1).performClick();
		AppRun.waitFor("the role dialog", () -> main.getSupportFragmentManager().findFragmentByTag("role-dialog") != null);
		ListView roles = (ListView) ((ViewGroup) main.getSupportFragmentManager().findFragmentByTag("role-dialog").getView()).getChildAt(0);
		View second = ExamRun.row(roles, "徐汇实验小学 三年级二班");
		roles.performItemClick(second, roles.indexOfChild(second), 0);
		AppRun.waitFor("the class's exams", () -> ExamRun.list(tab).getAdapter().getCount() == 1);
		ExamRun.row(ExamRun.list(tab), "语文小测");
	}
}
