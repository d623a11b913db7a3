/*
 * Checks deletion and unpinning in the news feed against the stub server's seeded posts, with a
 * tall h2000dp screen so the list lays out many rows at once. A teacher deletes a post and a
 * notice and cancels a notice's stay on top, and the server tables and the reloaded feed must show
 * each change. A parent is refused both. The last test deletes one post and checks that the rows
 * shifted up show their own expanded, comment and praise state rather than the state of the post
 * that was there before.
 */
package cn.alrino.ggs.news;

import cn.alrino.ggs.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/** Deleting one's own posts and notices, and ending a notice's stay on top. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DeleteNewsTest extends AppTest {

	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppRun.server();
	}

	@Test
	public void teacherDeletesAPostAndANoticeAndCancelsAStayOnTop() {
		MainActivity main = AppRun.loginTeacher();
		Fragment news = NewsRun.newsTab(main);
		ListView list = NewsRun.feed(news);

		NewsRun.row(list, "本周五").findViewById(R.id.deleteButton).performClick();
		NewsRun.confirm(main);
		assertEquals("已删除", AppRun.lastToast());
		// Deleting a post must also remove its comment and praise rows on the server.
		AppRun.waitFor("the deletion", () -> mServer.find("dynamics", "DynamicID", "6") == null);
		assertTrue(mServer.where("dynamicComments", "DynamicID", "6").isEmpty());
		assertTrue(mServer.where("dynamicPraises", "DynamicID", "6").isEmpty());

		NewsRun.row(list, "明天学校停电").findViewById(R.id.deleteButton).performClick();
		NewsRun.confirm(main);
		AppRun.waitFor("the notice's deletion", () -> mServer.find("dynamics", "DynamicID", "9") == null);

		NewsRun.row(list, "下周一升旗").findViewById(R.id.cancelStayTopButton).performClick();
		NewsRun.confirm(main);
		assertEquals("已取消置顶", AppRun.lastToast());
		// Cancelling sets TopUntil to a time no later than now rather than removing the field.
		AppRun.waitFor("the notice off the top",
				() -> mServer.find("dynamics", "DynamicID", "8").get("TopUntil").getAsLong() <= System.currentTimeMillis());

		list = NewsRun.pull(news, false);
		// After a reload the former pinned notice no longer heads the feed, and the deleted post
		// is gone.
		assertEquals("谢谢老师的耐心指导！", NewsRun.texts(list).get(0));
		assertFalse(NewsRun.texts(list).contains("本周五下午开家长会，请准时参加。"));
	}

	@Test
	public void parentMayNotDeleteOrUnpinTheTeachersNews() {
		MainActivity main = AppRun.loginParent();
		Fragment news = NewsRun.newsTab(main);
		ListView list = NewsRun.feed(news);
		// On the teacher's post the parent's row hides the delete button. The unpin button below
		// can still be clicked, and the server refuses it.
		assertEquals(View.GONE, NewsRun.row(list, "本周五").findViewById(R.id.deleteButton).getVisibility());

		NewsRun.row(list, "下周一升旗").findViewById(R.id.cancelStayTopButton).performClick();
		NewsRun.confirm(main);
		AppRun.waitToast("这不是您发布的动态");
		// The notice's TopUntil on the server stays at its seeded value.
		assertEquals(4102444800000L, mServer.find("dynamics", "DynamicID", "8").get("TopUntil").getAsLong());
		list = NewsRun.pull(news, false);
		// After a reload the notice is still second in the feed.
		assertEquals("下周一升旗仪式，请穿校服。", NewsRun.texts(list).get(1));
	}

	@Test
	public void rowsMovedUpByADeletionShowTheirOwnState() {
		MainActivity main = AppRun.loginParent();
		ListView list = NewsRun.feed(NewsRun.newsTab(main));
		// Expands one post and comments on another, so that after the deletion any state left
		// behind on the rows would land on the wrong posts.
		NewsRun.row(list, "本学期").findViewById(R.id.viewFullTextButton).performClick();
		NewsRun.more(NewsRun.row(list, "周末"), R.id.commentButton);
		NewsRun.input(main, "dialog", "真好");

		NewsRun.row(list, "谢谢老师").findViewById(R.id.deleteButton).performClick();
		NewsRun.confirm(main);
		// Six child views after the deletion mark that the rows have shifted.
		AppRun.waitFor("the rows to move", () -> list.getChildCount() == 6);
		// the row that showed the praised meeting post now shows the weekend post, commented only
		View weekend = NewsRun.row(list, "周末");
		assertEquals(View.VISIBLE, weekend.findViewById(R.id.commentsContainer).getVisibility());
		assertEquals(View.GONE, weekend.findViewById(R.id.praisedUserNamesContainer).getVisibility());
		// the row that showed the expanded plan now shows a short post, collapsed
		assertEquals(3, ((TextView) NewsRun.row(list, "孩子回家").findViewById(R.id.newsContent)).getMaxLines());
		assertNull(mServer.find("dynamics", "DynamicID", "7"));
	}
}
