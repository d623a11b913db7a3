/*
 * Drives the account settings screens end to end against the stub server, which setUp resets to
 * its seed before every test. Each test logs in a seeded teacher or parent and reaches
 * AccountsManagerActivity through the user centre. It edits one setting, then checks both what the
 * screen shows and what the server stored. Screens that return a result are opened through
 * ForResult, so that result reaches the caller. Other screens are opened with open or next, as the
 * app starts them.
 */
package cn.alrino.ggs.account;

import cn.alrino.ggs.AppTest;
import static cn.alrino.ggs.AppRun.next;
import static cn.alrino.ggs.AppRun.open;
import static cn.alrino.ggs.AppRun.text;
import static cn.alrino.ggs.AppRun.type;
import static cn.alrino.ggs.AppRun.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.AppRun.ForResult;
import cn.alrino.ggs.activity.LoginActivity;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.news.activity.AccountsManagerActivity;
import cn.alrino.ggs.news.activity.EditAccountsNameActivity;
import cn.alrino.ggs.news.activity.EditAccountsPassWordActivity;
import cn.alrino.ggs.news.activity.EditAccountsPrivacyActivity;
import cn.alrino.ggs.news.activity.EditAccountsPrivacyChoseActivity;
import cn.alrino.ggs.news.activity.EditAccountsSexActivity;
import cn.alrino.ggs.news.activity.EditAccountsVerifyEmailActivity;
import cn.alrino.ggs.news.activity.EditAccountsVerifyNewEmailActivity;
import cn.alrino.ggs.news.activity.EditAccountsVerifyNewPhoneActivity;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** Account settings (帐号设置): name, sex, password, phone, email, privacy, avatar, logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends AppTest {

	/**
	 * Used by the helpers below, so assertions read the records that the app's requests changed,
	 * not only the UI.
	 */
	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppRun.server();
	}

	/**
	 * Goes from the avatar on the news tab to the user centre, once it shows the account name,
	 * then taps its icon. Every test that edits a setting starts from this screen.
	 */
	private static AccountsManagerActivity accounts(MainActivity main) {
		return open(AccountRun.userCenter(main), R.id.user_icon, AccountsManagerActivity.class);
	}

	/**
	 * Looks the user up by PersonalID. In these tests the teacher login matches record 1001 and
	 * the parent login matches record 2001.
	 */
	private JsonObject user(String id) {
		return mServer.find("users", "PersonalID", id);
	}

	/** The code the stand-in sent to the phone or email. */
	private String code(String target) {
		// Looked up by Target, so codes sent to two numbers in one test stay apart, and the
		// wrong-code checks depend on that.
		return StubServer.str(mServer.find("validateCodes", "Target", target), "Code");
	}

	@Test
	public void realNameOfTheAllowedLengthIsSaved() {
		AccountsManagerActivity accounts = accounts(AppRun.loginTeacher());
		ForResult<EditAccountsNameActivity> edit = new ForResult<>(accounts, R.id.accounts_name, EditAccountsNameActivity.class);
		assertEquals("王老师", text(edit.screen, R.id.accounts_edit_name));
		// The eleven-character name is over the limit the toast states, so nothing is saved and
		// the screen stays open for the second try with two characters.
		type(edit.screen, R.id.accounts_edit_name, "一二三四五六七八九十一");
		AppRun.tap(edit.screen, R.id.rightTextActionButton1);
		waitToast("请输入10位以下2位以上的字符作为真实姓名！");
		type(edit.screen, R.id.accounts_edit_name, "王芳");
		AppRun.tap(edit.screen, R.id.rightTextActionButton1);
		// Waits for the edit screen to close and passes its result back, and that result updates
		// the name on the accounts screen.
		edit.finish();
		assertEquals("王芳", text(accounts, R.id.accounts_name));
		assertEquals("王芳", StubServer.str(user("1001"), "PersonalName"));
	}

	@Test
	public void sexIsSaved() {
		AccountsManagerActivity accounts = accounts(AppRun.loginTeacher());
		// The seed gives the teacher 女, so a change to 男 proves that both the label and the server
		// record were written.
		assertEquals("女", text(accounts, R.id.accounts_sex));
		ForResult<EditAccountsSexActivity> edit = new ForResult<>(accounts, R.id.accounts_sex, EditAccountsSexActivity.class);
		AppRun.tap(edit.screen, R.id.accounts_edit_sex_men);
		AppRun.tap(edit.screen, R.id.rightTextActionButton1);
		edit.finish();
		assertEquals("男", text(accounts, R.id.accounts_sex));
		assertEquals("男", StubServer.str(user("1001"), "PersonalSex"));
	}

	@Test
	public void passwordNeedsTheConfirmationAndTheOldPassword() {
		EditAccountsPassWordActivity edit = open(accounts(AppRun.loginTeacher()), R.id.accounts_password, EditAccountsPassWordActivity.class);
		type(edit, R.id.accounts_edit_password_password, "teacher123");
		type(edit, R.id.accounts_edit_password_newpassword, "secret88");
		type(edit, R.id.accounts_edit_password_newpassword2, "secret89");
		// The confirmation does not match while the old password is still right, so this toast
		// comes from the form check.
		AppRun.tap(edit, R.id.accounts_edit_passwored_submit);
		waitToast("新密码和确认密码不一致！");
		type(edit, R.id.accounts_edit_password_newpassword2, "secret88");
		type(edit, R.id.accounts_edit_password_password, "teacher12");
		AppRun.tap(edit, R.id.accounts_edit_passwored_submit);
		waitToast("原密码错误！");
		// After the wrong old password the stored password must be unchanged. Only the third
		// submit, with both fields right, may change it, and the new password must then log in.
		assertEquals("teacher123", StubServer.str(user("1001"), "PassWord"));
		type(edit, R.id.accounts_edit_password_password, "teacher123");
		AppRun.tap(edit, R.id.accounts_edit_passwored_submit);
		waitToast("密码修改成功！");
		assertNotNull(mServer.login("teacher", "secret88"));
	}

	@Test
	public void parentVerifiesANewPhoneWithTheCodeSent() {
		AccountsManagerActivity accounts = accounts(AppRun.loginParent());
		assertEquals("未验证", text(accounts, R.id.accounts_verify_phone));
		ForResult<EditAccountsVerifyNewPhoneActivity> verify = new ForResult<>(accounts, R.id.accounts_verify_phone,
				EditAccountsVerifyNewPhoneActivity.class);
		// the teacher's phone: the code comes, the binding is refused
		type(verify.screen, R.id.verify_new_phone, "13800000001");
		AppRun.tap(verify.screen, R.id.verify_code_btu);
		waitToast("验证码已发送至手机13800000001！");
		type(verify.screen, R.id.verify_code, code("13800000001"));
		AppRun.tap(verify.screen, R.id.verify_new_phone_submit);
		waitToast("该手机号码已被其他账号绑定");

		// With a free number, the first submit reuses the code sent to the teacher's number and
		// must be refused for this target. The right code then binds the number.
		type(verify.screen, R.id.verify_new_phone, "13900000009");
		AppRun.tap(verify.screen, R.id.verify_code_btu);
		waitToast("验证码已发送至手机13900000009！");
		type(verify.screen, R.id.verify_code, code("13800000001"));
		AppRun.tap(verify.screen, R.id.verify_new_phone_submit);
		waitToast("您输入的验证码有误！");
		type(verify.screen, R.id.verify_code, code("13900000009"));
		AppRun.tap(verify.screen, R.id.verify_new_phone_submit);
		// The screen finishes only after the bind succeeds. Its result turns the label to 已验证, and
		// the server stores the number on the parent's record.
		verify.finish();
		assertEquals("已验证", text(accounts, R.id.accounts_verify_phone));
		assertEquals("13900000009", StubServer.str(user("2001"), "Phone"));
	}

	@Test
	public void teacherChangesTheEmailWithTheCodeSent() {
		AccountsManagerActivity accounts = accounts(AppRun.loginTeacher());
		assertEquals("已验证", text(accounts, R.id.accounts_verify_email));
		EditAccountsVerifyEmailActivity current = open(accounts, R.id.accounts_verify_email, EditAccountsVerifyEmailActivity.class);
		assertEquals("teacher@example.com", text(current, R.id.accounts_verify_email));
		// This screen is reached through the current-email screen. On success it starts
		// AccountsManagerActivity anew instead of returning a result.
		EditAccountsVerifyNewEmailActivity change = open(current, R.id.accounts_verify_email_submit, EditAccountsVerifyNewEmailActivity.class);
		type(change, R.id.accounts_verify_new_email, "wang@example.com");
		AppRun.tap(change, R.id.verify_code_btu);
		waitToast("验证码已发送至邮箱wang@example.com！");
		// The prefix makes the typed code one character longer than the code sent, so it can never
		// match.
		type(change, R.id.verify_code, "1" + code("wang@example.com"));
		AppRun.tap(change, R.id.accounts_verify_new_email_sunbmit);
		waitToast("验证码错误");
		type(change, R.id.verify_code, code("wang@example.com"));
		AppRun.tap(change, R.id.accounts_verify_new_email_sunbmit);
		AccountsManagerActivity again = next(change, AccountsManagerActivity.class);
		assertEquals("已验证", text(again, R.id.accounts_verify_email));
		assertEquals("wang@example.com", StubServer.str(user("1001"), "Email"));
	}

	@Test
	public void privacyChoiceComesBack() {
		EditAccountsPrivacyActivity privacy = open(accounts(AppRun.loginTeacher()), R.id.accounts_privacy, EditAccountsPrivacyActivity.class);
		ForResult<EditAccountsPrivacyChoseActivity> chose = new ForResult<>(privacy, R.id.accounts_privacy_phone,
				EditAccountsPrivacyChoseActivity.class);
		AppRun.tap(chose.screen, R.id.accounts_privacy_teacher_visible);
		AppRun.tap(chose.screen, R.id.rightTextActionButton1);
		chose.finish();
		// The label for the phone must equal the text of the chosen option, which shows that the
		// choice came back in the result.
		assertEquals(text(chose.screen, R.id.accounts_privacy_teacher_visible), text(privacy, R.id.accounts_privacy_phone));
	}

	@Test
	public void avatarFromTheCameraIsCroppedUploadedAndShown() throws Exception {
		AccountsManagerActivity accounts = accounts(AppRun.loginTeacher());
		AppRun.tap(accounts, R.id.accounts_portrait);
		AppRun.popup(R.id.edit_protrait_camera).performClick();
		IntentForResult camera = shadowOf(accounts).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// Answers the camera request the way the app reads it: a 300 by 200 bitmap in the data
		// extra.
		shadowOf(accounts).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
		IntentForResult crop = shadowOf(accounts).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop request points at a file the app wrote from the camera bitmap, and that file
		// must be non-empty before the crop result comes back.
		assertTrue(new java.io.File(crop.intent.getData().getPath()).length() > 0);
		Bitmap cropped = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		shadowOf(accounts).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		waitToast("更新头像成功！");
		String face = StubServer.str(user("1001"), "PersonalPic");
		// The stored picture must be a URL under the server's files path that serves non-empty
		// content. The cached login model must then catch up to the same URL.
		assertTrue(face, face.startsWith(StubServer.DATA + "files/") && AppRun.fetch(face).length() > 0);
		AppRun.waitFor("the login model", () -> face.equals(Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class).getPersonalModel().getPersonalPic()));
	}

	@Test
	public void logoutUnbindsClearsTheTokenAndAsksForALogin() {
		MainActivity main = AppRun.loginTeacher();
		// Waits until login has bound exactly one device, so an empty table after logout shows the
		// unbind.
		AppRun.waitFor("the device bound", () -> mServer.where("devices", null, null).size() == 1);
		AccountsManagerActivity accounts = accounts(main);
		// Exit asks for confirmation, and the next line confirms with the latest dialog's positive
		// button.
		AppRun.tap(accounts, R.id.system_exit);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		LoginActivity login = next(accounts, LoginActivity.class);
		assertTrue(mServer.where("devices", null, null).isEmpty());
		assertNull(Cache.get(Cache.Key.ACCESS_TOKEN));
		assertTrue(accounts.isFinishing());
		// A condition that always holds only drains the background tasks and the main looper.
		// After that, neither this login screen nor a fresh one may move on to MainActivity, so no
		// session is left.
		AppRun.waitFor("the login form", () -> true);
		assertNull(shadowOf(login).getNextStartedActivity());
		LoginActivity restart = open(LoginActivity.class, new Intent());
		AppRun.waitFor("the login form", () -> true);
		assertNull(shadowOf(restart).getNextStartedActivity());
	}
}
