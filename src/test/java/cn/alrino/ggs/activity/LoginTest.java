/*
 * Covers login through the OAuth page to MainActivity with the stub server's users and tables. The
 * first test logs a teacher in by phone and checks the five-page pager, the default news tab, the
 * cached LoginModel and the subscription made on first login, then clears the cached token to log
 * a parent in by email, and shows that a later start with a token skips the form. The second walks
 * a wrong password, an empty one and then the right one on one LoginActivity. The third adds a
 * newer version row before login so the update dialog appears.
 */
package cn.alrino.ggs.activity;

import cn.alrino.ggs.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.model.LoginModel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** The login path: the OAuth page, the calls after it, and the tabs. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppRun.server();
	}

	@Test
	public void teacherAndParentLogInToTheTabsByPhoneOrEmail() {
		MainActivity main = AppRun.login("13800000001", "teacher123");
		assertEquals(5, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());
		assertEquals(R.id.news, ((RadioGroup) main.findViewById(R.id.tabIndicators)).getCheckedRadioButtonId());
		// Reads back the LoginModel the login stored in Cache; the teacher's two classes come from
		// its TeacherClass array.
		LoginModel teacher = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class);
		assertEquals("王老师", teacher.getPersonalModel().getPersonalName());
		assertEquals(2, teacher.getTeacherClass().length);
		// the first login subscribed to the first information type
		assertEquals(1, mServer.where("personalRss", "PersonalID", "1001").size());

		// Nulling the token makes the next login go through the form instead of jumping to Main;
		// the parent's model is then read from the same cache key.
		Cache.put(Cache.Key.ACCESS_TOKEN, (String) null);
		AppRun.login("parent@example.com", "parent123");
		LoginModel parent = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class);
		assertEquals("李小明", parent.getChildList()[0].getPersonalModel().getPersonalName());
		assertEquals("C101", parent.getChildList()[0].getClassList()[0].getClassID());

		// the next start, with the token cached, goes straight to Main
		LoginActivity again = AppRun.open(LoginActivity.class, new Intent());
		// No login happens here: with the parent's token still cached, the new LoginActivity
		// starts MainActivity directly.
		AppRun.nextStarted(again, MainActivity.class);
	}

	@Test
	public void wrongOrEmptyPasswordStaysOnTheFormUntilTheRightOne() {
		LoginActivity login = AppRun.open(LoginActivity.class, new Intent());
		// A failed login does not end on a data: URL, and the asserts below require that nothing
		// is started, finished or cached.
		String landed = AppRun.submitLogin(login, "teacher", "wrong");
		assertFalse(landed.startsWith("data:"));
		assertEquals("用户名或者密码错误！", AppRun.lastToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		assertNull(Cache.get(Cache.Key.ACCESS_TOKEN));

		((android.widget.EditText) login.findViewById(R.id.password)).setText("");
		// With the password emptied, the button answers with the enter-password toast.
		login.findViewById(R.id.butt1).performClick();
		assertEquals("请输入密码！", AppRun.lastToast());

		// the failure page holds the form again
		assertTrue(AppRun.submitLogin(login, "teacher", "teacher123").startsWith("data:"));
		// After two failures the same activity still starts Main once the right password is sent.
		AppRun.nextStarted(login, MainActivity.class);
	}

	@Test
	public void newerVersionShowsTheUpdateDialog() {
		// A version row with VersionCode 2, an Intro list and Forced false, which the login treats
		// as a newer version.
		JsonObject v = new JsonObject();
		v.addProperty("AppID", "Android");
		v.addProperty("VersionCode", 2);
		v.addProperty("Url", "http://login.service.example/pages/Download");
		JsonArray intro = new JsonArray();
		intro.add("修复问题");
		v.add("Intro", intro);
		v.addProperty("Forced", false);
		// The row is added before login so the version check made during login sees it.
		mServer.table("versions").add(v);
		MainActivity main = AppRun.loginTeacher();
		// The dialog appears asynchronously under the tag "update-dialog"; the last assert also
		// requires it to be added, not only created.
		AppRun.waitFor("the update dialog", () -> main.getSupportFragmentManager().findFragmentByTag("update-dialog") != null);
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("update-dialog"));
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("update-dialog").isAdded());
	}
}
