/*
 * Drives the teacher's class-management screens in Robolectric against a stub server. Each test
 * logs in as a teacher, opens the class list from the user centre, and moves on to the member,
 * join or leave screens. It then checks the shown texts and toasts, and counts the stub's
 * teacherClasses rows for PersonalID 1001. The final counts agree with three seeded rows: two
 * joins give 3 + 2 = 5, one leave gives 3 - 1 = 2, and a refused submit leaves 3.
 */
package cn.alrino.ggs.classes;

import cn.alrino.ggs.AppTest;
import static cn.alrino.ggs.AppRun.find;
import static cn.alrino.ggs.AppRun.next;
import static cn.alrino.ggs.AppRun.popup;
import static cn.alrino.ggs.AppRun.row;
import static cn.alrino.ggs.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.news.activity.AddClassActivity;
import cn.alrino.ggs.news.activity.AddSchoolActivity;
import cn.alrino.ggs.news.activity.ChildClassInfoActivity;
import cn.alrino.ggs.news.activity.ChooseItemActivity;
import cn.alrino.ggs.news.activity.ExitClassActivity;
import cn.alrino.ggs.news.activity.OurClassActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

/** The teacher's classes (班级管理): the list, the class members, joining and leaving. */
@RunWith(RobolectricTestRunner.class)
public class TeacherClassesTest extends AppTest {

	/**
	 * Stub server handle, queried after the UI steps to see what the screens sent.
	 */
	private StubServer mServer;

	@Before
	public void setUp() {
		// Taken before any screen opens, so each test's later where() counts read this stub.
		mServer = AppRun.server();
	}

	/**
	 * Logs in as a teacher and opens OurClassActivity through the user centre's class_manager
	 * entry; every test here starts from this.
	 */
	private OurClassActivity classes() {
		return ClassesRun.fromUserCenter(AppRun.loginTeacher(), R.id.class_manager, OurClassActivity.class);
	}

	/**
	 * Checks several things in turn: classes are grouped under their school with a subject per
	 * class; tapping a class opens its members; the teachers view shows each teacher's subjects
	 * joined by a slash; and sharing ends in a 分享成功 toast.
	 */
	@Test
	public void schoolsClassesSubjectsAndMembers() {
		OurClassActivity classes = classes();
		// The result is unused, so only the lookup of the school's group row in the class list is
		// exercised.
		row(classes, R.id.class_list, "徐汇实验小学");
		assertEquals("语文", text(row(classes, R.id.class_list, "三年级二班"), R.id.subject_name));
		row(classes, R.id.class_list, "三年级一班").performClick();
		ChildClassInfoActivity members = next(classes, ChildClassInfoActivity.class);
		assertEquals("三年级一班", text(members, R.id.info_class_name));
		row(members, R.id.class_student_list, "张小红");
		row(members, R.id.class_student_list, "李小明");
		// The teacher list is read only after this tap switches the member screen to teachers.
		AppRun.tap(members, R.id.info_class_teachers);
		assertEquals("语文/数学", text(row(members, R.id.class_teacher_list, "王老师"), R.id.item_subject_name));
		AppRun.tap(members, R.id.rightIconActionButton1);
		AppRun.waitToast("分享成功");
	}

	/** Opens the popup of a school group and taps one of its entries. */
	private static void schoolMenu(OurClassActivity classes, String school, int entry) {
		// The school_check view inside the group row opens the school's menu, and popup(entry)
		// gets the given entry from it.
		row(classes, R.id.class_list, school).findViewById(R.id.school_check).performClick();
		popup(entry).performClick();
	}

