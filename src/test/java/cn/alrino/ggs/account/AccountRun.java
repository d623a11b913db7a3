package cn.alrino.ggs.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.news.activity.UserCenterActivity;

import java.net.URL;

/** Walks the user centre's screens as a user does: opens what a tap starts, hands results back. */
final class AccountRun {

	private AccountRun() {
	}

	/** Taps the avatar on the news tab and opens the user centre, once it shows the account. */
	static UserCenterActivity userCenter(MainActivity main) {
		main.findViewById(R.id.userAvatar).performClick();
		UserCenterActivity centre = next(main, UserCenterActivity.class);
		AppRun.waitFor("the account", () -> text(centre, R.id.user_username).length() > 0);
		return centre;
	}

	/** Taps the view with this id and opens the screen it starts. */
	static <T extends Activity> T open(Activity from, int id, Class<T> type) {
		AppRun.tap(from, id);
		return next(from, type);
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		return AppRun.open(type, AppRun.nextStarted(from, type));
	}

	/** Starts the screen for result from the caller, and later hands its result back. */
	static final class ForResult<T extends Activity> {
		final T screen;
		private final Activity mCaller;
		private final Intent mRequest;

		ForResult(Activity caller, int id, Class<T> type) {
			mCaller = caller;
			AppRun.tap(caller, id);
			mRequest = AppRun.nextStarted(caller, type);
			screen = AppRun.open(type, mRequest);
		}

		/** Waits for the screen to finish and gives its result to the caller. */
		void finish() {
			AppRun.waitFor("the screen to finish", screen::isFinishing);
			shadowOf(mCaller).receiveResult(mRequest, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		}
	}

	/** A finger's drag across the view, from (x1, y1) to (x2, y2). */
	static void drag(View v, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x2, y2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	/** The row of the list with a text view showing this text, scrolled to until it shows. */
	static View row(AbsListView list, int id, String text) {
		View[] found = new View[1];
		int[] next = { 0 };
		AppRun.waitFor("a row showing " + text, () -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView t = list.getChildAt(i).findViewById(id);
				found[0] = t != null && text.equals(t.getText().toString()) ? list.getChildAt(i) : found[0];
			}
			if (found[0] == null && next[0] < list.getCount()) {
				list.setSelection(next[0]++);
			}
			return found[0] != null;
		});
		return found[0];
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void assertToast(String expected) {
		AppRun.waitFor("the toast " + expected, () -> expected.equals(AppRun.lastToast()));
	}

	/** The page at the URL, as the stand-in server sends it. */
	static String fetch(String url) throws Exception {
		try (java.io.InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
