/*
 * Drives a parent's children screens under Robolectric with the stub server, using ClassesRun to
 * open screens from the user centre, pick schools, spin class pickers and choose from popups. The
 * first test checks the list's age and school text, fills a new child through every field,
 * switching school to show the class is cleared, and shows a second submit is refused as a
 * duplicate. The second edits one child's name, sex, birthday and photo from its details and then
 * unbinds it. The third joins a class, including the duplicate refusal, then leaves the old one,
 * with server tables checked after each change.
 */
package cn.alrino.ggs.classes;

import cn.alrino.ggs.AppTest;
import static cn.alrino.ggs.AppRun.find;
import static cn.alrino.ggs.AppRun.next;
import static cn.alrino.ggs.AppRun.popup;
import static cn.alrino.ggs.AppRun.row;
import static cn.alrino.ggs.AppRun.text;
import static cn.alrino.ggs.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.AppRun.ForResult;
import cn.alrino.ggs.R;
import cn.alrino.ggs.news.activity.AddChildActivity;
import cn.alrino.ggs.news.activity.ChildAddClassActivity;
import cn.alrino.ggs.news.activity.ChildExitClassActivity;
import cn.alrino.ggs.news.activity.ChildInfoActivity;
import cn.alrino.ggs.news.activity.EditChildNameActivity;
import cn.alrino.ggs.news.activity.ParentClassActivity;

import java.time.Year;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

