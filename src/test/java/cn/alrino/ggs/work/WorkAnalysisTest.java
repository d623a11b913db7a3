/*
 * Drives the finish-time analysis screens through the UI against the stub server. A teacher opens
 * the class analysis from the work tab's right icon, changes the subject and period spinners, then
 * taps a student row to open that student's analysis. A parent reaches the personal analysis
 * straight from the same icon. Loads finish asynchronously, so after every change the tests first
 * wait for the average label to reach an expected value, and only then read the chart series and
 * the rows. The spinner property set in setUp and cleared in tearDown decides when selection
 * callbacks fire.
 */
package cn.alrino.ggs.work;

import cn.alrino.ggs.AppTest;
import static cn.alrino.ggs.AppRun.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.work.activity.FinishTimeAnalysisActivity;
import cn.alrino.ggs.work.activity.PersonalFinishTimeAnalysisActivity;

import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 9 and 10: the class's finish-time analysis (teacher) and a student's (teacher, parent). */
@RunWith(RobolectricTestRunner.class)
public class WorkAnalysisTest extends AppTest {

	@Before
	public void setUp() {
		AppRun.server();
		// a spinner reports a new selection once, after layout, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void tearDown() {
		// The property is JVM-wide, so clearing it keeps later test classes on Robolectric's
		// default spinner behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	private static void waitAverage(android.app.Activity a, String average) {
		// Blocks through AppRun.waitFor until the average label holds exactly this string, so
		// callers read the chart and rows only after the matching load.
		AppRun.waitFor(average, () -> average.equals(text(a, R.id.avgFinishTimeText)));
	}

	/** The values the chart in the container was given to draw. */
	private static double[] chart(android.app.Activity a) {
		// Takes the XYSeries found under the chart container and copies its y values in order, so
		// tests can compare them as a string such as "[40.0, 60.0]".
		XYSeries series = AppRun.series((ViewGroup) a.findViewById(R.id.chartContainer));
		double[] values = new double[series.getItemCount()];
		for (int i = 0; i < values.length; i++) {
			values[i] = series.getY(i);
		}
		return values;
	}

	@Test
	public void teacherSeesTheClassAverageChartAndStudentsThenOneStudent() {
		MainActivity main = AppRun.loginTeacher();
		WorkRun.workTab(main).getView().findViewById(R.id.rightIconActionButton1).performClick();
		FinishTimeAnalysisActivity analysis = AppRun.next(main, FinishTimeAnalysisActivity.class);
		// The first load's points, 40 and 60, agree with the 50-minute average awaited here.
		waitAverage(analysis, "平均完成时间：50分钟");
		assertEquals("[40.0, 60.0]", java.util.Arrays.toString(chart(analysis)));
		ViewGroup students = (ViewGroup) analysis.findViewById(R.id.studentList);
		assertEquals("1. 张小红　", text(students.getChildAt(0), R.id.studentNameText));
		assertEquals("55 分钟", text(students.getChildAt(0), R.id.finishTimeText));
		assertEquals("2. 李小明　", text(students.getChildAt(1), R.id.studentNameText));

		((Spinner) analysis.findViewById(R.id.subjectSpinner)).setSelection(1);
		// Choosing the second subject reloads: the points 50, 30 and 20 sum to 100, and a third of
		// that shows as 33 minutes.
		waitAverage(analysis, "平均完成时间：33分钟");
		assertEquals("[50.0, 30.0, 20.0]", java.util.Arrays.toString(chart(analysis)));
		((Spinner) analysis.findViewById(R.id.periodSpinner)).setSelection(2);
		waitAverage(analysis, "平均完成时间：25分钟");
		assertEquals("2. 张小红　", text(students.getChildAt(1), R.id.studentNameText));
		// After the period change the first row reads 30 minutes and the other student moves to
		// rank 2, so the rows are rebuilt from the new load.
		assertEquals("30 分钟", text(students.getChildAt(0), R.id.finishTimeText));

		students.getChildAt(0).performClick();
		PersonalFinishTimeAnalysisActivity personal = AppRun.next(analysis, PersonalFinishTimeAnalysisActivity.class);
		assertEquals("学生：李小明", text(personal, R.id.titleText));
		// A student's analysis opened from the class screen hides the subject spinner, unlike the
		// parent entry in the next test, where the spinner is used.
		assertEquals(View.GONE, personal.findViewById(R.id.subjectSpinner).getVisibility());
		waitAverage(personal, "平均完成时间：36分钟");
		ViewGroup rows = (ViewGroup) personal.findViewById(R.id.studentList);
		// Personal rows reuse the student-list layout, so the name field holds a time here instead
		// of a name.
		assertEquals("2026-6-15 18:0:0", text(rows.getChildAt(0), R.id.studentNameText));
		assertEquals("50 分钟", text(rows.getChildAt(0), R.id.finishTimeText));
		// the first change of period reloads too
		((Spinner) personal.findViewById(R.id.periodSpinner)).setSelection(2);
		waitAverage(personal, "平均完成时间：30分钟");
		// The points 40 and 20 average to the 30 minutes awaited just above.
		assertEquals("[40.0, 20.0]", java.util.Arrays.toString(chart(personal)));
	}

	@Test
	public void parentSeesTheChildsAnalysisFromTheRightIcon() {
		MainActivity main = AppRun.loginParent();
		WorkRun.workTab(main).getView().findViewById(R.id.rightIconActionButton1).performClick();
		PersonalFinishTimeAnalysisActivity personal = AppRun.next(main, PersonalFinishTimeAnalysisActivity.class);
		assertEquals("学生：李小明", text(personal, R.id.titleText));
		Spinner subjects = (Spinner) personal.findViewById(R.id.subjectSpinner);
		assertEquals("语文", subjects.getSelectedItem().toString());
		waitAverage(personal, "平均完成时间：30分钟");
		subjects.setSelection(1);
		// Moving to the second subject changes the average from 30 to 36 minutes and lists three
		// rows.
		waitAverage(personal, "平均完成时间：36分钟");
		assertEquals(3, ((ViewGroup) personal.findViewById(R.id.studentList)).getChildCount());
	}
}
