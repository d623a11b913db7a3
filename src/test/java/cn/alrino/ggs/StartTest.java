/*
 * Checks the first launch. WelcomeActivity shows four intro pages, and a tap on the last one opens
 * LoginActivity and closes the intro. The login form has its name and password fields and shows
 * the version. A second WelcomeActivity goes straight to login.
 */
package cn.alrino.ggs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import cn.alrino.ggs.activity.LoginActivity;
import cn.alrino.ggs.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: the intro pages once, then the login form. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

	@Test
	public void introOnceThenLogin() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		// Jumps without animation to the fourth page, index 3, so the pager's last child is taken
		// as that page's view, and its click leaves the intro.
		pager.setCurrentItem(3, false);
		pager.getChildAt(pager.getChildCount() - 1).performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertNotNull((EditText) login.findViewById(R.id.name));
		assertNotNull((EditText) login.findViewById(R.id.password));
		assertTrue(((TextView) login.findViewById(R.id.app_version)).getText().toString().contains("V 1.0"));

		// No tap happens here. The assertion holds only if the first pass left the intro marked as
		// seen in a place that outlives the activity.
		ActivityController<WelcomeActivity> again = Robolectric.buildActivity(WelcomeActivity.class).setup();
		assertEquals(LoginActivity.class.getName(), shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.get().isFinishing());
	}
}
