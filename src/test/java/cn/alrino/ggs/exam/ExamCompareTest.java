/*
 * Takes a parent from an exam's details to the compare screen and checks the class ranking, the
 * grade figures and an area ranking over chosen schools. Before login it adds ten schools with
 * area code 310105 to the stub. With 徐汇实验小学, that makes eleven schools offered for all of
 * Shanghai. The school picker is a dialog fragment tagged school-dialog, and the helpers find it
 * by that tag, tick its rows and press its OK button, which refuses more than ten.
 */
package cn.alrino.ggs.exam;

import cn.alrino.ggs.AppTest;
import static cn.alrino.ggs.AppRun.row;
import static cn.alrino.ggs.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.exam.activity.CompareActivity;
import cn.alrino.ggs.exam.activity.ExamDetailsParentActivity;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** E8: the child's score compared with the class, the grade and chosen schools of an area. */
@RunWith(RobolectricTestRunner.class)
public class ExamCompareTest extends AppTest {

	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppRun.server();
	}

	@Test
	public void parentComparesWithClassGradeAndUpToTenSchools() {
		// Adds T1 to T10, named 长宁第1实验小学 to 长宁第10实验小学, all in area 310105.
		for (int i = 1; i <= 10; i++) {
			JsonObject school = new JsonObject();
			school.addProperty("SchoolCode", "T" + i);
			school.addProperty("SchoolName", "长宁第" + i + "实验小学");
			school.addProperty("AreaCode", "310105");
			mServer.table("schools").add(school);
		}
		MainActivity main = AppRun.loginParent();
		row(AppRun.list(ExamRun.examTab(main)), "期中考试", true).performClick();
		ExamDetailsParentActivity details = AppRun.next(main, ExamDetailsParentActivity.class);
		details.findViewById(R.id.compareButton).performClick();
		CompareActivity compare = AppRun.next(details, CompareActivity.class);

		// the class on the exam's day: the child first
		LinearLayout classRows = (LinearLayout) compare.findViewById(R.id.studentList);
		assertEquals("第1名", text(row(classRows, "李小明", true), R.id.ranking));
		assertEquals("58", text(row(classRows, "张小红", true), R.id.score));

		compare.findViewById(R.id.gradeTab).performClick();
		// The grade figures are read only once the grade view turns visible.
		AppRun.waitFor("the grade", () -> compare.findViewById(R.id.gradeAreaResultView).getVisibility() == View.VISIBLE);
		assertEquals("76", text(compare, R.id.avgScoreText));
		assertEquals("总人数：2 人", text(compare, R.id.headcountText));
		assertEquals("1", text(compare, R.id.rankingText));

		// all of Shanghai: eleven schools are refused, ten without the child's school are taken
		compare.findViewById(R.id.areaTab).performClick();
		Spinner areas = (Spinner) compare.findViewById(R.id.areaSpinner);
		TextView schoolField = (TextView) compare.findViewById(R.id.schoolSpinner);
		// the areas come with 徐汇区's schools, both under one loading dialog
		AppRun.waitFor("the schools of 徐汇区", () -> areas.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(3, areas.getAdapter().getCount());
		// Clears the field so the wait below sees the hint only after the new area's schools
		// arrive, not the earlier text.
		schoolField.setText("");
		// Index 2 is 上海市; false turns off the selection animation.
		areas.setSelection(2, false);
		AppRun.waitFor("the schools of 上海市", () -> "请选择学校进行排名".equals(schoolField.getText().toString())
				&& !ShadowDialog.getLatestDialog().isShowing());
		compare.findViewById(R.id.schoolSpinner).performClick();
		ListView schools = schoolList(compare);
		for (int i = 1; i <= 10; i++) {
			// Ticks all ten added schools, then the child's school as an eleventh.
			check(schools, "长宁第" + i + "实验小学", true);
		}
		check(schools, "徐汇实验小学", true);
		dialogButton(compare).performClick();
		// Eleven ticked is over the limit of ten, so OK is refused with this toast and the same
		// list is used again.
		assertEquals("最多允许选择 10 所学校进行排名, 请重新选择", AppRun.lastToast());
		// Unticking the child's school leaves ten, which OK accepts and the field sums up.
		check(schools, "徐汇实验小学", false);
		dialogButton(compare).performClick();
		assertEquals("已选择 10 所学校进行排名", text(compare, R.id.schoolSpinner));
		compare.findViewById(R.id.queryButton).performClick();
		// The added schools have no scores in the stub, so the result counts 0 people.
		AppRun.waitFor("the schools' result", () -> "总人数：0 人".equals(text(compare, R.id.headcountText)));
	}

	/**
	 * Waits until the fragment tagged school-dialog exists, then returns the ListView inside its
	 * dialog, failing if there is none.
	 */
	private static ListView schoolList(CompareActivity compare) {
		AppRun.waitFor("the school dialog", () -> compare.getSupportFragmentManager().findFragmentByTag("school-dialog") != null);
		DialogFragment dialog = (DialogFragment) compare.getSupportFragmentManager().findFragmentByTag("school-dialog");
		ListView list = (ListView) dialog.getDialog().findViewById(R.id.itemList);
		assertNotNull(list);
		return list;
	}

	/**
	 * Looks the same fragment up again and returns its OK button; it expects the dialog to be open
	 * already, as schoolList waits for it.
	 */
	private static View dialogButton(CompareActivity compare) {
		DialogFragment dialog = (DialogFragment) compare.getSupportFragmentManager().findFragmentByTag("school-dialog");
		return dialog.getDialog().findViewById(R.id.okButton);
	}

	/** Sets a school's box as a tap would; the list scrolls to it. */
	private static void check(ListView list, String school, boolean checked) {
		CheckBox box = (CheckBox) row(list, school, true).findViewById(R.id.checked);
		// A tap toggles the box, so it is tapped only when its state differs; a call with the
		// state already set changes nothing.
		if (box.isChecked() != checked) {
			box.performClick();
		}
	}
}
