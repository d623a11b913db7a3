/*
 * Exercises deleting the newest work from the teacher's list. Both tests tap that row's delete
 * button and confirm the dialog: one with the work present, and one after removing it from the
 * stub server first. Each result is judged by toast text, by the row vanishing or staying, and by
 * the server's works table.
 */
package cn.alrino.ggs.work;

import cn.alrino.ggs.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ListView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** Job 6: a teacher deletes an own work. */
@RunWith(RobolectricTestRunner.class)
public class WorkDeleteTest extends AppTest {

	/**
	 * Row text of the work stored under WorkID 7, which both tests delete.
	 */
	private static final String NEWEST = "语文作业：阅读《小猫钓鱼》";

	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppRun.server();
	}

	private void confirmDelete(MainActivity main, ListView list) {
		// Each row carries its own delete button, so it is found inside the matched row; the
		// confirmation is the dialog fragment tagged "dialog".
		WorkRun.row(list, NEWEST).findViewById(R.id.viewDeleteButton).performClick();
		AppRun.dialog(main, "dialog").findViewById(R.id.okButton).performClick();
	}

	@Test
	public void teacherDeletesOwnWorkAndTheListReloadsWithoutIt() {
		MainActivity main = AppRun.loginTeacher();
		ListView list = AppRun.list(WorkRun.workTab(main));
		confirmDelete(main, list);
		AppRun.waitFor("the reload", () -> "删除成功,正在刷新列表!".equals(ShadowToast.getTextOfLatestToast())
				&& AppRun.find(list, "阅读《小猫钓鱼》", true) == null);
		// WorkID 7 is gone from the server while an older row is still shown, so only the one work
		// was removed.
		assertNull(mServer.find("works", "WorkID", "7"));
		WorkRun.row(list, "语文作业：朗读课文第一课三遍");
	}

	@Test
	public void deletingAWorkAlreadyGoneShowsTheServersMessage() {
		MainActivity main = AppRun.loginTeacher();
		ListView list = AppRun.list(WorkRun.workTab(main));
		// deleted meanwhile from another device
		mServer.remove("works", mServer.find("works", "WorkID", "7"));
		confirmDelete(main, list);
		AppRun.waitFor("the refusal", () -> "作业不存在或已被删除".equals(ShadowToast.getTextOfLatestToast()));
		// After the server's refusal the list still holds its five rows.
		assertEquals(5, list.getAdapter().getCount());
	}
}
