/*
 * Walks the teacher's post-work screen opened from the work tab: subject spinner, emotion dialog,
 * gallery picture, voice recording and submit. It then checks the stored work and the teacher's
 * integral balance, and the new row that appears once the main activity receives the post result.
 * Other tests check that submit is refused without text or without a subject for the chosen class,
 * and that the camera is refused after nine pictures. openPost keeps mPostIntent so the success
 * test can hand that same intent back to MainActivity as a result.
 */
package cn.alrino.ggs.work;

import cn.alrino.ggs.AppTest;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.work.activity.PostWorkActivity;
import cn.alrino.ggs.work.dialog.RecordDialog;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.IntegralApi;
import stubs.server.StubServer;

/** Job 3: a teacher posts a work with text, an emotion, a picture and a voice clip. */
@RunWith(RobolectricTestRunner.class)
public class WorkPostTest extends AppTest {

	private StubServer mServer;
	/**
	 * Intent that started the post screen, set by openPost and reused when the main activity
	 * receives the result.
	 */
	private Intent mPostIntent;

	@Before
	public void setUp() {
		mServer = AppRun.server();
	}

	private PostWorkActivity openPost(MainActivity main, Fragment tab) {
		tab.getView().findViewById(R.id.postButton).performClick();
		// The started intent is captured from the main activity and the post screen is built from
		// it, because Robolectric does not launch started activities by itself.
		mPostIntent = AppRun.nextStarted(main, PostWorkActivity.class);
		PostWorkActivity post = AppRun.open(PostWorkActivity.class, mPostIntent);
		Spinner subjects = (Spinner) post.findViewById(R.id.subjectSpinner);
		// Subjects load for the selected class after the screen opens, so the spinner has no
		// adapter until they arrive.
		AppRun.waitFor("the class's subjects", () -> subjects.getAdapter() != null);
		return post;
	}

	@Test
	public void teacherPostsTextEmotionPictureAndVoiceAndTheListShowsIt() throws Exception {
		MainActivity main = AppRun.loginTeacher();
		Fragment tab = WorkRun.workTab(main);
		PostWorkActivity post = openPost(main, tab);
		Spinner subjects = (Spinner) post.findViewById(R.id.subjectSpinner);
		assertEquals(2, subjects.getAdapter().getCount());
		assertEquals("数学", subjects.getAdapter().getItem(1).toString());
		subjects.setSelection(1);
		EditText edit = (EditText) post.findViewById(R.id.workContentEdit);
		edit.setText("完成第三单元练习");
		// With the cursor at the end, the chosen emotion lands after the text, which the start and
		// end checks rely on.
		edit.setSelection(edit.length());
		post.findViewById(R.id.emotionButton).performClick();
		GridView emotions = (GridView) AppRun.dialog(post, "emotion-dialog");
		emotions.performItemClick(null, 0, 0);
		String text = edit.getText().toString();
		assertTrue(text, text.startsWith("完成第三单元练习[") && text.endsWith("]"));

		// a picture from the gallery
		byte[] picture = mServer.seedFile("default-g.png");
		Uri uri = Uri.parse("content://media/external/images/media/1");
		// Reading this URI through the content resolver now yields the seeded picture bytes.
		shadowOf(post.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture));
		GridView grid = (GridView) post.findViewById(R.id.picGridView);
		// With no picture, position 0 is the add cell; it starts a GET_CONTENT pick, and returning
		// the URI adds one picture, giving two cells with the add cell.
		grid.performItemClick(null, 0, 0);
		Intent pick = shadowOf(post).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(2, grid.getAdapter().getCount());

		// a voice clip: Robolectric has no microphone, so the test writes what the recorder would
		post.findViewById(R.id.micButton).performClick();
		View record = AppRun.dialog(post, "record-dialog");
		View button = record.findViewById(R.id.recordButton);
		long t = SystemClock.uptimeMillis();
		// After this press, the dialog's mTmpFile is filled with known bytes, so the submit
		// uploads a clip the test can compare.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		RecordDialog dialog = (RecordDialog) post.getSupportFragmentManager().findFragmentByTag("record-dialog");
		byte[] voice = "#!AMR\n voice of the teacher".getBytes("UTF-8");
		Files.write(((File) ReflectionHelpers.getField(dialog, "mTmpFile")).toPath(), voice);
		// Both a real sleep and a looper advance pass before release, so whichever clock the
		// dialog reads sees over a second, and the duration shows 1 second.
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals("1 秒", ((TextView) post.findViewById(R.id.durationText)).getText().toString());
		assertEquals(View.VISIBLE, post.findViewById(R.id.voiceContainer).getVisibility());
		WorkRun.dialogGone(post, "record-dialog");

