package cn.alrino.ggs.work;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;

/** Walks the work tab as a user does: finds rows by their text, pulls the list, taps in dialogs. */
final class WorkRun {

	private WorkRun() {
	}

	/** The work tab's fragment, once its list has loaded (the tab is not tapped). */
	static Fragment workFragment(MainActivity main) {
		Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
		AppRun.waitFor("the work list", () -> list(f).getAdapter() != null);
		return f;
	}

	/** Taps the work tab and gives its fragment once its list has loaded. */
	static Fragment workTab(MainActivity main) {
		main.findViewById(R.id.work).performClick();
		return workFragment(main);
	}

	static ListView list(Fragment workTab) {
		return (ListView) workTab.getView().findViewById(android.R.id.list);
	}

	/** Drags the list's pull-to-refresh view down (reload) or up (more). */
	static void pull(Fragment workTab, boolean down) {
		ListView list = list(workTab);
		list.setSelection(down ? 0 : list.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		View v = (View) list.getParent().getParent();
		float from = down ? 20 : 280;
		float to = down ? 280 : 20;
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] ys = { from, (from + to) / 2, to, to };
		for (int i = 0; i < actions.length; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 100, ys[i], 0));
		}
	}

	/** The row of the list that shows this text, scrolled into view. */
	static View row(ListView list, String text) {
		View[] found = new View[1];
		AppRun.waitFor("a row showing " + text, () -> {
			for (int p = 0; p < list.getAdapter().getCount() && found[0] == null; p++) {
				list.setSelection(p);
				shadowOf(Looper.getMainLooper()).idle();
				View child = list.getChildAt(p - list.getFirstVisiblePosition());
				found[0] = child != null && find(child, text) != null ? child : null;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The view under v whose text contains this text, or null. */
	static TextView find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.getVisibility() == View.VISIBLE) {
			return (TextView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The view of the dialog shown under this tag, once it shows. */
	static View dialog(FragmentActivity a, String tag) {
		AppRun.waitFor("the dialog " + tag, () -> {
			Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
			return f != null && f.getView() != null;
		});
		// support-v4 wraps a fragment's view in a frame
		return ((ViewGroup) a.getSupportFragmentManager().findFragmentByTag(tag).getView()).getChildAt(0);
	}

	/** Waits for the dialog shown under this tag to close. */
	static void dialogGone(FragmentActivity a, String tag) {
		AppRun.waitFor("the dialog " + tag + " to close", () -> {
			Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
			return f == null || !f.isAdded();
		});
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		return AppRun.open(type, AppRun.nextStarted(from, type));
	}
}
