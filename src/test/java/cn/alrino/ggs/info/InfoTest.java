/*
 * Robolectric tests that drive the information tab as the logged-in parent against a stub server,
 * which some tests seed before opening the feed and others query afterwards. The helpers open the
 * feed, open the subscription screen through the feed's header button, read list rows, and press
 * "加载更多". Each helper blocks on AppRun.waitFor until its screen or list has loaded.
 * openSubscriptions records its started-for-result request in mRequest, and back later uses that
 * request to hand the screen's result to the feed, so back needs an earlier openSubscriptions.
 */
package cn.alrino.ggs.info;

import cn.alrino.ggs.AppTest;
import static cn.alrino.ggs.AppRun.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.info.activity.InformationActivity;
import cn.alrino.ggs.info.activity.MyInfomationActivity;
import cn.alrino.ggs.news.activity.MyCollectActivity;
import cn.alrino.ggs.news.activity.UserCenterActivity;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.CustomListView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.StubServer;

/** The information tab: the feed of the subscribed types, articles, subscriptions, collecting. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest extends AppTest {

	/**
	 * Set by setUp before each test; the tests add rows to its tables or check them after acting
	 * on the screens.
	 */
	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppRun.server();
	}

	/** The parent, subscribed to 教育新闻, opens the info tab. */
	private MainActivity openFeed() {
		MainActivity main = AppRun.loginParent();
		main.setCurrentTabId(R.id.info);
		// The feed counts as shown once its header item is visible; the empty-feed test waits for
		// the same view to turn GONE.
		AppRun.waitFor("the feed", () -> main.findViewById(R.id.first_item).getVisibility() == View.VISIBLE);
		return main;
	}

	/** The title on the feed's header item. */
	static String header(MainActivity main) {
		// Both lookups go through first_item, so this reads the title on the header item and not a
		// title in the list's rows.
		return ((TextView) main.findViewById(R.id.first_item).findViewById(R.id.title)).getText().toString();
	}

	/** The view of a data row of a list with header views, once laid out. */
	static View row(ListView list, int row) {
		// getChildAt counts only the children on screen, so the data row's adapter position, row
		// plus the header count, is shifted by the first visible position. With one header and
		// nothing scrolled, data row 0 is child 1. Off screen, getChildAt gives null.
		return list.getChildAt(row + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/**
	 * Written by openSubscriptions and read by back, so back routes the result to the request that
	 * opened the screen in use.
	 */
	private ShadowActivity.IntentForResult mRequest;

	/** Taps the feed's "订阅" and opens the subscription screen it starts. */
	private MyInfomationActivity openSubscriptions(MainActivity main) {
		((View) main.findViewById(R.id.first_item).getParent()).findViewById(R.id.rightTextActionButton1).performClick();
		// The assignment inside the condition keeps the intent the feed started for a result,
		// which the screen is opened with and which back reuses.
		AppRun.waitFor("the subscriptions", () -> (mRequest = shadowOf(main).getNextStartedActivityForResult()) != null);
		return AppRun.open(MyInfomationActivity.class, mRequest.intent);
	}

	/** Leaves the subscription screen by its back button and hands its result to the feed. */
	private void back(MainActivity main, MyInfomationActivity subscriptions) {
		subscriptions.findViewById(R.id.leftActionButton1).performClick();
		// Robolectric does not deliver results by itself; this passes the screen's result code and
		// data to the feed as the answer to the recorded request.
		shadowOf(main).receiveResult(mRequest.intent, shadowOf(subscriptions).getResultCode(), shadowOf(subscriptions).getResultIntent());
	}

	/** The list of a tab of the subscription screen (0 subscribed, 1 not), once it holds rows. */
	static ListView tab(MyInfomationActivity a, int page, int rows) {
		// A one-element array lets the polling lambda hand the list it found back to the caller.
		ListView[] list = new ListView[1];
		AppRun.waitFor("the tab's rows", () -> {
			Fragment f = AppRun.tab(a, page);
			// The fragment or its view may not exist yet on an early poll, so the list stays null
			// until both are there.
			list[0] = f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.order_list);
			// Both the adapter count and the child count must equal rows, so getChildAt(row) on
			// the returned list finds a laid-out view.
			return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() == rows && list[0].getChildCount() == rows;
		});
		return list[0];
	}

	/** From the subscription screen's tab, the articles of the type on the row. */
	static InformationActivity openType(MyInfomationActivity a, int page, int rows, int row) {
		// row is a child index of the tab's list, which tab has already waited to lay out.
		tab(a, page, rows).getChildAt(row).performClick();
		InformationActivity paper = AppRun.next(a, InformationActivity.class);
		AppRun.waitFor("the articles", () -> ((ListView) paper.findViewById(R.id.paper_list)).getAdapter() != null);
		return paper;
	}

	/**
	 * Unwraps the HeaderViewListAdapter, so row is a data index that skips header views, and reads
	 * the article title from the row's map under "RSSTitle".
	 */
	static String title(ListView list, int row) {
		return (String) ((Map<?, ?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getItem(row)).get("RSSTitle");
	}

	/** Taps the list's "加载更多" footer and waits for the load to end. */
	static void loadMore(CustomListView list) {
		TextView footer = AppRun.footer(list);
		footer.performClick();
		// The load counts as ended once the footer reads "加载更多".
		AppRun.waitFor("the load", () -> "加载更多".contentEquals(footer.getText()));
	}

	@Test
	public void feedShowsTheFirstTypeAndLoadsMoreThroughTheNextUntilTheEnd() {
		// Seeds a second subscription of parent 2001, to type R3, on top of the seeded one.
		com.google.gson.JsonObject second = new com.google.gson.JsonObject();
		second.addProperty("PersonalID", "2001");
		second.addProperty("RSSTypeID", "R3");
		mServer.table("personalRss").add(second);
		// and a new type that has no articles yet
		com.google.gson.JsonObject empty = new com.google.gson.JsonObject();
		empty.addProperty("RSSTypeID", "R4");
		empty.addProperty("RSSTypeName", "新栏目");
		mServer.table("rssTypes").add(empty);
		com.google.gson.JsonObject third = second.deepCopy();
		third.addProperty("RSSTypeID", "R4");
		mServer.table("personalRss").add(third);
		// Opens the feed only after seeding, so the feed it loads includes the added
		// subscriptions.
		MainActivity main = openFeed();
		CustomListView list = (CustomListView) main.findViewById(R.id.title_list);
		assertEquals("寒假放假通知", header(main));
		// The first page of the first type holds 4 data rows below the header item.
		assertEquals(4, rows(list));
		assertEquals("期中考试安排", title(list, 0));

		// Each load adds one page: 4 rows become 6 while still in the first type.
		loadMore(list);
		assertEquals(6, rows(list));
		assertEquals("新学期开学安排", title(list, 5));
		// then the first page of 校园活动
		loadMore(list);
		// The next load moves on to the next subscribed type: 6 rows become 8, row 6 is that
		// type's first article, and row 7's item carries the type name 校园活动.
		assertEquals(8, rows(list));
		assertEquals("合唱比赛获奖", title(list, 6));
		assertEquals("校园活动", ((Map<?, ?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getItem(7)).get("RSSTypeName"));
		// R4 is subscribed but has no articles, so this load adds nothing: the toast reports the
		// end and the count stays at 8.
		loadMore(list);
		assertEquals("没有更多数据了。。", AppRun.lastToast());
		assertEquals(8, rows(list));

		// a pull from the top refreshes to the first page of the same type
		long t = SystemClock.uptimeMillis();
		// The drag goes from y 5 down to 5 plus 80dp; computeDP turns the dp into pixels.
		int y = 5 + UIUtils.computeDP(80);
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, y, 0));
		// The refresh counts as done when the list is back to the first page's 4 rows.
		AppRun.waitFor("the refresh", () -> rows(list) == 4);
		assertEquals("寒假放假通知", header(main));
		assertEquals("期中考试安排", title(list, 0));
		// and the pages load again
		loadMore(list);
		// Loading again gives 6 rows, as the first load did, so the paging starts over after a
		// refresh.
		assertEquals(6, rows(list));
	}

	@Test
	public void tappedArticleShowsItsPageWithoutTheSiteHeader() {
		MainActivity main = openFeed();
		// Data row 0 goes through row, so the tap lands on the first article and not on the header
		// item.
		row((ListView) main.findViewById(R.id.title_list), 0).performClick();
		InformationActivity page = AppRun.next(main, InformationActivity.class);
		assertEquals("教育新闻", ((TextView) page.findViewById(R.id.actionBarTitle1)).getText().toString());
		View web = ((FrameLayout) page.findViewById(R.id.fragmentContainer)).getChildAt(0);
		// The article arrives through loadDataWithBaseURL, so the test waits until Robolectric has
		// recorded that call.
		AppRun.waitFor("the page", () -> shadowOf((android.webkit.WebView) web).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf((android.webkit.WebView) web).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<h2>期中考试安排</h2>"));
		assertTrue(html.contains("<img width=280"));
		// The site's own name must not appear anywhere in the loaded HTML.
		assertFalse(html.contains("果果树资讯"));
	}

	@Test
	public void unsubscribingAndSubscribingChangeTheFeed() {
		MainActivity main = openFeed();
		MyInfomationActivity subscriptions = openSubscriptions(main);
		// Tab 0 lists the subscribed types; before the change it holds 教育新闻 alone.
		View row = tab(subscriptions, 0, 1).getChildAt(0);
		assertEquals("教育新闻", ((TextView) row.findViewById(R.id.title)).getText().toString());
		row.findViewById(R.id.btn_is_order).performClick();
		// Waiting for 3 rows on the unsubscribed tab shows the change has been applied before the
		// server is checked.
		tab(subscriptions, 1, 3);
		assertTrue(mServer.where("personalRss", "PersonalID", "2001").isEmpty());
		back(main, subscriptions);
		// With no subscriptions left, the feed hides the header item and its list is empty.
		AppRun.waitFor("the empty feed", () -> main.findViewById(R.id.first_item).getVisibility() == View.GONE);
		assertEquals(0, rows((ListView) main.findViewById(R.id.title_list)));
		// Going to another tab and back to the info tab is what shows the "还没有订阅任何资讯" toast.
		main.setCurrentTabId(R.id.news);
		main.setCurrentTabId(R.id.info);
		assertEquals("还没有订阅任何资讯", AppRun.lastToast());

		subscriptions = openSubscriptions(main);
		// Row 1 of the unsubscribed tab is a type not subscribed yet, since its button reads "订阅".
		row = tab(subscriptions, 1, 3).getChildAt(1);
		assertEquals("订阅", ((TextView) row.findViewById(R.id.btn_is_order)).getText().toString());
		row.findViewById(R.id.btn_is_order).performClick();
		// Subscribing moves the type to tab 0, which again holds one row.
		assertEquals("育儿知识", ((TextView) tab(subscriptions, 0, 1).getChildAt(0).findViewById(R.id.title)).getText().toString());
		back(main, subscriptions);
		AppRun.waitFor("the new feed", () -> main.findViewById(R.id.first_item).getVisibility() == View.VISIBLE);
		assertEquals("鼓励孩子提问", header(main));
	}

	@Test
	public void oneTypesArticlesLoadMoreFromTheLastOne() {
		// Row 0 of the unsubscribed tab's 2 rows is 育儿知识, the type the parent is not subscribed
		// to.
		InformationActivity paper = openType(openSubscriptions(openFeed()), 1, 2, 0);
		assertEquals("育儿知识", ((TextView) paper.findViewById(R.id.actionBarTitle1)).getText().toString());
		CustomListView list = (CustomListView) paper.findViewById(R.id.paper_list);
		// The type's first page holds 9 rows; one load adds 2 to make 11, and the next load only
		// shows the end toast.
		assertEquals(9, rows(list));
		assertEquals("鼓励孩子提问", title(list, 0));
		loadMore(list);
		assertEquals(11, rows(list));
		assertEquals("如何培养阅读习惯", title(list, 10));
		loadMore(list);
		assertEquals("没有更多数据了。。", AppRun.lastToast());
		assertEquals(11, rows(list));
	}

	@Test
	public void longPressCollectsTheArticleIntoMyCollections() {
		MainActivity main = openFeed();
		// Tab 0 holds the one subscribed type, 教育新闻, whose articles are opened.
		InformationActivity paper = openType(openSubscriptions(main), 0, 1, 0);
		// Data row 1 through row, past the header views; the long press brings up the collect
		// dialog.
		row((ListView) paper.findViewById(R.id.paper_list), 1).performLongClick();
		View dialog = AppRun.dialog(paper, "dialog");
		assertEquals("收藏资讯", AppRun.text(dialog, R.id.messageContent));
		dialog.findViewById(R.id.okButton).performClick();
		AppRun.waitToast("收藏成功");
		// The record the OK button created on the stub server, found by the article's index ID.
		com.google.gson.JsonObject collect = mServer.find("collects", "ModuleIndexID", "13");
		assertEquals("2001", StubServer.str(collect, "PersonalID"));
		assertEquals("rss", StubServer.str(collect, "ModuleID"));
		assertEquals("期中考试安排", StubServer.str(collect, "CollectText"));

		// My collections is reached like a user does: avatar, user centre, then its collections
		// item.
		UserCenterActivity center = AppRun.open(main, R.id.userAvatar, UserCenterActivity.class);
		MyCollectActivity collections = AppRun.open(center, R.id.user_mycollect, MyCollectActivity.class);
		ListView list = (ListView) collections.findViewById(R.id.title_list);
		// The condition waits for the rows and also for row 0's view, which is read next.
		AppRun.waitFor("my collections", () -> list.getAdapter() != null && rows(list) > 0 && row(list, 0) != null);
		assertEquals("期中考试安排", ((TextView) row(list, 0).findViewById(R.id.tv_collect_content)).getText().toString());
	}
}