	/**
	 * Joining first goes through AddSchoolActivity and then through AddClassActivity. A new school
	 * clears the chosen class, and a class already joined is refused. A subject ticked and then
	 * cancelled leaves the field empty, so the submit is refused until a subject is chosen.
	 */
	@Test
	public void joinsAClassInANewSchoolThenInThatSchoolOnce() {
		OurClassActivity classes = classes();
		// Called in every test here that opens an add or exit screen, after the list opens and
		// before its first tap.
		ClassesRun.waitForAccount();
		AppRun.tap(classes, R.id.rightIconActionButton1);
		AddSchoolActivity add = next(classes, AddSchoolActivity.class);
		AppRun.tap(add, R.id.addschool_selectschool);
		// Four picks: province, city, district, school.
		ClassesRun.chooseSchool(add, "上海市", "上海市辖区", "长宁区", "长宁第一小学");
		ClassesRun.chooseClass(add, R.id.addschool_selectclass, 0, "四年级一班");
		// another school drops the class chosen in the first; 苏州市 has no district: the schools
		// come straight after the city
		AppRun.tap(add, R.id.addschool_selectschool);
		ClassesRun.chooseSchool(add, "江苏省", "苏州市", "苏州园区小学");
		assertEquals("苏州园区小学", text(add, R.id.addschool_selectschool));
		assertEquals("", text(add, R.id.addschool_selectclass));
		ClassesRun.chooseClass(add, R.id.addschool_selectclass, 0, "一年级一班");
		// Subject index 1 is 数学, as the list row shows after the join.
		ClassesRun.chooseSubject(add, R.id.addschool_selectsubject, 1);
		AppRun.tap(add, R.id.addschool_submit);
		classes = next(add, OurClassActivity.class);
		assertEquals("加入班级成功！", AppRun.lastToast());
		assertEquals("数学", text(row(classes, R.id.class_list, "一年级一班"), R.id.subject_name));

		// The second join uses the school group's add_class entry; no school is picked on this
		// screen, only class and subject.
		schoolMenu(classes, "苏州园区小学", R.id.add_class);
		AddClassActivity again = next(classes, AddClassActivity.class);
		ClassesRun.chooseClass(again, R.id.addclass_selectclass, 0, "一年级一班");
		ClassesRun.chooseSubject(again, R.id.addclass_selectsubject, 0);
		AppRun.tap(again, R.id.addclass_submit);
		// 一年级一班 was joined just above, so the submit is refused and the same screen is used for
		// the next choice.
		AppRun.waitToast("您已添加过该班级！");
		ClassesRun.chooseClass(again, R.id.addclass_selectclass, 1, "一年级二班");
		// a subject ticked and then cancelled is not sent
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		AppRun.tap(again, R.id.addclass_selectsubject);
		AppRun.waitFor("the subjects", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		// Item 0 is ticked, then the negative button cancels; the field must end empty.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRun.waitFor("the cancel", () -> text(again, R.id.addclass_selectsubject).isEmpty());
		AppRun.tap(again, R.id.addclass_submit);
		AppRun.waitToast("请选择科目！");
		ClassesRun.chooseSubject(again, R.id.addclass_selectsubject, 0);
		AppRun.tap(again, R.id.addclass_submit);
		row(next(again, OurClassActivity.class), R.id.class_list, "一年级二班");
		// Three seeded rows plus the two joins: 3 + 2 = 5.
		assertEquals(5, mServer.where("teacherClasses", "PersonalID", "1001").size());
	}

	/**
	 * Leaving goes through the school group's exit_class entry. Tapping a class on
	 * ExitClassActivity raises a popup whose exit_class entry confirms, and the app returns to a
	 * list without that class.
	 */
	@Test
	public void leavesAClass() {
		OurClassActivity classes = classes();
		ClassesRun.waitForAccount();
		schoolMenu(classes, "徐汇实验小学", R.id.exit_class);
		ExitClassActivity exit = next(classes, ExitClassActivity.class);
		// The class is found by its text anywhere in the exit screen's window and tapped to raise
		// the confirming popup.
		find(exit.getWindow().getDecorView(), "三年级二班").performClick();
		popup(R.id.exit_class).performClick();
		classes = next(exit, OurClassActivity.class);
		assertEquals("退出班级成功！", AppRun.lastToast());
		row(classes, R.id.class_list, "三年级一班");
		// Relies on find giving null when no view in the list shows that text.
		assertNull(find(classes.findViewById(R.id.class_list), "三年级二班"));
		// Three seeded rows minus the one left: 3 - 1 = 2.
		assertEquals(2, mServer.where("teacherClasses", "PersonalID", "1001").size());
	}

	/**
	 * Checks that the school chooser drills down from province to school, filters by search text,
	 * and returns the school code. It also checks that a class chosen on an AddClassActivity left
	 * by its back button does not carry over to the add-school screen.
	 */
	@Test
	public void schoolPickerDrillsDownAndSearchesAndNoEarlierClassIsSent() {
		OurClassActivity classes = classes();
		ClassesRun.waitForAccount();
		// a class chosen on one screen and left unsent
		schoolMenu(classes, "徐汇实验小学", R.id.add_class);
		AddClassActivity held = next(classes, AddClassActivity.class);
		ClassesRun.chooseClass(held, R.id.addclass_selectclass, 0, "三年级一班");
		// Leaves without submitting, so the 三年级一班 choice must not reach the next screen.
		AppRun.tap(held, R.id.leftActionButton1);
		classes = next(held, OurClassActivity.class);

		AppRun.tap(classes, R.id.rightIconActionButton1);
		AddSchoolActivity add = next(classes, AddSchoolActivity.class);
		AppRun.tap(add, R.id.addschool_selectschool);
		// The started intent is taken instead of running the chooser inside the add screen, so the
		// test opens it itself and hands its result back by hand.
		Intent request = AppRun.nextStarted(add, ChooseItemActivity.class);
		ChooseItemActivity chooser = AppRun.open(ChooseItemActivity.class, request);
		ClassesRun.pick(chooser, R.id.itemlist, "上海市");
		ClassesRun.pick(chooser, R.id.itemlist, "上海市辖区");
		ClassesRun.pick(chooser, R.id.itemlist, "徐汇区");
		row(chooser, R.id.itemlist, "徐汇实验小学");
		((EditText) chooser.findViewById(R.id.et_seach)).setText("中学");
		ClassesRun.pick(chooser, R.id.itemlist, "徐汇第二中学");
		assertEquals(1, ((ListView) chooser.findViewById(R.id.itemlist)).getAdapter().getCount());
		// The picked school's code comes back under the schoolcode extra.
		assertEquals("S003", shadowOf(chooser).getResultIntent().getStringExtra("schoolcode"));
		// Delivers the chooser's result code and intent to the add screen against the original
		// request, as if the chooser had finished.
		shadowOf(add).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals("徐汇第二中学", text(add, R.id.addschool_selectschool));

		ClassesRun.chooseSubject(add, R.id.addschool_selectsubject, 0);
		AppRun.tap(add, R.id.addschool_submit);
		// No class was chosen on this screen, so the submit stops here and the class held earlier
		// is not sent.
		assertEquals("请选择班级！", AppRun.lastToast());
		// Still the three seeded rows: nothing was added.
		assertEquals(3, mServer.where("teacherClasses", "PersonalID", "1001").size());
	}
}
