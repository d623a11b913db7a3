package cn.alrino.ggs.classes;

import static cn.alrino.ggs.AppRun.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.NumberPicker;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.news.activity.ChooseItemActivity;
import cn.alrino.ggs.news.activity.UserCenterActivity;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Walks the class and children screens as a user does: opens what a tap starts, finds rows by their text. */
final class ClassesRun {

	private ClassesRun() {
	}

	/** Taps the avatar on the news tab and opens the user centre, then the entry with this id. */
	static <T extends Activity> T fromUserCenter(MainActivity main, int entry, Class<T> type) {
		return AppRun.open(AppRun.open(main, R.id.userAvatar, UserCenterActivity.class), entry, type);
	}

	/** Waits for the user centre's account (GetUserCodeFullInfo), whose id the joins and unbinds send. */
	static void waitForAccount() {
		AppRun.waitFor("the account", () -> Cache.get(Cache.Key.USER_MODEL) != null);
	}

	/** Taps the item of the activity's list that shows this text. */
	static void pick(Activity a, int listId, String text) {
		View row = AppRun.row(a, listId, text);
		AbsListView list = (AbsListView) a.findViewById(listId);
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	/** Picks a school in the ChooseItemActivity the screen started, along this path, and hands the result back. */
	static ChooseItemActivity chooseSchool(Activity from, String... path) {
		Intent request = AppRun.nextStarted(from, ChooseItemActivity.class);
		ChooseItemActivity chooser = AppRun.open(ChooseItemActivity.class, request);
		for (String item : path) {
			pick(chooser, R.id.itemlist, item);
		}
		assertTrue(chooser.isFinishing());
		shadowOf(from).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		return chooser;
	}

	/** Turns the picker to this value, as a swipe does (the change listener hears it). */
	static void spin(NumberPicker picker, int value) {
		ReflectionHelpers.callInstanceMethod(picker, "setValueInternal", ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
	}

	/** Opens the class picker, turns it to this class and closes it. */
	static void chooseClass(Activity a, int id, int index, String shown) {
		AppRun.tap(a, id);
		AppRun.waitFor("the classes", () -> ((NumberPicker) popup(R.id.class_picker)).getDisplayedValues() != null);
		spin((NumberPicker) popup(R.id.class_picker), index);
		popup(R.id.chose_class_ok).performClick();
		assertEquals(shown, AppRun.text(a, id));
	}

	/** Opens the subject dialog, ticks this one and confirms. */
	static void chooseSubject(Activity a, int id, int index) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		AppRun.tap(a, id);
		AppRun.waitFor("the subjects", () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& "选择科目".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(index);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
