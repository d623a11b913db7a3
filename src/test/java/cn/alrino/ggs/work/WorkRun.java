package cn.alrino.ggs.work;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;

/** Walks the work tab as a user does: finds rows by their text, pulls the list, waits for dialogs to close. */
final class WorkRun {

	private WorkRun() {
	}

	/** The work tab's fragment, once its list has loaded (the tab is not tapped). */
	static Fragment workFragment(MainActivity main) {
		Fragment f = AppRun.tab(main, 1);
		AppRun.waitFor("the work list", () -> AppRun.list(f).getAdapter() != null);
		return f;
	}

	/** Taps the work tab and gives its fragment once its list has loaded. */
	static Fragment workTab(MainActivity main) {
		main.findViewById(R.id.work).performClick();
		return workFragment(main);
	}

	/** Drags the list's pull-to-refresh view down (reload) or up (more). */
	static void pull(Fragment workTab, boolean down) {
		ListView list = AppRun.list(workTab);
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

	/** The row of the list with a visible text that holds this text, scrolled into view. */
	static View row(ListView list, String text) {
		View[] found = new View[1];
		AppRun.waitFor("a row showing " + text, () -> {
			for (int p = 0; p < list.getAdapter().getCount() && found[0] == null; p++) {
				list.setSelection(p);
				shadowOf(Looper.getMainLooper()).idle();
				View child = list.getChildAt(p - list.getFirstVisiblePosition());
				found[0] = child != null && AppRun.find(child, text, true) != null ? child : null;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Waits for the dialog shown under this tag to close. */
	static void dialogGone(FragmentActivity a, String tag) {
		AppRun.waitFor("the dialog " + tag + " to close", () -> {
			Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
			return f == null || !f.isAdded();
		});
	}
}
