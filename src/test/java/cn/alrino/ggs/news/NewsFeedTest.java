/*
 * Checks how the class feed loads and changes: the order of the first page, paging to older posts,
 * the teachers filter, reloading, switching the class role, the bulletin link and the invite
 * share. Each test logs in and opens the news tab through NewsRun, then compares row texts and
 * stub server tables. Any action that reloads the list goes through NewsRun.after, which waits
 * until the adapter or its count changes. The tall h2000dp screen lets every row be a child of the
 * ListView, which the row and text helpers rely on.
 */
package cn.alrino.ggs.news;

import cn.alrino.ggs.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.model.UserRole;
import cn.alrino.ggs.news.activity.BulletinDetailsActivity;

import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.server.StubServer;

/** The class feed: its pages and tabs, the news role, the bulletins and the invitation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class NewsFeedTest extends AppTest {

	/**
	 * The stub server's tables are read, and once written directly, to shape and check the feed.
	 */
	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppRun.server();
	}

	@Test
	public void feedShowsNoticesThenPostsAndPagesOlderOnes() {
		Fragment news = NewsRun.newsTab(AppRun.loginParent());
		ListView list = NewsRun.feed(news);
		// The first page holds seven rows: the two class notices first, then five posts.
		assertEquals(Arrays.asList("明天学校停电，请带好水杯。", "下周一升旗仪式，请穿校服。", "谢谢老师的耐心指导！",
				"本周五下午开家长会，请准时参加。", "周末带孩子去了科技馆。", "本学期的学习安排：\n一、每天按时完成作业，家长签字；\n二、每周五进行一次小测验，成绩会发到家长手机上；\n三、每月组织一次读书分享会，请家长帮助孩子准备一本喜欢的书；\n四、期中和期末考试前会安排复习课，请大家提前预习。",
				"孩子回家说很喜欢新老师。"), NewsRun.texts(list));
		View meeting = NewsRun.row(list, "本周五");
		assertEquals("王老师", AppRun.text(meeting, R.id.userName));
		assertEquals("李小明的家长", AppRun.text(meeting, R.id.praisedUserNames));
		assertEquals("李小明的家长：收到，一定准时到。", NewsRun.comment(meeting, 0));

		// Pulling up appends one older post, so the count goes from 7 to 8 and the last row, index
		// 7, is the oldest.
		list = NewsRun.pull(news, true);
		assertEquals(8, list.getAdapter().getCount());
		assertEquals("开学第一天，同学们表现都很好[微笑]", NewsRun.texts(list).get(7));

		// The teachers button filters the feed; NewsRun.after waits for the list to change, and
		// each of the 5 remaining rows is by 王老师.
		list = NewsRun.after(news, news.getView().findViewById(R.id.viewTeachersButton)::performClick);
		assertEquals(5, list.getChildCount());
		for (String text : NewsRun.texts(list)) {
			assertEquals(text, "王老师", AppRun.text(NewsRun.row(list, text), R.id.userName));
		}

		// a teacher posts meanwhile; pulling down shows it
		JsonObject post = mServer.find("dynamics", "DynamicID", "6").deepCopy();
		post.addProperty("DynamicID", 10);
		post.addProperty("DynamicText", "明天春游。");
		mServer.table("dynamics").add(post);
		list = NewsRun.pull(news, false);
		// The new post lands at index 2, just after the two notices.
		assertEquals("明天春游。", NewsRun.texts(list).get(2));
	}

	@Test
	public void choosingAClassReloadsTheFeedForIt() {
		MainActivity main = AppRun.loginTeacher();
		Fragment news = NewsRun.newsTab(main);
		assertEquals(7, NewsRun.feed(news).getChildCount());
		news.getView().findViewById(R.id.leftActionButton1).performClick();
		ListView roles = (ListView) AppRun.dialog(main, "role-dialog");
		// The role dialog offers three classes; the item at index 2 switches the feed to 三年级二班.
		assertEquals(3, roles.getAdapter().getCount());
		ListView list = NewsRun.after(news, () -> roles.performItemClick(null, 2, 0));
		assertEquals("徐汇实验小学 三年级二班", AppRun.text(news.getView(), R.id.userRole));
		assertEquals(Arrays.asList("明天学校停电，请带好水杯。", "二班下周一交作业本。"), NewsRun.texts(list));
		// The chosen role is kept in Cache under CURRENT_NEWS_ROLE with class C102.
		assertEquals("C102", Cache.get(Cache.Key.CURRENT_NEWS_ROLE, UserRole.class).getClassID());

		// the screen turns while the dialog shows: the rebuilt screen opens without it
		news.getView().findViewById(R.id.leftActionButton1).performClick();
		AppRun.dialog(main, "role-dialog");
		// Saves the activity state the way a rotation would, by calling performSaveInstanceState
		// through reflection, and then builds a new MainActivity from the same intent and that
		// state.
		Bundle state = new Bundle();
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "performSaveInstanceState", ClassParameter.from(Bundle.class, state));
		MainActivity turned = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();
		AppRun.waitFor("the rebuilt screen", () -> true);
		// The rebuilt screen restores no fragment tagged role-dialog.
		assertNull(turned.getSupportFragmentManager().findFragmentByTag("role-dialog"));
	}

	@Test
	public void bulletinOpensTheNoticePage() {
		MainActivity main = AppRun.loginParent();
		Fragment news = NewsRun.newsTab(main);
		NewsRun.feed(news);
		TextView bulletin = (TextView) news.getView().findViewById(R.id.bulletinView);
		// The bulletin text loads asynchronously, so the test waits until it is not empty.
		AppRun.waitFor("the bulletin", () -> bulletin.getText().length() > 0);
		// the expired notice is not shown
		assertEquals("元旦放假通知", bulletin.getText().toString());
		bulletin.performClick();
		// The tap starts BulletinDetailsActivity with the notice URL as its data, and that
		// activity's WebView loads the same URL.
		Intent intent = AppRun.nextStarted(main, BulletinDetailsActivity.class);
		assertEquals("http://data.service.example/Notice/Show?id=1", intent.getDataString());
		BulletinDetailsActivity details = AppRun.open(BulletinDetailsActivity.class, intent);
		assertEquals(intent.getDataString(), shadowOf((WebView) details.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void inviteSharesAndEarnsTheShareReward() {
		Fragment news = NewsRun.newsTab(AppRun.loginParent());
		NewsRun.feed(news);
		ViewGroup bar = (ViewGroup) news.getView().findViewById(R.id.actionBar);
		// The invite button is the last child of the action bar.
		Button invite = (Button) bar.getChildAt(bar.getChildCount() - 1);
		assertEquals("邀请", invite.getText().toString());
		invite.performClick();
		AppRun.waitFor("the reward", () -> !mServer.where("integralIncome", "PersonalID", "2001").isEmpty());
		assertEquals("分享成功", AppRun.lastToast());
		// The share reward is stored as an integralIncome row worth 10.
		assertEquals(10, mServer.where("integralIncome", "PersonalID", "2001").get(0).get("Integral").getAsInt());
	}
}
