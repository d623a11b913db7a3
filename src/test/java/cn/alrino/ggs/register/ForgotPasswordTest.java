/*
 * Walks through a password reset from the login screen. ZhaomActivity asks the stub server for an
 * email code and rejects a wrong code; ShezhiActivity then rejects a short password and saves a
 * valid one. The real code is read from the stub's validateCodes table, and tap finds buttons by
 * their label. The test ends by checking that the old password no longer logs in and the new one
 * does.
 */
package cn.alrino.ggs.register;

import cn.alrino.ggs.AppTest;
import static cn.alrino.ggs.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.LoginActivity;
import cn.alrino.ggs.activity.ShezhiActivity;
import cn.alrino.ggs.activity.ZhaomActivity;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** A forgotten password: a code to the email, a new password set twice, the new one logs in. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest extends AppTest {

	private StubServer mServer;

	@Before
	public void setUp() {
		// The real reset code is read from this server's validateCodes table.
		mServer = AppRun.server();
	}

	@Test
	public void newPasswordByEmailCode() {
		LoginActivity login = AppRun.open(LoginActivity.class, new Intent());
		ZhaomActivity zhaom = AppRun.open(login, R.id.wangj, ZhaomActivity.class);
		type(zhaom, R.id.email, "teacher@example.com");
		zhaom.findViewById(R.id.but1).performClick();
		// The code request is asynchronous, so the test waits for the sent toast.
		AppRun.waitFor("the code", () -> "验证码已发送！".equals(ShadowToast.getTextOfLatestToast()));
		String code = mServer.find("validateCodes", "Target", "teacher@example.com").get("Code").getAsString();
		// Chooses a code that cannot match the real one: 111111 when the real code is 000000,
		// otherwise 000000.
		type(zhaom, R.id.code, code.equals("000000") ? "111111" : "000000");
		tap(zhaom, "下一步");
		assertEquals("验证码错误", AppRun.lastToast());
		type(zhaom, R.id.code, code);
		tap(zhaom, "下一步");

		// With the right code the flow moves on to ShezhiActivity.
		ShezhiActivity shezhi = AppRun.next(zhaom, ShezhiActivity.class);
		type(shezhi, R.id.p1, "abc");
		type(shezhi, R.id.p2, "abc");
		tap(shezhi, "确定");
		// "abc" is shorter than six characters, so the refusal toast is expected.
		AppRun.waitFor("the refusal", () -> "密码不能少于6位".equals(ShadowToast.getTextOfLatestToast()));
		type(shezhi, R.id.p1, "newpass1");
		type(shezhi, R.id.p2, "newpass1");
		tap(shezhi, "确定");
		// Success is reported in an AlertDialog rather than a toast; its positive button closes
		// the form.
		AppRun.waitFor("the reset", () -> "密码重置成功!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitFor("the form to close", shezhi::isFinishing);

		// The old password teacher123 must give a result that does not start with data:, while
		// RegisterTest.logIn with newpass1 must reach MainActivity.
		assertFalse(AppRun.submitLogin(AppRun.open(LoginActivity.class, new Intent()), "teacher", "teacher123").startsWith("data:"));
		RegisterTest.logIn("teacher", "newpass1");
	}

	/**
	 * Clicks the last view whose text matches the label when several match; with no match, get(-1)
	 * throws and the test fails.
	 */
	private static void tap(Activity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(found.size() - 1).performClick();
	}
}
