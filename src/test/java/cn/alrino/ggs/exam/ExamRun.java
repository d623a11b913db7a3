package cn.alrino.ggs.exam;

import android.support.v4.app.Fragment;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;

/** Walks the exam tab as a user does. */
final class ExamRun {

	private ExamRun() {
	}

	/** Taps the exam tab and gives its fragment once its list has loaded. */
	static Fragment examTab(MainActivity main) {
		main.findViewById(R.id.exam).performClick();
		Fragment f = AppRun.tab(main, 2);
		AppRun.waitFor("the exam list", () -> AppRun.list(f).getAdapter() != null);
		return f;
	}
}
