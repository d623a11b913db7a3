/*
 * Drives the actions on a feed post through real taps under Robolectric and checks two things:
 * what the screen shows (toasts, row texts, the clipboard, line limits) and what the stub server
 * stored. Each test first calls open, which logs in as a parent or a teacher and sets mMain and
 * mNews for the later dialog and pull steps. Server checks poll a table query with waitFor,
 * because the app sends its requests asynchronously. Rows are found by the start of their text,
 * not by position. The tall h2000dp screen lets every row be laid out at once, which NewsRun.feed
 * waits for.
 */
package cn.alrino.ggs.news;

import cn.alrino.ggs.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/** What each post offers: praise, comment, reply, forward, collect, share, copy, picture, full text. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class NewsActionsTest extends AppTest {

	/**
	 * The tables of this stub server are queried after each action to confirm what the app sent.
	 */
	private StubServer mServer;
	/**
	 * Set by open; NewsRun.input needs it to find the input and forward dialogs.
	 */
	private MainActivity mMain;
	/**
	 * Set by open; NewsRun.pull needs the fragment to reload the feed.
	 */
	private Fragment mNews;

	@Before
	public void setUp() {
		// Runs before each test and ahead of any login, so a count taken at the start of a test is
		// read before the app acts.
		mServer = AppRun.server();
	}

	/**
	 * Must run before any step that uses mMain or mNews; it returns only once the first page of
	 * the feed is fully shown.
	 */
	private ListView open(boolean teacher) {
		mMain = teacher ? AppRun.loginTeacher() : AppRun.loginParent();
		mNews = NewsRun.newsTab(mMain);
		return NewsRun.feed(mNews);
	}

	@Test
	public void praiseAndCommentReachTheAuthor() {
		// Counts the aboats rows of person 1001 before logging in, so the later check sees exactly
		// the two rows this test adds, whatever the table held before.
		int told = mServer.where("aboats", "PersonalID", "1001").size();
		ListView list = open(false);
		// The 本学期 post starts with no praises or comments, so its container for them is hidden.
		View plan = NewsRun.row(list, "本学期");
		assertEquals(View.GONE, plan.findViewById(R.id.praisesAndCommentsContainer).getVisibility());
		plan.findViewById(R.id.praiseButton).performClick();
		// The praise is sent asynchronously; the toast and names are checked only after the stub
		// holds a praise for post 4.
		AppRun.waitFor("the praise", () -> !mServer.where("dynamicPraises", "DynamicID", "4").isEmpty());
		assertEquals("已赞", AppRun.lastToast());
		assertEquals("李小明的家长", AppRun.text(NewsRun.row(list, "本学期"), R.id.praisedUserNames));

		// Commenting goes through the post's more popup and then the input dialog tagged "dialog".
		NewsRun.more(NewsRun.row(list, "本学期"), R.id.commentButton);
		NewsRun.input(mMain, "dialog", "好的，收到");
		assertEquals("评论成功", AppRun.lastToast());
		AppRun.waitFor("the comment", () -> !mServer.where("dynamicComments", "DynamicID", "4").isEmpty());
		assertEquals("李小明的家长：好的，收到", NewsRun.comment(NewsRun.row(list, "本学期"), 0));

		// The praise and the comment each add one row, so the comment is expected at told + 1;
		// with 3 earlier rows, the praise sits at 3 and the comment at 4.
		List<JsonObject> aboats = mServer.where("aboats", "PersonalID", "1001");
		assertEquals(told + 2, aboats.size());
		assertEquals("好的，收到", aboats.get(told + 1).get("ShowText").getAsString());
		assertEquals(4, aboats.get(told + 1).get("ModuleIndexID").getAsInt());

		// a second praise of a post already praised is refused
		NewsRun.row(list, "本周五").findViewById(R.id.praiseButton).performClick();
		// Post 6 already holds one praise, so the second praise is refused with a toast and the
		// table count stays at 1.
		AppRun.waitToast("您已经赞过了");
		assertEquals(1, mServer.where("dynamicPraises", "DynamicID", "6").size());
	}

	@Test
	public void teacherRepliesToAComment() {
		ListView list = open(true);
		// The first child of the comments container is the existing comment from 李小明的家长; tapping
		// it opens the reply dialog.
		View comment = ((ViewGroup) NewsRun.row(list, "本周五").findViewById(R.id.commentsContainer)).getChildAt(0);
		comment.performClick();
		NewsRun.input(mMain, "dialog", "谢谢配合");
		assertEquals("回复成功", AppRun.lastToast());
		// Post 6 starts with one comment, so a size of 2 means the reply was stored, at index 1.
		AppRun.waitFor("the reply", () -> mServer.where("dynamicComments", "DynamicID", "6").size() == 2);
		assertEquals("2001", mServer.where("dynamicComments", "DynamicID", "6").get(1).get("ReplyerID").getAsString());

		// Reloads the feed by pulling down before the reply text is read.
		list = NewsRun.pull(mNews, false);
		// A reply is shown as replier, 回复了, the commenter, then the text.
		assertEquals("王老师 回复了 李小明的家长：谢谢配合", NewsRun.comment(NewsRun.row(list, "本周五"), 1));
	}

	@Test
	public void forwardCollectAndShare() {
		ListView list = open(false);
		NewsRun.more(NewsRun.row(list, "本周五"), R.id.forwardButton);
		NewsRun.input(mMain, "forward-dialog", "大家记得来");
		AppRun.waitToast("转发成功");
		// After the reload the two notices stay on top, so the new forward is the third row, at
		// index 2.
		list = NewsRun.pull(mNews, false);
		View forward = list.getChildAt(2);
		// The forward's text joins the note, a 转发自 line naming the author, and the original text,
		// separated by line breaks.
		assertEquals("大家记得来\n转发自 王老师：\n本周五下午开家长会，请准时参加。", AppRun.text(forward, R.id.newsContent));
		assertEquals("李小明的家长", AppRun.text(forward, R.id.userName));
		// a class notice is forwarded too
		NewsRun.more(NewsRun.row(list, "下周一"), R.id.forwardButton);
		NewsRun.input(mMain, "forward-dialog", "收到");
		// The forwarded notice is found as a dynamics row whose DynamicUpID is 8.
		AppRun.waitFor("the notice forwarded", () -> mServer.find("dynamics", "DynamicUpID", "8") != null);

		NewsRun.more(NewsRun.row(list, "周末"), R.id.favoriteButton);
		AppRun.waitToast("收藏成功");
		// Collecting stores the post text and its first picture URL in the collects table.
		JsonObject collect = mServer.where("collects", "PersonalID", "2001").get(0);
		assertEquals("周末带孩子去了科技馆。", collect.get("CollectText").getAsString());
		assertEquals("http://api.service.example/Photos/100/default-g.jpg", collect.get("CollectPic").getAsString());
		assertEquals(5, collect.get("ModuleIndexID").getAsInt());

		NewsRun.more(NewsRun.row(list, "周末"), R.id.shareButton);
		// A share shows up as an integralIncome row; the toast is read only after that row exists.
		AppRun.waitFor("the reward", () -> !mServer.where("integralIncome", "PersonalID", "2001").isEmpty());
		assertEquals("分享成功", AppRun.lastToast());
	}

	@Test
	public void copyViewPictureAndReadTheFullText() {
		ListView list = open(false);
		// A long press on the text opens a popup; tapping it copies the whole post text.
		NewsRun.row(list, "谢谢老师").findViewById(R.id.newsContent).performLongClick();
		AppRun.popup().performClick();
		assertEquals("已复制到剪贴板", AppRun.lastToast());
		ClipboardManager clipboard = (ClipboardManager) mMain.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("谢谢老师的耐心指导！", clipboard.getText().toString());

		// Tapping the first picture of the 周末 post is expected to show a dialog tagged
		// image-dialog.
		GridView pics = (GridView) NewsRun.row(list, "周末").findViewById(R.id.picGridView);
		pics.getChildAt(0).findViewById(R.id.pic).performClick();
		AppRun.dialog(mMain, "image-dialog");

		View plan = NewsRun.row(list, "本学期");
		TextView content = (TextView) plan.findViewById(R.id.newsContent);
		TextView full = (TextView) plan.findViewById(R.id.viewFullTextButton);
		// The long 本学期 post starts collapsed to 3 lines, with its 全文 button shown.
		assertEquals(View.VISIBLE, full.getVisibility());
		assertEquals(3, content.getMaxLines());
		// Each tap toggles between Integer.MAX_VALUE lines with the label 收起 and 3 lines with the
		// label 全文.
		full.performClick();
		assertEquals(Integer.MAX_VALUE, content.getMaxLines());
		assertEquals("收起", full.getText().toString());
		full.performClick();
		assertEquals(3, content.getMaxLines());
		assertEquals("全文", full.getText().toString());
		// The short 谢谢老师 post fits, so its full-text button is not visible.
		assertTrue(NewsRun.row(list, "谢谢老师").findViewById(R.id.viewFullTextButton).getVisibility() != View.VISIBLE);
	}
}