/** A parent's children (我的孩子): the list, a new child, a child's details, its classes. */
@RunWith(RobolectricTestRunner.class)
public class ParentChildrenTest extends AppTest {

	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppRun.server();
	}

	/**
	 * Logs the parent in and opens the children screen through the user centre's parent entry;
	 * each test starts here.
	 */
	private ParentClassActivity children() {
		return ClassesRun.fromUserCenter(AppRun.loginParent(), R.id.parent_class_manager, ParentClassActivity.class);
	}

	/** Taps 编辑 on a child's row and an entry of the popup. */
	private static void childMenu(ParentClassActivity children, String child, int entry) {
		// The edit button is inside the row found by the child's name, so the popup entry then
		// acts on that child.
		row(children, R.id.children_list, child).findViewById(R.id.child_edit).performClick();
		popup(entry).performClick();
	}

	/**
	 * Reads one field of the child's user row (PersonalID 3001) on the server as a string.
	 */
	private String child(String key) {
		return StubServer.str(mServer.find("users", "PersonalID", "3001"), key);
	}

	@Test
	public void childrenWithTheirClassesAndANewChild() {
		ParentClassActivity children = children();
		// The expected age is computed from the current year minus the birth year 2017, so it
		// follows the clock instead of a fixed age.
		assertEquals(" " + (Year.now().getValue() - 2017) + " 岁", text(row(children, R.id.children_list, "李小明"), R.id.child_age));
		assertEquals("徐汇实验小学", text(row(children, R.id.children_list, "三年级一班"), R.id.child_school_name));
		AppRun.tap(children, R.id.rightIconActionButton1);
		AddChildActivity add = next(children, AddChildActivity.class);
		// Submitting the empty form stops at the name check first.
		AppRun.tap(add, R.id.add_child_submit);
		assertEquals("请填写孩子姓名！", AppRun.lastToast());
		type(add, R.id.add_child_name, "李小华");
		AppRun.tap(add, R.id.add_child_sex);
		// The sex picker is confirmed at its starting value.
		popup(R.id.chose_ok).performClick();
		AppRun.tap(add, R.id.add_child_birthday);
		((DatePicker) popup(R.id.chose_date)).updateDate(2018, 2, 5);
		// DatePicker months count from zero, so month 2 is stored as the third month, as the
		// server check below shows.
		popup(R.id.chose_ok).performClick();
		AppRun.tap(add, R.id.add_child_school);
		// The path walks province, city, district and school; chooseSchool hands the chooser's
		// result back to this screen.
		ClassesRun.chooseSchool(add, "上海市", "上海市辖区", "长宁区", "长宁第一小学");
		ClassesRun.chooseClass(add, R.id.add_child_class, 0, "四年级一班");
		// another school drops the class chosen in the first
		AppRun.tap(add, R.id.add_child_school);
		ClassesRun.chooseSchool(add, "江苏省", "苏州市", "苏州园区小学");
		// Picking another school empties the class field, and index 1 of the new school's list is
		// a different class.
		assertEquals("", text(add, R.id.add_child_class));
		ClassesRun.chooseClass(add, R.id.add_child_class, 1, "一年级二班");
		AppRun.tap(add, R.id.add_child_submit);
		// Submitting returns to a new ParentClassActivity that lists the added child and its
		// class.
		children = next(add, ParentClassActivity.class);
		assertEquals("新增孩子信息成功！", AppRun.lastToast());
		row(children, R.id.children_list, "李小华");
		row(children, R.id.children_list, "一年级二班");
		assertEquals("2018-03-05 0:00:00", StubServer.str(mServer.find("users", "PersonalName", "李小华"), "PersonalBirthday"));

		// The finished add screen is submitted again with the same data; the server refuses it,
		// and the parent keeps two child links, the old and the new.
		AppRun.tap(add, R.id.add_child_submit);
		AppRun.waitToast("该孩子信息已存在！");
		assertEquals(2, mServer.where("parentChildren", "ParentID", "2001").size());
	}

	@Test
	public void childDetailsEditedThenUnbound() {
		ParentClassActivity children = children();
		// The account must be cached first, because the unbind at the end sends its id.
		ClassesRun.waitForAccount();
		childMenu(children, "李小明", R.id.edit_child);
		ChildInfoActivity info = next(children, ChildInfoActivity.class);
		assertEquals("2017-05-20", text(info, R.id.info_child_birthday));
		row(info, R.id.info_child_class, "三年级一班");

		// ForResult wraps the name editor started from the name field; after submit and finish the
		// new name shows on the details screen.
		ForResult<EditChildNameActivity> edit = new ForResult<>(info, R.id.info_child_name, EditChildNameActivity.class);
		type(edit.screen, R.id.edit_child_name, "李明明");
		AppRun.tap(edit.screen, R.id.edit_child_submit);
		edit.finish();
		assertEquals("李明明", text(info, R.id.info_child_name));

		AppRun.tap(info, R.id.info_child_sex);
		// Index 1 of the sex picker and month 5 (the sixth month) are saved without a submit; the
		// wait polls the server row until both arrive, and the name edit is checked there too.
		ClassesRun.spin((NumberPicker) popup(R.id.chose_picker), 1);
		popup(R.id.chose_ok).performClick();
		AppRun.tap(info, R.id.info_child_birthday);
		((DatePicker) popup(R.id.chose_date)).updateDate(2017, 5, 1);
		popup(R.id.chose_ok).performClick();
		AppRun.waitFor("the sex and birthday", () -> child("PersonalSex").equals("女") && child("PersonalBirthday").equals("2017-06-01 0:00:00"));
		assertEquals("李明明", child("PersonalName"));

		AppRun.tap(info, R.id.info_child_icon);
		popup(R.id.edit_protrait_camera).performClick();
		// The camera entry starts an activity, then a second one is started in turn; each gets the
		// same 120x90 bitmap result before the upload toast.
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888));
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK, photo);
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK, photo);
		AppRun.waitToast("更新头像成功！");
		// The stored picture must begin with the StubServer.DATA prefix.
		assertEquals(StubServer.DATA, child("PersonalPic").substring(0, StubServer.DATA.length()));

		// Deleting goes through the action-bar popup and an alert confirmation, then returns to a
		// list without the child and with no parent link left.
		AppRun.tap(info, R.id.rightIconActionButton1);
		popup(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		children = next(info, ParentClassActivity.class);
		assertEquals("删除成功！", AppRun.lastToast());
		assertEquals(0, mServer.where("parentChildren", "ParentID", "2001").size());
		assertNull(find(children.findViewById(R.id.children_list), "李明明"));
	}

	@Test
	public void childJoinsAClassThenLeavesOne() {
		ParentClassActivity children = children();
		// The join screen is reached from the child's edit popup.
		childMenu(children, "李小明", R.id.edit_add_aclss);
		ChildAddClassActivity join = next(children, ChildAddClassActivity.class);
		AppRun.tap(join, R.id.child_school);
		ClassesRun.chooseSchool(join, "江苏省", "苏州市", "苏州园区小学");
		ClassesRun.chooseClass(join, R.id.child_class, 0, "一年级一班");
		// another school drops the class chosen in the first
		AppRun.tap(join, R.id.child_school);
		ClassesRun.chooseSchool(join, "上海市", "上海市辖区", "长宁区", "长宁第一小学");
		assertEquals("", text(join, R.id.child_class));
		// Only the class chosen in the second school is submitted; a second submit from the same
		// screen is refused as already joined.
		ClassesRun.chooseClass(join, R.id.child_class, 0, "四年级一班");
		AppRun.tap(join, R.id.child_submit);
		children = next(join, ParentClassActivity.class);
		assertEquals("加入班级成功！", AppRun.lastToast());
		row(children, R.id.children_list, "四年级一班");
		AppRun.tap(join, R.id.child_submit);
		AppRun.waitToast("您已加入过该班级！");

		// On the exit screen the class row is found by its text and clicked through its parent
		// view; the first popup is dismissed to show the mask hides with it, then the row is
		// clicked again to leave.
		childMenu(children, "李小明", R.id.edit_exit_class);
		ChildExitClassActivity exit = next(children, ChildExitClassActivity.class);
		((android.view.View) find(exit.getWindow().getDecorView(), "三年级一班").getParent()).performClick();
		// the back key closes the popup and its mask together
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
		assertEquals(android.view.View.GONE, exit.findViewById(R.id.mask).getVisibility());
		((android.view.View) find(exit.getWindow().getDecorView(), "三年级一班").getParent()).performClick();
		popup(R.id.exit_class).performClick();
		children = next(exit, ParentClassActivity.class);
		assertEquals("退出班级成功！", AppRun.lastToast());
		row(children, R.id.children_list, "四年级一班");
		// After leaving, the child keeps one class link, the one it joined.
		assertEquals("C201", StubServer.str(mServer.find("studentClasses", "PersonalID", "3001"), "ClassID"));
		assertEquals(1, mServer.where("studentClasses", "PersonalID", "3001").size());
	}
}
