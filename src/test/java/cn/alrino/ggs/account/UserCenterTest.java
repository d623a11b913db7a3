/*
 * Checks the user centre under Robolectric with stub server data: the teacher's name, level and
 * avatar, each tappable entry starting its activity, the own centre's three web pages and its
 * message entry, and a parent's child-attendance page. Web pages are checked twice, by the URL the
 * WebView last loaded and by fetching that URL to find the expected heading or rows. setUp only
 * calls AppRun.server(), since no test here reads the server directly.
 */
package cn.alrino.ggs.account;

import cn.alrino.ggs.AppTest;
import static cn.alrino.ggs.AppRun.fetch;
import static cn.alrino.ggs.AppRun.open;
import static cn.alrino.ggs.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.ChildAttendanceActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.integral.activity.IntegralManagerActivity;
import cn.alrino.ggs.news.activity.AboutOurActivity;
import cn.alrino.ggs.news.activity.AccountsManagerActivity;
import cn.alrino.ggs.news.activity.ContactOurActivity;
import cn.alrino.ggs.news.activity.MessageListActivity;
import cn.alrino.ggs.news.activity.MyCollectActivity;
import cn.alrino.ggs.news.activity.OurClassActivity;
import cn.alrino.ggs.news.activity.OwnCenterActivity;
import cn.alrino.ggs.news.activity.PersonalHomepageActivity;
import cn.alrino.ggs.news.activity.RePasswordActivity;
import cn.alrino.ggs.news.activity.UserCenterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** The user centre (我): the account shown, its entries, the own centre's pages, the child attendance. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest extends AppTest {

	@Before
	public void setUp() {
		AppRun.server();
	}

	@Test
	public void showsNameAvatarAndLevelAndOpensEachEntry() {
		UserCenterActivity centre = AccountRun.userCenter(AppRun.loginTeacher());
		assertEquals("王老师", text(centre, R.id.user_username));
		// The level arrives after the screen opens, so the test waits for non-empty text instead
		// of asserting at once.
		AppRun.waitFor("the level", () -> text(centre, R.id.user_levelname).length() > 0);
		ImageView avatar = centre.findViewById(R.id.user_icon);
		// the default photo (100 px) the account's face points at, not the placeholder
		AppRun.waitFor("the avatar", () -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 100);
		// The teacher's centre keeps the attendance entry hidden; the parent test is the one that
		// opens it.
		assertEquals(View.GONE, centre.findViewById(R.id.my_child_attendance).getVisibility());
		// Each pair is a view id to tap and the activity it must start; Object[][] lets ids and
		// classes share one loop, hence the casts below.
		Object[][] entries = { { R.id.user_icon, AccountsManagerActivity.class }, { R.id.user_myhome, PersonalHomepageActivity.class },
				{ R.id.user_mycollect, MyCollectActivity.class }, { R.id.class_manager, OurClassActivity.class },
				{ R.id.account_score, IntegralManagerActivity.class }, { R.id.rightTextActionButton1, OwnCenterActivity.class } };
		for (Object[] entry : entries) {
			AppRun.tap(centre, (Integer) entry[0]);
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) entry[1];
			// Each entry's started intent is consumed before the next tap, so a tap that starts
			// the wrong screen fails at that entry.
			AppRun.nextStarted(centre, type);
		}
	}

	@Test
	public void ownCentreOpensItsPagesAndMessages() throws Exception {
		UserCenterActivity centre = AccountRun.userCenter(AppRun.loginTeacher());
		OwnCenterActivity own = open(centre, R.id.rightTextActionButton1, OwnCenterActivity.class);
		assertEquals("王老师", text(own, R.id.tv_person_name));
		// Each row gives the button, the activity, and the page name that appears both in the URL
		// path and in the expected h1 heading.
		Object[][] pages = { { R.id.btn_adout, AboutOurActivity.class, "AboutUS" }, { R.id.btn_contact, ContactOurActivity.class, "ContactUS" },
				{ R.id.btn_rename, RePasswordActivity.class, "Password" } };
		for (Object[] page : pages) {
			@SuppressWarnings("unchecked")
			Activity web = open(own, (Integer) page[0], (Class<? extends Activity>) page[1]);
			// The web view is the first child of the fragment container.
			WebView view = (WebView) ((ViewGroup) web.findViewById(R.id.fragmentContainer)).getChildAt(0);
			String url = shadowOf(view).getLastLoadedUrl();
			// The URL must carry the currently cached access token; for the first row it is
			// StubServer.LOGIN + "pages/AboutUS?access_token=" + token.
			assertEquals(StubServer.LOGIN + "pages/" + page[2] + "?access_token=" + Cache.get(Cache.Key.ACCESS_TOKEN), url);
			assertTrue(fetch(url).contains("<h1>" + page[2] + "</h1>"));
		}
		AppRun.tap(own, R.id.btn_message);
		AppRun.nextStarted(own, MessageListActivity.class);
	}

	@Test
	public void parentOpensTheChildAttendancePage() throws Exception {
		UserCenterActivity centre = AccountRun.userCenter(AppRun.loginParent());
		ChildAttendanceActivity attendance = open(centre, R.id.my_child_attendance, ChildAttendanceActivity.class);
		// Only the start of the attendance URL is asserted; the rest, including pageCurrent=1, is
		// checked through the fetches below.
		String url = shadowOf((WebView) attendance.findViewById(R.id.webView)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(Config.REQUEST_URL_API + "RegistAsk/ChildAttendance?accesstoken="));
		String page = fetch(url);
		// The page must name the child and hold the absent row of the stub's attendance data; the
		// URL and page are the failure messages.
		assertTrue(page, page.contains("<h2>李小明</h2>") && page.contains("<td>2026-09-12</td><td>缺勤</td>"));
		// ten days a page, newest first: the first day is on the second page
		assertTrue(!page.contains("2026-09-01") && fetch(url.replace("pageCurrent=1", "pageCurrent=2")).contains("2026-09-01"));
	}
}
