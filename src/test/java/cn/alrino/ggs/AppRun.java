package cn.alrino.ggs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.alrino.ggs.activity.LoginActivity;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.widget.PullToRefreshView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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
		settle();
		return StubServer.start();
	}

	/** Lets the background tasks finish and runs what they handed to the main thread. */
	static void settle() {
		long end = System.currentTimeMillis() + 20000;
		while (!tasksIdle() && System.currentTimeMillis() < end) {
			sleep();
		}
		for (int i = 0; i < 100; i++) {
			try {
				shadowOf(Looper.getMainLooper()).idle();
				break;
			} catch (RuntimeException leftOver) {
				// a task of a test that is over
			}
		}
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

	/** Waits for the activity to start the screen, and opens it. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		return open(type, nextStarted(from, type));
	}

	/** Taps the view with this id and opens the screen it starts. */
	public static <T extends Activity> T open(Activity from, int id, Class<T> type) {
		tap(from, id);
		return next(from, type);
	}

	/** Starts the screen for result from the caller, and later hands its result back. */
	public static final class ForResult<T extends Activity> {
		public final T screen;
		private final Activity mCaller;
		private final Intent mRequest;

		/** Taps the caller's view with this id and opens the screen it starts. */
		public ForResult(Activity caller, int id, Class<T> type) {
			mCaller = caller;
			tap(caller, id);
			mRequest = nextStarted(caller, type);
			screen = open(type, mRequest);
		}

		/** Waits for the screen to finish and gives its result to the caller. */
		public void finish() {
			waitFor("the screen to finish", screen::isFinishing);
			shadowOf(mCaller).receiveResult(mRequest, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		}
	}

	public static String lastToast() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	public static void waitToast(String text) {
		waitFor("the toast " + text, () -> text.equals(lastToast()));
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The text view under v that shows this text, or null. */
	public static TextView find(View v, String text) {
		return find(v, text, false);
	}

	/** The text view under v that shows this text; in part: a visible one whose text holds it. Or null. */
	public static TextView find(View v, String text, boolean part) {
		if (v instanceof TextView) {
			String shown = ((TextView) v).getText().toString();
			if (part ? shown.contains(text) && v.getVisibility() == View.VISIBLE : shown.equals(text)) {
				return (TextView) v;
			}
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), text, part);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** The row of the list (or layout) that shows this text, once it shows it; with scroll, a list scrolls to it. */
	public static View row(ViewGroup list, String text, boolean scroll) {
		return row(() -> list, text, scroll);
	}

	/** The row of the activity's list that shows this text, once the list is there and shows it (not scrolled). */
	public static View row(Activity a, int listId, String text) {
		return row(() -> (AbsListView) a.findViewById(listId), text, false);
	}

	private static View row(Supplier<ViewGroup> lists, String text, boolean scroll) {
		View[] found = new View[1];
		int[] next = { 0 };
		waitFor("a row showing " + text, () -> {
			ViewGroup list = lists.get();
			for (int i = 0; list != null && i < list.getChildCount() && found[0] == null; i++) {
				found[0] = find(list.getChildAt(i), text) != null ? list.getChildAt(i) : null;
			}
			if (scroll && found[0] == null && list instanceof ListView && ((ListView) list).getCount() > 0) {
				((ListView) list).setSelection(next[0]++ % ((ListView) list).getCount());
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The data rows of a list with a header or footer (CustomListView), or -1 before it has an adapter. */
	public static int rows(ListView list) {
		return list.getAdapter() == null ? -1 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** The "加载更多" footer of a CustomListView. */
	public static TextView footer(ListView list) {
		ListAdapter a = list.getAdapter();
		return (TextView) ((ViewGroup) a.getView(a.getCount() - 1, null, list)).getChildAt(0);
	}

	/** The fragment of the activity's view pager at this page. */
	public static Fragment tab(FragmentActivity a, int page) {
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page);
	}

	/** The list of a tab's fragment. */
	public static ListView list(Fragment tab) {
		return (ListView) tab.getView().findViewById(android.R.id.list);
	}

	/** The pull-to-refresh view around the list. */
	public static PullToRefreshView pull(View list) {
		View v = list;
		while (!(v instanceof PullToRefreshView)) {
			v = (View) v.getParent();
		}
		return (PullToRefreshView) v;
	}

	/** The view of the dialog shown under this tag, once it shows (support-v4 wraps it in a frame). */
	public static View dialog(FragmentActivity a, String tag) {
		waitFor("the dialog " + tag, () -> {
			Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
			return f != null && f.getView() != null;
		});
		return ((ViewGroup) a.getSupportFragmentManager().findFragmentByTag(tag).getView()).getChildAt(0);
	}

	/** The content of the popup shown last. */
	public static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** A view of the popup shown last. */
	public static View popup(int id) {
		return popup().findViewById(id);
	}

	/** The line the chart in the container draws. */
	public static XYSeries series(ViewGroup container) {
		return ((XYMultipleSeriesDataset) ReflectionHelpers.getField(container.getChildAt(0), "mDataset")).getSeriesAt(0);
	}

	/** The page at the URL, as the stand-in server sends it. */
	public static String fetch(String url) throws java.io.IOException {
		return new String(read(new URL(url).openStream()), "UTF-8");
	}

	/**
	 * Fills the login form and taps the button; then plays the browser's part: the values the
	 * app's script wrote go into the form of the page the WebView shows, which is posted, and the
	 * redirect goes to the WebView's client. Gives the URL the page sent the browser to.
	 */
	public static String submitLogin(LoginActivity login, String user, String password) {
		type(login, R.id.name, user);
		type(login, R.id.password, password);
		WebView web = (WebView) login.findViewById(R.id.webView1);
		String shown = shadowOf(web).getLastLoadedUrl();
		login.findViewById(R.id.butt1).performClick();
		String script = shadowOf(web).getLastLoadedUrl();
		if (!script.startsWith("javascript:") || !script.endsWith("document.forms[0].submit();")) {
			fail("the app submitted no form: " + script);
		}
		try {
			URL page = new URL(shown.replace(" ", "%20"));
			String html = new String(read(page.openStream()), "UTF-8");
			Matcher form = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(html);
			if (!form.find()) {
				fail("the page has no form: " + html);
			}
			StringBuilder body = new StringBuilder();
			Matcher set = Pattern.compile("document\\.getElementById\\('(\\w+)'\\)\\.value=(\"(?:[^\"\\\\]|\\\\.)*\");").matcher(script);
			while (set.find()) {
				Matcher input = Pattern.compile("<input[^>]*id=\"" + set.group(1) + "\"[^>]*name=\"([^\"]*)\"").matcher(html);
				if (!input.find()) {
					fail("the form has no field " + set.group(1) + ": " + html);
				}
				String value = (String) new JSONTokener(set.group(2)).nextValue();
				body.append(body.length() == 0 ? "" : "&").append(input.group(1)).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
			HttpURLConnection post = (HttpURLConnection) new URL(page, form.group(1)).openConnection();
			post.setInstanceFollowRedirects(false);
			post.setDoOutput(true);
			post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = post.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			String location = post.getHeaderField("Location");
			post.disconnect();
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
			if (!location.startsWith("data:")) {
				shadowOf(web).getWebViewClient().onPageFinished(web, location);
			}
			return location;
		} catch (java.io.IOException | org.json.JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** Logs in from a fresh LoginActivity and opens the MainActivity it starts. */
	public static MainActivity login(String user, String password) {
		LoginActivity login = open(LoginActivity.class, new Intent());
		submitLogin(login, user, password);
		MainActivity main = next(login, MainActivity.class);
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
