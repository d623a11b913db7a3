/*
 * Tests a teacher creating an exam and entering scores from the exam tab, against the stub server.
 * PostExamActivity refuses an empty name and otherwise stores the exam with the spinner choices or
 * a typed full score. It then finishes and starts InputScoreActivity with the new exam's id and
 * subject, forwarding the result. Scores are entered through the newest exam's more-button popup
 * and saved as examPoints rows for exam 4. After that, the popup offers 修改成绩 instead of 录入成绩 and
 * shows the saved scores for change.
 */
package cn.alrino.ggs.exam;

import cn.alrino.ggs.AppTest;
import static cn.alrino.ggs.AppRun.find;
import static cn.alrino.ggs.AppRun.row;
import static cn.alrino.ggs.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.exam.activity.InputScoreActivity;
import cn.alrino.ggs.exam.activity.PostExamActivity;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** E3, E4: a teacher creates an exam, enters its scores and later changes them. */
@RunWith(RobolectricTestRunner.class)
public class ExamEntryTest extends AppTest {

	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppRun.server();
	}

	@Test
	public void teacherCreatesAnExamAndGoesOnToItsScores() {
		MainActivity main = AppRun.loginTeacher();
		Fragment tab = ExamRun.examTab(main);
		PostExamActivity post = openPost(main, tab);
		// Submitting with no name is refused, and the four seeded exams stay four.
		post.findViewById(R.id.rightTextActionButton1).performClick();
		assertEquals("请输入考试名称", AppRun.lastToast());
		assertEquals(4, mServer.table("exams").size());

		((EditText) post.findViewById(R.id.examNameEdit)).setText("第三单元测验");
		pick(post, R.id.subjectSpinner, "数学");
		// Class entries join the school and class names.
		pick(post, R.id.classSpinner, "徐汇实验小学三年级二班");
		pick(post, R.id.examTypeSpinner, "期中考试");
		pick(post, R.id.examFullScoreSpinner, "120");
		post.findViewById(R.id.rightTextActionButton1).performClick();
		Intent input = AppRun.nextStarted(post, InputScoreActivity.class);
		JsonObject exam = mServer.find("exams", "ExamName", "第三单元测验");
		// The picks map to stored values: 徐汇实验小学三年级二班 to C102, 数学 to subject 2, 期中考试 to type 2,
		// and 120 to FullPoint 120.
		assertEquals("C102", exam.get("ClassID").getAsString());
		assertEquals(2, exam.get("SubjectID").getAsInt());
		assertEquals(2, exam.get("ExamTypeID").getAsInt());
		assertEquals(120, exam.get("FullPoint").getAsInt());
		// The input screen gets the stored exam's own id, so its scores land on the exam just
		// made.
		assertEquals(exam.get("ExamSingleID").getAsInt(), input.getIntExtra("examSingleID", 0));
		assertEquals("数学", input.getStringExtra("subjectName"));
		assertTrue(post.isFinishing());
		InputScoreActivity scores = AppRun.open(InputScoreActivity.class, input);
		row((LinearLayout) scores.findViewById(R.id.studentList), "陈小华", true);

		// the score entry's result is forwarded to the list, which then shows the new exam
		assertTrue((input.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		// Hands main an OK result for a PostExamActivity request, as the forwarding would, after
		// which the list shows the new exam.
		shadowOf(main).receiveResult(new Intent(main, PostExamActivity.class), Activity.RESULT_OK, null);
		row(AppRun.list(tab), "第三单元测验", true);

		// a custom full score wins over the spinner's
		post = openPost(main, tab);
		((EditText) post.findViewById(R.id.examNameEdit)).setText("口算");
		((EditText) post.findViewById(R.id.examFullScoreEdit)).setText("50");
		// Class, subject and type keep their spinner defaults; only the name and the typed full
		// score are set.
		post.findViewById(R.id.rightTextActionButton1).performClick();
		AppRun.nextStarted(post, InputScoreActivity.class);
		assertEquals(50, mServer.find("exams", "ExamName", "口算").get("FullPoint").getAsInt());
	}

	@Test
	public void teacherEntersScoresAndLaterChangesThem() {
		MainActivity main = AppRun.loginTeacher();
		Fragment tab = ExamRun.examTab(main);
		InputScoreActivity input = openInput(main, tab, "录入成绩");
		// The edit button is tapped before typing, as on the change pass below.
		input.findViewById(R.id.editButton).performClick();
		score(input, "李小明", "90");
		score(input, "张小红", "75");
		input.findViewById(R.id.rightTextActionButton1).performClick();
		AppRun.waitToast("成绩保存成功");
		// Scores are read back by student id: 3001 holds 李小明's 90, and 3002 holds 张小红's 75.
		assertEquals(90, point("3001"), 0);
		assertEquals(75, point("3002"), 0);
		input.finish();
		// Finishing and handing main an OK result for the same intent leads the list to reload,
		// after which the exam's more button turns selected.
		shadowOf(main).receiveResult(input.getIntent(), Activity.RESULT_OK, null);
		AppRun.waitFor("the list to show the scores entered",
				() -> row(AppRun.list(tab), "第二单元测验", true).findViewById(R.id.moreOperationsButton).isSelected());

		input = openInput(main, tab, "修改成绩");
		// Once scores exist, the edit button reads 修改 and the saved score shows as 90.0.
		assertEquals("修改", ((android.widget.Button) input.findViewById(R.id.editButton)).getText().toString());
		assertEquals("90.0", text(row((LinearLayout) input.findViewById(R.id.studentList), "李小明", true), R.id.scoreText));
		input.findViewById(R.id.editButton).performClick();
		score(input, "李小明", "85");
		input.findViewById(R.id.rightTextActionButton1).performClick();
		// Only 李小明's score changes, so 张小红 stays at 75.
		AppRun.waitFor("the change saved", () -> point("3001") == 85);
		assertEquals(75, point("3002"), 0);
	}

	private static PostExamActivity openPost(MainActivity main, Fragment tab) {
		tab.getView().findViewById(R.id.postButton).performClick();
		PostExamActivity post = AppRun.next(main, PostExamActivity.class);
		// The picks in the test need the exam-type spinner's adapter, which arrives after a load.
		AppRun.waitFor("the exam types", () -> ((Spinner) post.findViewById(R.id.examTypeSpinner)).getAdapter() != null);
		return post;
	}

	/** Taps the newest exam's "more" button and the popup's input entry, which must show this label. */
	private static InputScoreActivity openInput(MainActivity main, Fragment tab, String label) {
		row(AppRun.list(tab), "第二单元测验", true).findViewById(R.id.moreOperationsButton).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View entry = find(popup.getContentView(), label);
		entry.performClick();
		// The popup must close once an entry is tapped.
		assertFalse(popup.isShowing());
		InputScoreActivity input = AppRun.next(main, InputScoreActivity.class);
		// Returns only after the student rows are shown.
		row((LinearLayout) input.findViewById(R.id.studentList), "李小明", true);
		return input;
	}

	/**
	 * Selects the first item whose toString equals the text, and fails with "no" and the text when
	 * none does.
	 */
	private static void pick(Activity a, int spinner, String text) {
		Spinner s = (Spinner) a.findViewById(spinner);
		for (int i = 0; i < s.getAdapter().getCount(); i++) {
			if (s.getAdapter().getItem(i).toString().equals(text)) {
				s.setSelection(i);
				return;
			}
		}
		throw new AssertionError("no " + text);
	}

	private static void score(InputScoreActivity input, String student, String score) {
		View row = row((LinearLayout) input.findViewById(R.id.studentList), student, true);
		((EditText) row.findViewById(R.id.scoreEdit)).setText(score);
	}

	/**
	 * Scans exam 4's examPoints rows for the student and returns its Point, or -1 when the student
	 * has none.
	 */
	private double point(String student) {
		for (JsonObject p : mServer.where("examPoints", "ExamSingleID", "4")) {
			if (p.get("PersonalID").getAsString().equals(student)) {
				return p.get("Point").getAsDouble();
			}
		}
		return -1;
	}
}
