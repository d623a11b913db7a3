/*
 * Takes a teacher from the exam tab's analysis button to a class's score analysis, then on to one
 * student's. The first load shows 语文, which has no exams, so the ranking is empty. Picking 数学
 * brings two ranked students, an average, and a chart series of per-exam averages, and the order
 * toggle reverses the ranking. Tapping the top row opens that student's exams, whose own toggle
 * reverses them both ways.
 */
package cn.alrino.ggs.exam;

import cn.alrino.ggs.AppTest;
import static cn.alrino.ggs.AppRun.row;
import static cn.alrino.ggs.AppRun.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.exam.activity.ExamClassAnalysisActivity;
import cn.alrino.ggs.exam.activity.ExamPersonalAnalysisActivity;

import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** E9, E10: a class's score analysis and, from its ranking, one student's. */
@RunWith(RobolectricTestRunner.class)
public class ExamAnalysisTest extends AppTest {

	@Before
	public void setUp() {
		// The returned stub is not kept, since nothing here reads the server.
		AppRun.server();
	}

	@Test
	public void teacherAnalysesTheClassAndThenAStudent() {
		MainActivity main = AppRun.loginTeacher();
		ExamRun.examTab(main).getView().findViewById(R.id.rightIconActionButton1).performClick();
		ExamClassAnalysisActivity cls = AppRun.next(main, ExamClassAnalysisActivity.class);
		LinearLayout ranking = (LinearLayout) cls.findViewById(R.id.studentList);
		// 语文 of 三年级一班 has no exams yet; 数学 has two
		AppRun.waitFor("the first load", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, ranking.getChildCount());
		((Spinner) cls.findViewById(R.id.subjectSpinner)).setSelection(1);
		AppRun.waitFor("the 数学 ranking", () -> ranking.getChildCount() == 2);
		assertEquals("平均成绩：83", text(cls, R.id.avgScoreText));
		// The chart's series holds one average per exam: 90 and 76.5.
		XYSeries averages = AppRun.series((FrameLayout) cls.findViewById(R.id.chartContainer));
		assertEquals(90, averages.getY(0), 0);
		assertEquals(76.5, averages.getY(1), 0);
		assertEquals("75", text(row(ranking, "1. 张小红", true), R.id.score));
		((ToggleButton) cls.findViewById(R.id.orderButton)).setChecked(true);
		View best = row(ranking, "1. 李小明", true);
		assertEquals("1", text(best, R.id.updownText));

		// Tapping a ranking row opens that student's own analysis.
		best.performClick();
		ExamPersonalAnalysisActivity own = AppRun.next(cls, ExamPersonalAnalysisActivity.class);
		assertEquals("李小明", text(own, R.id.studentNameText));
		LinearLayout exams = (LinearLayout) own.findViewById(R.id.studentList);
		assertEquals("88", text(row(exams, "1. 第一单元测验", true), R.id.score));
		assertEquals("平均成绩：92", text(own, R.id.avgScoreText));
		ToggleButton order = (ToggleButton) own.findViewById(R.id.orderButton);
		// Checked puts 期中考试 first, and unchecked puts 第一单元测验 back on top.
		order.setChecked(true);
		row(exams, "1. 期中考试", true);
		order.setChecked(false);
		row(exams, "1. 第一单元测验", true);
	}
}
