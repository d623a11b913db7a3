package cn.alrino.ggs.news;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.widget.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Steps through the news screens as a user would. */
final class NewsRun {

	private NewsRun() {
	}

	/** The news tab of the main screen. */
	static Fragment newsTab(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
	}

	/** The feed list of a news fragment, once its first page is shown. */
	static ListView feed(Fragment news) {
		ListView list = (ListView) news.getView().findViewById(android.R.id.list);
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

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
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
		View pull = news.getView().findViewById(android.R.id.list);
		while (!(pull instanceof PullToRefreshView)) {
			pull = (View) pull.getParent();
		}
		PullToRefreshView view = (PullToRefreshView) pull;
		return after(news, up ? view::onPullUpToRefresh : view::onPullDownToRefresh);
	}

	/** Does what reloads or extends the feed, and waits for the reply. */
	static ListView after(Fragment news, Runnable action) {
		ListView list = (ListView) news.getView().findViewById(android.R.id.list);
		ListAdapter before = list.getAdapter();
		int count = before.getCount();
		action.run();
		AppRun.waitFor("the reply", () -> list.getAdapter() != before || list.getAdapter().getCount() != count);
		return feed(news);
	}

	/** Taps a button of the post's "more" popup. */
	static void more(View row, int button) {
		row.findViewById(R.id.moreOperationsButton).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(button).performClick();
	}

	/** The view of the dialog shown under this tag (support fragments wrap it in a frame). */
	static View dialog(FragmentActivity a, String tag) {
		AppRun.waitFor(tag, () -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
		View wrapper = a.getSupportFragmentManager().findFragmentByTag(tag).getView();
		return ((ViewGroup) wrapper).getChildAt(0);
	}

	/** Types into the input dialog and taps its button. */
	static void input(FragmentActivity a, String tag, String text) {
		View v = dialog(a, tag);
		((EditText) v.findViewById(R.id.contentEdit)).setText(text);
		v.findViewById(R.id.enterButton).performClick();
	}

	/** Confirms the dialog the app asks with. */
	static void confirm(FragmentActivity a) {
		dialog(a, "dialog").findViewById(R.id.okButton).performClick();
	}
}
