package cn.alrino.ggs.account;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.news.activity.UserCenterActivity;

/** Walks the user centre's screens as a user does: opens what a tap starts, hands results back. */
final class AccountRun {

	private AccountRun() {
	}

	/** Taps the avatar on the news tab and opens the user centre, once it shows the account. */
	static UserCenterActivity userCenter(MainActivity main) {
		UserCenterActivity centre = AppRun.open(main, R.id.userAvatar, UserCenterActivity.class);
		AppRun.waitFor("the account", () -> AppRun.text(centre, R.id.user_username).length() > 0);
		return centre;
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
}
