/*
 * Exercises the message list reached through the user centre and the own centre, checking the stub
 * server's messages table for the teacher. The main test pages by pulling up at the list end,
 * swipes a row left to reveal and use its delete button, taps a comment message to start the post
 * screen and checks that a pull there loads nothing, then clears everything from the action
 * button. The second test resets the server after opening the own centre, so the list call is
 * answered with the login-expired toast, and checks that clearing afterwards leaves the list with
 * no adapter.
 */
package cn.alrino.ggs.account;

import cn.alrino.ggs.AppTest;
import static cn.alrino.ggs.AppRun.open;
import static cn.alrino.ggs.account.AccountRun.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.news.activity.MessageListActivity;
import cn.alrino.ggs.news.activity.NewsDetailsActivity;
import cn.alrino.ggs.news.activity.OwnCenterActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** The messages about the user (消息): paging, swipe to delete, open the post, clear all. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest extends AppTest {

	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppRun.server();
	}

	/**
	 * Returns -1 while no adapter is set, which tells a list not yet loaded apart from an emptied
	 * one with 0 rows.
	 */
	private static int rows(ListView list) {
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	/**
	 * Counts the stored messages of this teacher (PersonalID 1001), so deletes are checked at the
	 * server, not only on screen.
	 */
	private int stored() {
		return mServer.where("aboats", "PersonalID", "1001").size();
	}

	@Test
	public void messagesPageDeleteOpenAndClear() {
		OwnCenterActivity own = open(AccountRun.userCenter(AppRun.loginTeacher()), R.id.rightTextActionButton1, OwnCenterActivity.class);
		MessageListActivity messages = open(own, R.id.btn_message, MessageListActivity.class);
		ListView list = messages.findViewById(android.R.id.list);
		// Five rows are the first page; setSelection(4) then brings the last row into view, so the
		// pull-up starts at the list end.
		AppRun.waitFor("the first page", () -> rows(list) == 5);
		// scrolled to the end, a pull up loads the older one
		list.setSelection(4);
		AppRun.waitFor("the end shown", () -> list.getLastVisiblePosition() == 4);
		// The pull view is the fragment container's first child; dragging it up 250 px (300 to 50)
		// asks for the next page, which adds one message.
		View pull = ((ViewGroup) messages.findViewById(R.id.fragmentContainer)).getChildAt(0);
		AccountRun.drag(pull, 100, 300, 100, 50);
		AppRun.waitFor("the older one", () -> rows(list) == 6);

		// swipe a praise to the left, delete it
		View praise = row(list, R.id.messageContent, "赞了你的动态");
		// A 150 px swipe to the left on the row uncovers its delete button, which must be visible
		// before it is clicked.
		AccountRun.drag(praise, 300, 20, 150, 20);
		View delete = praise.findViewById(R.id.deleteButton);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// The server count is awaited first because the delete reaches the store asynchronously;
		// the list then also shows five.
		AppRun.waitFor("the message deleted", () -> stored() == 5);
		assertEquals(5, rows(list));

		// a tap opens the post the message is about
		View comment = row(list, R.id.messageContent, "评论了你的动态：谢谢老师");
		assertEquals("李家长", AppRun.text(comment, R.id.userName));
		// A drag with equal start and end points acts as a tap; advancing the main looper past the
		// double-tap timeout plus 50 ms lets it be confirmed as a single tap before the started
		// activity is read.
		AccountRun.drag(comment, 100, 20, 100, 20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
		Intent opened = AppRun.nextStarted(messages, NewsDetailsActivity.class);
		// The intent carries the id of the post the comment message refers to.
		assertEquals(1, opened.getIntExtra("dynamicID", 0));
		// the one post has nothing more to load: a pull up ends at once
		ListView post = AppRun.open(NewsDetailsActivity.class, opened).findViewById(android.R.id.list);
		// Both the adapter count and one laid-out child are awaited so the pull view exists before
		// it is dragged.
		AppRun.waitFor("the post", () -> rows(post) == 1 && post.getChildCount() == 1);
		AccountRun.drag(AppRun.pull(post), 100, 300, 100, 50);
		// An always-true wait only lets pending work run; one row and no loading label afterwards
		// show the pull ended at once.
		AppRun.waitFor("the pull", () -> true);
		assertEquals(1, rows(post));
		assertNull(AppRun.find(AppRun.pull(post), "正在加载...", true));

		// The clear action empties the list at once (0, not -1, so the adapter stays), the server
		// deletes follow, and another user's message (PersonalID 2001) must remain.
		AppRun.tap(messages, R.id.rightTextActionButton1);
		assertEquals(0, rows(list));
		AppRun.waitFor("all cleared", () -> stored() == 0);
		assertEquals(1, mServer.where("aboats", "PersonalID", "2001").size());
	}

	@Test
	public void clearAllAfterARefusedListKeepsTheScreen() {
		OwnCenterActivity own = open(AccountRun.userCenter(AppRun.loginTeacher()), R.id.rightTextActionButton1, OwnCenterActivity.class);
		mServer.reset();
		MessageListActivity messages = open(own, R.id.btn_message, MessageListActivity.class);
		AppRun.waitToast("登录已失效，请重新登录");
		AppRun.tap(messages, R.id.rightTextActionButton1);
		AppRun.waitFor("the refusal", () -> true);
		// With no list loaded, clear-all must leave the adapter unset rather than install one.
		assertEquals(null, ((ListView) messages.findViewById(android.R.id.list)).getAdapter());
	}
}
