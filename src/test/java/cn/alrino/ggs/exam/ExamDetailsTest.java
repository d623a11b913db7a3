/*
 * Checks an exam's details screens against the stub server. For the teacher, it covers the
 * figures, score bands and ranking, and the screen when the exam has vanished. For the parent, it
 * covers the child's score, bands, a trend chart filtered by period, and sharing the score as a
 * news post that the feed then shows. Helpers open each screen from the exam tab's 期中考试 row: the
 * teacher's through the more-button popup, the parent's by tapping the row. A further helper reads
 * a colour ring's two texts.
 */
package cn.alrino.ggs.exam;

import cn.alrino.ggs.AppTest;
import static cn.alrino.ggs.AppRun.find;
import static cn.alrino.ggs.AppRun.row;
import static cn.alrino.ggs.AppRun.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.exam.activity.ExamDetailsParentActivity;
import cn.alrino.ggs.exam.activity.ExamDetailsTeacherActivity;
import cn.alrino.ggs.news.activity.PostNewsActivity;

import com.google.gson.JsonArray;

import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;


/** E5-E7: an exam's details for the teacher and for the parent, and sharing the score as news. */
@RunWith(RobolectricTestRunner.class)
public class ExamDetailsTest extends AppTest {

	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppRun.server();
	}

	@Test
	public void teacherSeesFiguresBandsAndTheRankingInEitherOrder() {
		MainActivity main = AppRun.loginTeacher();
		ExamDetailsTeacherActivity details = openTeacherDetails(main, AppRun.list(ExamRun.examTab(main)));
		((ToggleButton) details.findViewById(R.id.orderButton)).setChecked(true);
		assertEquals("95最高分", ring(details, R.id.maxColorRing));
		assertEquals("76平均分", ring(details, R.id.avgColorRing));
		assertEquals("58最低分", ring(details, R.id.minColorRing));
		assertEquals("1", text(details, R.id.excellentCountText));
		// One excellent student out of two: 1 / 2 = 50%; the one fail, at 58, gives the other 50%,
		// and none merely passes.
		assertEquals("50%", text(details, R.id.excellentPercentText));
		assertEquals("0%", text(details, R.id.passPercentText));
		assertEquals("50%", text(details, R.id.failPercentText));
		LinearLayout ranking = (LinearLayout) details.findViewById(R.id.studentList);
		View first = row(ranking, "1. 李小明", true);
		// up one place from the exam before
		assertEquals("1", text(first, R.id.updownText));
		assertEquals(View.VISIBLE, first.findViewById(R.id.updownText).getVisibility());
		((ToggleButton) details.findViewById(R.id.orderButton)).setChecked(false);
		row(ranking, "1. 张小红", true);
	}

	@Test
	public void orderTurnedAfterTheRankingFailedToComeKeepsTheScreen() {
		MainActivity main = AppRun.loginTeacher();
		ListView list = AppRun.list(ExamRun.examTab(main));
		// the exam is gone from the server by the time its details are asked for
		mServer.remove("exams", mServer.find("exams", "ExamSingleID", "2"));
		ExamDetailsTeacherActivity details = openTeacherDetails(main, list);
		AppRun.waitToast("考试不存在");
		((ToggleButton) details.findViewById(R.id.orderButton)).setChecked(true);
		assertEquals(0, ((LinearLayout) details.findViewById(R.id.studentList)).getChildCount());
	}

	@Test
	public void parentSeesTheChildsScoreBandsAndTrendForAPeriod() {
		// this term starts after the first exam
		JsonArray term = new JsonArray();
		// TheTerm holds a start date, then an end date.
		term.add("2026-10-01");
		term.add("2027-01-31");
		mServer.table("settings").get(0).getAsJsonObject().add("TheTerm", term);
		ExamDetailsParentActivity details = openParentDetails(AppRun.loginParent());
		assertEquals("95", text(details, R.id.childScoreText));
		assertEquals("76平均分", ring(details, R.id.avgColorRing));
		assertEquals("1", text(details, R.id.failCountText));
		assertEquals("50%", text(details, R.id.failPercentText));
		FrameLayout chart = (FrameLayout) details.findViewById(R.id.chartContainer);
		// The chart view is added once the trend arrives, so the wait is on the container's single
		// child.
		AppRun.waitFor("the trend", () -> chart.getChildCount() == 1);
		XYSeries trend = AppRun.series(chart);
		assertEquals(2, trend.getItemCount());
		// Two points: 李小明's 88 on the first unit test, then 95 on the mid-term.
		assertEquals(88, trend.getY(0), 0);
		assertEquals(95, trend.getY(1), 0);

		((Spinner) details.findViewById(R.id.periodSpinner)).setSelection(2); // 本学期
		// Waits on both the child and the point count, so an earlier chart still shown is not
		// read; this term leaves only the mid-term's 95.
		AppRun.waitFor("this term's trend", () -> chart.getChildCount() == 1 && AppRun.series(chart).getItemCount() == 1);
		assertEquals(95, AppRun.series(chart).getY(0), 0);
	}

	@Test
	public void parentSharesTheScoreAsNewsThatTheFeedShows() {
		MainActivity main = AppRun.loginParent();
		ExamDetailsParentActivity details = openParentDetails(main);
		details.findViewById(R.id.shareAsNewsButton).performClick();
		PostNewsActivity post = AppRun.next(details, PostNewsActivity.class);
		// The prefilled text joins the child's name, the exam name and the score.
		String sentence = "李小明在期中考试中考了95分";
		assertEquals(sentence, text(post, R.id.newsContentEdit));
		post.findViewById(R.id.rightTextActionButton1).performClick();
		// The post screen finishing is taken as the sign the post was sent.
		AppRun.waitFor("the post", post::isFinishing);
		// The stored post carries the parent's id, 2001.
		assertEquals("2001", mServer.find("dynamics", "DynamicText", sentence).get("PersonalID").getAsString());

		// back on the news tab, a pull shows it
		main.findViewById(R.id.news).performClick();
		ListView feed = AppRun.list(AppRun.tab(main, 0));
		// The feed only shows the post after a pull-down refresh.
		AppRun.pull(feed).onPullDownToRefresh();
		row(feed, sentence, true);
	}

	/** Taps the exam's "more" button and the popup's 查看明细. */
	private static ExamDetailsTeacherActivity openTeacherDetails(MainActivity main, ListView list) {
		row(list, "期中考试", true).findViewById(R.id.moreOperationsButton).performClick();
		find(AppRun.popup(), "查看明细").performClick();
		return AppRun.next(main, ExamDetailsTeacherActivity.class);
	}

	private static ExamDetailsParentActivity openParentDetails(MainActivity main) {
		row(AppRun.list(ExamRun.examTab(main)), "期中考试", true).performClick();
		return AppRun.next(main, ExamDetailsParentActivity.class);
	}

	/**
	 * Takes the ring's first child group and joins its first two texts, number then label, giving
	 * for example 95最高分.
	 */
	private static String ring(android.app.Activity a, int id) {
		ViewGroup texts = (ViewGroup) ((ViewGroup) a.findViewById(id)).getChildAt(0);
		return ((TextView) texts.getChildAt(0)).getText() + "" + ((TextView) texts.getChildAt(1)).getText();
	}
}
