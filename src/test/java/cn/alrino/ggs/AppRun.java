package cn.alrino.ggs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import cn.alrino.ggs.activity.LoginActivity;
import cn.alrino.ggs.activity.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** Runs the app as a user would, against the stand-in server. */
public final class AppRun {

	private AppRun() {
	}

	/**
	 * The stand-in server, back at its seed. Tasks a previous test left running are let finish
	 * first; what they hand to the main thread belongs to that test, so its failures are dropped.
	 */
	public static StubServer server() {
		long end = System.currentTimeMillis() + 20000;
		while (!tasksIdle() && System.currentTimeMillis() < end) {
			sleep();
		}
		for (int i = 0; i < 100; i++) {
			try {
				shadowOf(Looper.getMainLooper()).idle();
				break;
			} catch (RuntimeException leftOver) {
				// a task of the previous test
			}
		}
		return StubServer.start();
	}

	/** True when no AsyncTask is running or waiting. */
	public static boolean tasksIdle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
	}

	/**
	 * Idles the main looper until the condition holds and no background task is left running,
	 * so that what the tasks started has arrived.
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (tasksIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.getAsBoolean() && tasksIdle()) {
					return;
				}
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep();
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits for the activity to start another, and gives that one's intent. */
	public static Intent nextStarted(Activity from, Class<? extends Activity> expected) {
		final Intent[] next = new Intent[1];
		waitFor(expected.getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static String lastToast() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Fills the login form and taps the button; then plays the browser's part for the OAuth page:
	 * fetches Config.LOGIN_URL, posts its form and hands the redirect to the WebView's client.
	 * Gives the URL the page sent the browser to.
	 */
	public static String submitLogin(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.name)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.butt1).performClick();
		WebView web = (WebView) login.findViewById(R.id.webView1);
		try {
			URL page = new URL(Config.LOGIN_URL.replace(" ", "%20"));
			String html = new String(read(page.openStream()), "UTF-8");
			if (!html.contains("id=\"username\"") || !html.contains("id=\"password\"")) {
				fail("the login page has no form: " + html);
			}
			HttpURLConnection post = (HttpURLConnection) new URL(page, "/OAuth/Authorize").openConnection();
			post.setInstanceFollowRedirects(false);
			post.setDoOutput(true);
			post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = post.getOutputStream()) {
				out.write(("username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
			}
			String location = post.getHeaderField("Location");
			post.disconnect();
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
			if (!location.startsWith("data:")) {
				shadowOf(web).getWebViewClient().onPageFinished(web, location);
			}
			return location;
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Logs in from a fresh LoginActivity and opens the MainActivity it starts. */
	public static MainActivity login(String user, String password) {
		LoginActivity login = open(LoginActivity.class, new Intent());
		submitLogin(login, user, password);
		MainActivity main = open(MainActivity.class, nextStarted(login, MainActivity.class));
		waitFor("the tabs to load", () -> true);
		return main;
	}

	public static MainActivity loginTeacher() {
		return login("teacher", "teacher123");
	}

	public static MainActivity loginParent() {
		return login("parent", "parent123");
	}

	/** Taps a view by id in the activity. */
	public static void tap(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
	}

	static byte[] read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
