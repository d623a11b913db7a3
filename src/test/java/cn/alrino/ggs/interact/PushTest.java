/*
 * Sends the broadcast that JPush uses for an opened notification and checks which main tab the
 * started screen shows for three alert texts. The parent is logged in first. Each helper call
 * idles the main looper so the receiver runs and the activity it starts can be read.
 */
package cn.alrino.ggs.interact;

import cn.alrino.ggs.AppTest;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.jpush.android.api.JPushInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J6: a push notification opened goes to the tab its text names. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

	@Before
	public void setUp() {
		AppRun.server();
	}

	@Test
	public void openedNotificationShowsWorkOrExamTab() {
		AppRun.loginParent();
		assertEquals(R.id.work, tabOpenedBy("王老师布置了新的作业"));
		assertEquals(R.id.exam, tabOpenedBy("期中考试成绩已发布"));
		assertEquals(R.id.news, tabOpenedBy("家长会通知"));
	}

	/** Opens a notification with this text, as JPush hands it to the app, and the screen it starts. */
	private static int tabOpenedBy(String alert) {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.getPackageName())
				.setPackage(app.getPackageName()).putExtra(JPushInterface.EXTRA_ALERT, alert));
		shadowOf(Looper.getMainLooper()).idle();
		// Each call takes the next started activity, so the three alerts are read in order, one
		// intent each.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// The tab is read from a MainActivity built from that intent, not from the activity the
		// login opened.
		return AppRun.open(MainActivity.class, started).getCurrentTabId();
	}
}
