/*
 * Opens the personal homepage two ways as the parent, checking the posts it lists against the stub
 * server's seeded posts. From the user centre it shows only the parent's own three posts. From the
 * teacher's avatar in the feed it opens with the teacher's id and lists the teacher's posts first.
 * On that page the owner's avatar must start no further screen.
 */
package cn.alrino.ggs.news;

import cn.alrino.ggs.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.news.activity.PersonalHomepageActivity;
import cn.alrino.ggs.news.activity.UserCenterActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The personal homepage: one's own posts from the user centre, another's from their avatar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class HomepageTest extends AppTest {

	@Before
	public void setUp() {
		AppRun.server();
	}

	/**
	 * The homepage shows its feed through a fragment in fragmentContainer, so the feed is read
	 * from that fragment the same way as on the news tab.
	 */
	private static ListView homepage(PersonalHomepageActivity page) {
		Fragment f = page.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		return NewsRun.feed(f);
	}

	@Test
	public void ownHomepageFromTheUserCentre() {
		MainActivity main = AppRun.loginParent();
		Fragment news = NewsRun.newsTab(main);
		NewsRun.feed(news);
		news.getView().findViewById(R.id.userAvatar).performClick();
		UserCenterActivity centre = AppRun.next(main, UserCenterActivity.class);
		// The user centre fills in the account name without blocking. The wait for a non-empty
		// name comes before the homepage is opened.
		AppRun.waitFor("the account", () -> AppRun.text(centre, R.id.user_username).length() > 0);
		PersonalHomepageActivity page = AppRun.open(centre, R.id.user_myhome, PersonalHomepageActivity.class);
		ListView list = homepage(page);
		assertEquals(Arrays.asList("谢谢老师的耐心指导！", "周末带孩子去了科技馆。", "孩子回家说很喜欢新老师。"), NewsRun.texts(list));
		assertEquals("李家长", AppRun.text(page, R.id.userNameText));
	}

	@Test
	public void anotherUsersHomepageFromTheirAvatar() {
		MainActivity main = AppRun.loginParent();
		ListView feed = NewsRun.feed(NewsRun.newsTab(main));
		NewsRun.row(feed, "本周五").findViewById(R.id.listItemUserAvatar).performClick();
		Intent intent = AppRun.nextStarted(main, PersonalHomepageActivity.class);
		// The avatar passes the post author's id, 1001, as userID.
		assertEquals("1001", intent.getStringExtra("userID"));
		PersonalHomepageActivity page = AppRun.open(PersonalHomepageActivity.class, intent);
		ListView list = homepage(page);
		assertEquals("王老师", AppRun.text(page, R.id.userNameText));
		assertEquals(Arrays.asList("明天学校停电，请带好水杯。", "下周一升旗仪式，请穿校服。", "本周五下午开家长会，请准时参加。"),
				NewsRun.texts(list).subList(0, 3));
		// Six rows in all, of which the first three are the teacher's posts in the order listed
		// above.
		assertEquals(6, list.getChildCount());
		// the teacher's avatar on the teacher's own page opens nothing more
		NewsRun.row(list, "本周五").findViewById(R.id.listItemUserAvatar).performClick();
		// No next started activity shows that the avatar on its owner's own page opens nothing.
		assertNull(shadowOf(page).getNextStartedActivity());
	}
}
