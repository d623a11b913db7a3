/*
 * Drives the collections screen under Robolectric against the stub server: a logged-in teacher
 * opens it from the user centre, and the test checks the first page, an article row opening a web
 * page, a pull-down refresh, load-more through the list footer until the no-more-data toast, a
 * post row's details, and a long-press delete confirmed in a dialog. A second test shows that
 * load-more on a parent's empty list also ends with that toast. Each step waits on a row count
 * because the list fills asynchronously.
 */
package cn.alrino.ggs.account;

import cn.alrino.ggs.AppTest;
import static cn.alrino.ggs.AppRun.footer;
import static cn.alrino.ggs.AppRun.next;
import static cn.alrino.ggs.AppRun.open;
import static cn.alrino.ggs.AppRun.rows;
import static cn.alrino.ggs.AppRun.text;
import static cn.alrino.ggs.AppRun.waitToast;
import static cn.alrino.ggs.account.AccountRun.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.dialog.ConfirmDialog;
import cn.alrino.ggs.news.activity.MyCollectActivity;
import cn.alrino.ggs.news.activity.MyCollectDetailActivity;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.CustomListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** My collections (我的收藏): the list, refresh, load more, a post or an article opened, delete. */
@RunWith(RobolectricTestRunner.class)
public class CollectTest extends AppTest {

	/**
	 * Kept so the delete step can check the stored collections table, not only the list.
	 */
	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppRun.server();
	}

	@Test
	public void collectionsRefreshLoadMoreOpenAndDelete() {
		MyCollectActivity collect = open(AccountRun.userCenter(AppRun.loginTeacher()), R.id.user_mycollect, MyCollectActivity.class);
		CustomListView list = collect.findViewById(R.id.title_list);
		// Seven rows are the first page served to this teacher; waiting for the exact count keeps
		// the row lookups below from racing the load.
		AppRun.waitFor("the first page", () -> rows(list) == 7);
		// the article collected last comes first and opens its page
		row(list, R.id.tv_collect_content, "新学期开学安排").performClick();
		MyCollectDetailActivity article = next(collect, MyCollectDetailActivity.class);
		// The detail screen's web view is reached by position, as the first child of the content
		// frame.
		WebView page = (WebView) ((ViewGroup) article.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://data.service.example/RSSInfo/Article?RSSID=N1", shadowOf(page).getLastLoadedUrl());

		// Dragging down 80 dp from near the top asks for a refresh; the count going from 7 to 5
		// shows the list was replaced, not appended to.
		AccountRun.drag(list, 100, 10, 100, 10 + UIUtils.computeDP(80));
		AppRun.waitFor("the refreshed page", () -> rows(list) == 5);
		// The first footer tap appends older items (5 to 9 rows); the second finds none and only
		// shows the toast.
		footer(list).performClick();
		AppRun.waitFor("the older ones", () -> rows(list) == 9);
		footer(list).performClick();
		waitToast("没有更多数据了。。");

		// This post row is only present after load-more; it opens the same detail activity, which
		// shows the author, the text and a layout holding two image views.
		row(list, R.id.tv_collect_content, "秋游照片分享").performClick();
		MyCollectDetailActivity post = next(collect, MyCollectDetailActivity.class);
		assertEquals("李家长", text(post, R.id.person_name));
		assertEquals("秋游照片分享", text(post, R.id.collect_content));
		assertEquals(2, ((LinearLayout) post.findViewById(R.id.img_linearlayout)).getChildCount());

		// A long press raises a ConfirmDialog under the tag "dialog", and its OK button sends the
		// delete.
		row(list, R.id.tv_collect_content, "期中考试复习安排").performLongClick();
		AppRun.waitFor("the confirmation", () -> collect.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		((ConfirmDialog) collect.getSupportFragmentManager().findFragmentByTag("dialog")).getView().findViewById(R.id.okButton).performClick();
		waitToast("删除成功");
		// Nine rows minus the deleted one leaves eight, and the null lookup shows the row is gone
		// on the server too.
		assertEquals(8, rows(list));
		assertNull(mServer.find("collects", "CollectText", "期中考试复习安排"));
	}

	@Test
	public void loadMoreOnAnEmptyListFindsNothing() {
		// The parent has no collections, so the first load leaves zero rows and load-more must
		// still answer with the toast.
		MyCollectActivity collect = open(AccountRun.userCenter(AppRun.loginParent()), R.id.user_mycollect, MyCollectActivity.class);
		CustomListView list = collect.findViewById(R.id.title_list);
		AppRun.waitFor("the empty list", () -> rows(list) == 0);
		footer(list).performClick();
		waitToast("没有更多数据了。。");
	}
}
