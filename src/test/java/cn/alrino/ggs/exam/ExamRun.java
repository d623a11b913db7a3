package cn.alrino.ggs.exam;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.widget.PullToRefreshView;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

/** Walks the exam tab as a user does: opens what a tap starts, finds rows by their text. */
final class ExamRun {

	private ExamRun() {
	}

	/** Taps the exam tab and gives its fragment once its list has loaded. */
	static Fragment examTab(MainActivity main) {
		main.findViewById(R.id.exam).performClick();
		Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":2");
		AppRun.waitFor("the exam list", () -> list(f).getAdapter() != null);
		return f;
	}

	static ListView list(Fragment examTab) {
		return (ListView) examTab.getView().findViewById(android.R.id.list);
	}

	static PullToRefreshView pull(Fragment examTab) {
		View v = list(examTab);
		while (!(v instanceof PullToRefreshView)) {
			v = (View) v.getParent();
		}
		return (PullToRefreshView) v;
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		return AppRun.open(type, AppRun.nextStarted(from, type));
	}

	/** The row of the list (or layout) that shows this text, once it shows it; a list scrolls to it. */
	static View row(ViewGroup list, String text) {
		View[] found = new View[1];
		int[] next = { 0 };
		AppRun.waitFor("a row showing " + text, () -> {
			for (int i = 0; i < list.getChildCount() && found[0] == null; i++) {
				found[0] = find(list.getChildAt(i), text) != null ? list.getChildAt(i) : null;
			}
			if (found[0] == null && list instanceof ListView && ((ListView) list).getCount() > 0) {
				((ListView) list).setSelection(next[0]++ % ((ListView) list).getCount());
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The text view under v that shows this text, or null. */
	static TextView find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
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

	/** The line the chart draws. */
	static XYSeries series(FrameLayout chart) {
		try {
			java.lang.reflect.Field f = chart.getChildAt(0).getClass().getDeclaredField("mDataset");
			f.setAccessible(true);
			return ((XYMultipleSeriesDataset) f.get(chart.getChildAt(0))).getSeriesAt(0);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
