/*
 * Exercises PostNewsActivity from end to end: typing, inserting an emotion, choosing gallery
 * pictures through a faked ACTION_GET_CONTENT result, marking a teacher's post as a class notice,
 * and sending. Posts are checked in the stub server's dynamics table. The news tab is then given
 * RESULT_OK for the post intent inside NewsRun.after, which waits for the feed to reload and show
 * the new row. pickPicture is shared by the tests and returns the picture grid so callers can
 * count its cells.
 */
package cn.alrino.ggs.news;

import cn.alrino.ggs.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.news.activity.PostNewsActivity;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/** Posting news: text with an emotion and a picture, as a class notice or a plain post. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PostNewsTest extends AppTest {

	/**
	 * Posts are checked in this server's dynamics table.
	 */
	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppRun.server();
	}

	@Test
	public void teacherPostsAPictureNoticeThatTopsTheFeed() throws Exception {
		MainActivity main = AppRun.loginTeacher();
		Fragment news = NewsRun.newsTab(main);
		NewsRun.feed(news);
		// The right icon button starts PostNewsActivity; its intent is kept so the result can be
		// returned to main later.
		news.getView().findViewById(R.id.rightIconActionButton1).performClick();
		Intent postIntent = AppRun.nextStarted(main, PostNewsActivity.class);
		PostNewsActivity post = AppRun.open(PostNewsActivity.class, postIntent);

		EditText edit = (EditText) post.findViewById(R.id.newsContentEdit);
		edit.setText("春游通知");
		// The caret is placed after the 4 characters, so the emotion is appended at the end.
		edit.setSelection(4);
		post.findViewById(R.id.emotionButton).performClick();
		GridView emotions = (GridView) AppRun.dialog(post, "emotion-dialog");
		// The first emotion inserts [微笑] at the caret.
		emotions.performItemClick(null, 0, 0);
		assertEquals("春游通知[微笑]", edit.getText().toString());

		GridView pics = pickPicture(post);
		// One picked picture plus the ADD cell makes two cells.
		assertEquals(2, pics.getAdapter().getCount());

		// as a notice of 三年级一班 on top for three days
		post.findViewById(R.id.asNoticeCheckbox).performClick();
		// The checkbox opens a dialog with two spinners; class index 1 and period index 2 give
		// 三年级一班 and 3 days, as the result text shows.
		View choose = AppRun.dialog(post, "dialog");
		((Spinner) choose.findViewById(R.id.classSpinner)).setSelection(1);
		((Spinner) choose.findViewById(R.id.stayTopPeriodSpinner)).setSelection(2);
		choose.findViewById(R.id.okButton).performClick();
		assertEquals("发布到徐汇实验小学三年级一班, 置顶3天", AppRun.text(post, R.id.asNoticeResultText));

		// Sending finishes the activity once the post succeeds, so the test waits on isFinishing.
		post.findViewById(R.id.rightTextActionButton1).performClick();
		AppRun.waitFor("the post", post::isFinishing);
		assertEquals("发布成功", AppRun.lastToast());
		JsonObject stored = mServer.find("dynamics", "DynamicText", "春游通知[微笑]");
		assertTrue(stored.get("IsClassNotice").getAsBoolean());
		assertEquals("[\"C101\"]", stored.get("ClassIDs").toString());
		// TopUntil minus CreateTime is in milliseconds; dividing by 86,400,000 gives whole days,
		// for example 259,200,000 / 86,400,000 = 3.
		long days = (stored.get("TopUntil").getAsLong() - stored.get("CreateTime").getAsLong()) / (24 * 3600 * 1000);
		assertEquals(3, days);
		String url = stored.get("DynamicPic").getAsString();
		// The picture is uploaded under StubServer.DATA + "files/", and fetching that URL returns
		// content.
		assertTrue(url, url.startsWith(StubServer.DATA + "files/") && AppRun.fetch(url).length() > 0);

		// Returning RESULT_OK for postIntent to main is what makes the feed reload; after waits
		// for the list to change.
		ListView list = NewsRun.after(news, () -> shadowOf(main).receiveResult(postIntent, Activity.RESULT_OK, null));
		View top = list.getChildAt(0);
		assertEquals("春游通知[微笑]", AppRun.text(top, R.id.newsContent));
		// The new notice tops the feed, shows its cancel-stay-top button and shows its picture
		// grid.
		assertEquals(View.VISIBLE, top.findViewById(R.id.cancelStayTopButton).getVisibility());
		assertEquals(View.VISIBLE, top.findViewById(R.id.picGridView).getVisibility());
	}

	/** Taps the grid's last cell (ADD) and picks a picture in the gallery. */
	private static GridView pickPicture(PostNewsActivity post) throws Exception {
		GridView pics = (GridView) post.findViewById(R.id.picGridView);
		// The last cell, at index count - 1, is the ADD cell that starts the picker.
		pics.performItemClick(null, pics.getAdapter().getCount() - 1, 0);
		// Reading the next started activity also removes it, so a later check starts from an empty
		// queue.
		Intent pick = shadowOf(post).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Copies the ggs raw resource into a temp file, so the result can carry a real file Uri.
		File picture = File.createTempFile("pic", ".png");
		try (InputStream in = post.getResources().openRawResource(R.raw.ggs)) {
			Files.copy(in, picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// Fakes the gallery's answer by handing the file Uri back as the pick result.
		shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		return pics;
	}

	@Test
	public void cameraRefusesATenthPicture() throws Exception {
		MainActivity main = AppRun.loginParent();
		NewsRun.feed(NewsRun.newsTab(main));
		PostNewsActivity post = AppRun.open(PostNewsActivity.class, new Intent(main, PostNewsActivity.class));
		// Nine picks fill the grid up to the limit the toast states.
		for (int i = 0; i < 9; i++) {
			pickPicture(post);
		}
		post.findViewById(R.id.cameraButton).performClick();
		assertEquals("最多可以上传9张图片", AppRun.lastToast());
		// pickPicture already read each pick intent, so null means the camera button started
		// nothing.
		assertNull(shadowOf(post).getNextStartedActivity());
	}

	@Test
	public void parentPostReachesTheChildsClassAndAnEmptyOneIsRefused() {
		MainActivity main = AppRun.loginParent();
		Fragment news = NewsRun.newsTab(main);
		NewsRun.feed(news);
		news.getView().findViewById(R.id.rightIconActionButton1).performClick();
		Intent postIntent = AppRun.nextStarted(main, PostNewsActivity.class);
		PostNewsActivity post = AppRun.open(PostNewsActivity.class, postIntent);
		// A parent gets no option to post a class notice.
		assertEquals(View.GONE, post.findViewById(R.id.asNoticeContainer).getVisibility());

		// An empty post is refused: the toast shows, the activity stays open, and the dynamics
		// table keeps its size.
		int before = mServer.table("dynamics").size();
		post.findViewById(R.id.rightTextActionButton1).performClick();
		assertEquals("请填写内容", AppRun.lastToast());
		assertFalse(post.isFinishing());
		assertEquals(before, mServer.table("dynamics").size());

		((EditText) post.findViewById(R.id.newsContentEdit)).setText("今天孩子自己整理了书包。");
		post.findViewById(R.id.rightTextActionButton1).performClick();
		AppRun.waitFor("the post", post::isFinishing);
		List<JsonObject> mine = mServer.where("dynamics", "DynamicText", "今天孩子自己整理了书包。");
		// The parent's post is stored for class C101 and is not a notice.
		assertEquals("[\"C101\"]", mine.get(0).get("ClassIDs").toString());
		assertFalse(mine.get(0).get("IsClassNotice").getAsBoolean());

		ListView list = NewsRun.after(news, () -> shadowOf(main).receiveResult(postIntent, Activity.RESULT_OK, null));
		View row = NewsRun.row(list, "今天孩子");
		assertEquals("李小明的家长", AppRun.text(row, R.id.userName));
		// The parent's own new row shows its delete button.
		assertEquals(View.VISIBLE, row.findViewById(R.id.deleteButton).getVisibility());
	}
}