		post.findViewById(R.id.rightTextActionButton1).performClick();
		// Submit finishes the activity only after the server answers, so the test waits on
		// isFinishing.
		AppRun.waitFor("the post", post::isFinishing);
		assertEquals("发布成功", AppRun.lastToast());
		assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
		// The new work takes WorkID 8, after the seven works already stored.
		JsonObject w = mServer.find("works", "WorkID", "8");
		assertEquals("C101", StubServer.str(w, "ClassID"));
		assertEquals("2", StubServer.str(w, "SubjectID"));
		assertEquals(text, StubServer.str(w, "WorkText"));
		// The uploaded picture and voice are fetched back from their stored URLs and compared byte
		// for byte.
		assertArrayEquals(picture, read(StubServer.str(w, "WorkPics")));
		assertArrayEquals(voice, read(StubServer.str(w, "WorkVoices")));
		// the 布置作业 task earns its 30元
		assertEquals(180, IntegralApi.balance(mServer, "1001"));

		// Handing the post's result to the main activity makes the list show the new row with its
		// voice and its one picture.
		shadowOf(main).receiveResult(mPostIntent, Activity.RESULT_OK, null);
		View row = WorkRun.row(AppRun.list(tab), "数学作业：完成第三单元练习");
		assertEquals(View.VISIBLE, row.findViewById(R.id.voiceContainer).getVisibility());
		assertEquals(1, ((GridView) row.findViewById(R.id.picGridView)).getAdapter().getCount());
	}

	@Test
	public void postWithoutContentOrSubjectIsRefused() {
		MainActivity main = AppRun.loginTeacher();
		PostWorkActivity post = openPost(main, WorkRun.workTab(main));
		post.findViewById(R.id.rightTextActionButton1).performClick();
		assertEquals("请填写作业内容", AppRun.lastToast());

		// the second class has no subject any more
		for (JsonObject tc : mServer.where("teacherClasses", "ClassID", "C102")) {
			mServer.remove("teacherClasses", tc);
		}
		Spinner subjects = (Spinner) post.findViewById(R.id.subjectSpinner);
		((Spinner) post.findViewById(R.id.classSpinner)).setSelection(1);
		AppRun.waitFor("no subjects", () -> subjects.getAdapter().getCount() == 0);
		((EditText) post.findViewById(R.id.workContentEdit)).setText("抄写课文");
		post.findViewById(R.id.rightTextActionButton1).performClick();
		assertEquals("请选择科目", AppRun.lastToast());
		assertFalse(post.isFinishing());
		// Neither refusal stored anything: the table keeps its seven works.
		assertEquals(7, mServer.table("works").size());
	}

	@Test
	public void theCameraIsRefusedOnceNinePicturesAreChosen() {
		MainActivity main = AppRun.loginTeacher();
		PostWorkActivity post = openPost(main, WorkRun.workTab(main));
		GridView grid = (GridView) post.findViewById(R.id.picGridView);
		for (int i = 1; i <= 9; i++) {
			Uri uri = Uri.parse("content://media/external/images/media/" + i);
			shadowOf(post.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(mServer.seedFile("default-g.png")));
			// The last cell is the add cell while fewer than nine pictures are picked; after nine
			// picks the grid holds nine cells and no add cell.
			grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
			shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
		}
		assertEquals(9, grid.getAdapter().getCount());
		// Earlier pick intents are cleared, so the null check below sees only what the camera
		// button started.
		shadowOf(post).clearNextStartedActivities();
		post.findViewById(R.id.cameraButton).performClick();
		assertEquals("最多可以上传9张图片", AppRun.lastToast());
		assertEquals(null, shadowOf(post).getNextStartedActivity());
	}

	private static byte[] read(String url) throws Exception {
		// Reads the whole resource behind a stored file URL.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
