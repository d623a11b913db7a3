package cn.alrino.ggs.news;

import static cn.alrino.ggs.AppRun.text;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.widget.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

/** Steps through the news screens as a user would. */
final class NewsRun {

	private NewsRun() {
	}

	/** The news tab of the main screen. */
	static Fragment newsTab(MainActivity main) {
		return AppRun.tab(main, 0);
	}

	/** The feed list of a news fragment, once its first page is shown. */
	static ListView feed(Fragment news) {
		ListView list = AppRun.list(news);
		AppRun.waitFor("the feed", () -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
		return list;
	}

	/** The texts of the rows shown, top to bottom. */
	static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(text(list.getChildAt(i), R.id.newsContent));
		}
		return texts;
	}

	/** The row whose text starts so. */
	static View row(ListView list, String start) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i), R.id.newsContent).startsWith(start)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + start + " in " + texts(list));
	}

	/** Pulls the list down (reload) or up (older posts) and waits for the reply. */
	static ListView pull(Fragment news, boolean up) {
		PullToRefreshView view = AppRun.pull(AppRun.list(news));
		return after(news, up ? view::onPullUpToRefresh : view::onPullDownToRefresh);
	}

	/** Does what reloads or extends the feed, and waits for the reply. */
	static ListView after(Fragment news, Runnable action) {
		ListView list = AppRun.list(news);
		ListAdapter before = list.getAdapter();
		int count = before.getCount();
		action.run();
		AppRun.waitFor("the reply", () -> list.getAdapter() != before || list.getAdapter().getCount() != count);
		return feed(news);
	}

	/** Taps a button of the post's "more" popup. */
	static void more(View row, int button) {
		row.findViewById(R.id.moreOperationsButton).performClick();
		AppRun.popup(button).performClick();
	}

	/** The text of a comment under the post. */
	static String comment(View row, int index) {
		return ((TextView) ((ViewGroup) row.findViewById(R.id.commentsContainer)).getChildAt(index)).getText().toString();
	}

	/** Types into the input dialog and taps its button. */
	static void input(FragmentActivity a, String tag, String text) {
		View v = AppRun.dialog(a, tag);
		((EditText) v.findViewById(R.id.contentEdit)).setText(text);
		v.findViewById(R.id.enterButton).performClick();
	}

	/** Confirms the dialog the app asks with. */
	static void confirm(FragmentActivity a) {
		AppRun.dialog(a, "dialog").findViewById(R.id.okButton).performClick();
	}
}
