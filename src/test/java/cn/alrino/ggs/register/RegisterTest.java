/*
 * Covers sign-up from the login screen through the registration activities, reading each code from
 * the stub server's validateCodes table instead of a phone or mailbox. Helpers chain the screens:
 * byPhone picks a role and reaches the phone form, and enterCode gets and enters a code.
 * teacherDetails and the pick helpers fill the detail form through its AlertDialog lists and the
 * ChooseItemActivity school picker. logIn signs in with the new account and returns the LoginModel
 * the app cached. nextDialog compares against the previous latest AlertDialog, so an old dialog is
 * not mistaken for the new one.
 */
package cn.alrino.ggs.register;

import cn.alrino.ggs.AppTest;
import static cn.alrino.ggs.AppRun.type;
import static cn.alrino.ggs.AppRun.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.EmailActivity;
import cn.alrino.ggs.activity.LoginActivity;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.activity.RegisterActivity;
import cn.alrino.ggs.activity.RegisterEmailActivity;
import cn.alrino.ggs.activity.RegisterEmailPhoneVirlidateActivity;
import cn.alrino.ggs.activity.RegisterGetVirlidateActivity;
import cn.alrino.ggs.activity.RegisterParentsDetailInfoActivity;
import cn.alrino.ggs.activity.RegisterPhoneActivity;
import cn.alrino.ggs.activity.RegisterSuccessActivity;
import cn.alrino.ggs.activity.RegisterTeacherDetailInfoActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.model.ClassSubject;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.MyProject;
import cn.alrino.ggs.news.activity.ChooseItemActivity;
import cn.alrino.ggs.news.activity.UserProtocolActivity;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

/** Registration from the login form: by phone or email, as a teacher or a parent. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AppTest {

	/**
	 * Codes are read, and new users checked, in this server's tables.
	 */
	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppRun.server();
	}

	@Test
	public void teacherRegistersByPhoneAndLogsIn() {
		// The btn_0 role leads to the teacher details form.
		RegisterPhoneActivity phone = byPhone(R.id.btn_0);
		Activity detail = enterCode(phone, "13900000011", "secret1", RegisterTeacherDetailInfoActivity.class);
		// the subject list can't be had: the list shows empty, and OK closes it
		String subjects = Config.INTERFACE_GETPROJECT;
		// Appends "Gone" to the subject endpoint so the request fails. The finally block restores
		// the static Config field, which would otherwise carry the broken endpoint into later
		// tests.
		Config.INTERFACE_GETPROJECT = subjects + "Gone";
		try {
			detail.findViewById(R.id.row3).performClick();
			// Passing null accepts any latest dialog that has a selection list.
			AlertDialog none = nextDialog(null);
			assertEquals(0, ((ListView) none.findViewById(R.id.lv_selectcontent)).getAdapter().getCount());
			none.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppRun.waitFor("the list to close", () -> !none.isShowing());
		} finally {
			Config.INTERFACE_GETPROJECT = subjects;
		}
		// teacherDetails opens row3 again, now with the real endpoint restored, so the subjects
		// load.
		RegisterSuccessActivity done = teacherDetails(detail);
		assertEquals("13900000011", ((TextView) done.findViewById(R.id.txt_regno)).getText().toString());

		LoginModel m = logIn("13900000011", "secret1");
		assertEquals("赵老师", m.getPersonalModel().getPersonalName());
		assertEquals(2, m.getPersonalModel().getPersonalType());
		// The class picked in the details form comes back as C102, with the two subjects chosen
		// there.
		ClassSubject cs = m.getTeacherClass()[0];
		assertEquals("C102", cs.getPersonalClass().getClassID());
		assertEquals(2, cs.getSubject().length);
		// Item 1 of the sex list, picked in teacherDetails, is stored as 女.
		assertEquals("女", mServer.find("users", "UserName", "13900000011").get("PersonalSex").getAsString());
	}

	@Test
	public void parentRegistersByPhoneWithAChild() {
		// The btn_1 role leads to the parent details form.
		RegisterPhoneActivity phone = byPhone(R.id.btn_1);
		Activity detail = enterCode(phone, "13900000022", "secret2", RegisterParentsDetailInfoActivity.class);
		type(detail, R.id.service_tel_et, "钱家长");
		type(detail, R.id.p_name, "钱小宝");
		pickItem(detail, R.id.row2, 0);
		// Item 1 picked for row4 is the one later read back as the child's sex 女.
		pickItem(detail, R.id.row4, 1);
		pickSchool(detail, R.id.row5);
		detail.findViewById(R.id.row6).performClick();
		// row6 opens the class list, where 三年级一班 becomes the child's class C101.
		clickRow((ListView) nextDialog(null).findViewById(R.id.lv_selectcontent), "三年级一班");
		detail.findViewById(R.id.button1).performClick();
		AppRun.nextStarted(detail, RegisterSuccessActivity.class);

		LoginModel m = logIn("13900000022", "secret2");
		assertEquals("钱家长", m.getPersonalModel().getPersonalName());
		assertEquals("钱小宝", m.getChildList()[0].getPersonalModel().getPersonalName());
		assertEquals("女", m.getChildList()[0].getPersonalModel().getPersonalSex());
		assertEquals("C101", m.getChildList()[0].getClassList()[0].getClassID());
	}

	@Test
	public void teacherRegistersByEmail() {
		RegisterPhoneActivity phone = byPhone(R.id.btn_0);
		RegisterEmailActivity email = AppRun.open(phone, R.id.email, RegisterEmailActivity.class);
		type(email, R.id.editText2, "zhao@example.com");
		type(email, R.id.editText1, "secret3");
		RegisterGetVirlidateActivity getCode = AppRun.open(email, R.id.wan, RegisterGetVirlidateActivity.class);
		type(getCode, R.id.editText1, "13900000033");
		RegisterEmailPhoneVirlidateActivity enter = AppRun.open(getCode, R.id.yanm, RegisterEmailPhoneVirlidateActivity.class);
		// The code for this flow is sent to the email address, not the phone.
		type(enter, R.id.editText2, codeSentTo("zhao@example.com"));
		enter.findViewById(R.id.next1).performClick();
		Intent next = AppRun.nextStarted(enter, RegisterTeacherDetailInfoActivity.class);
		assertEquals("zhao@example.com", ((TextView) teacherDetails(AppRun.open(RegisterTeacherDetailInfoActivity.class, next))
				.findViewById(R.id.txt_regno)).getText().toString());

		assertEquals("赵老师", logIn("zhao@example.com", "secret3").getPersonalModel().getPersonalName());
		// The phone given during email sign-up is stored on the user row.
		assertEquals("13900000033", mServer.find("users", "UserName", "zhao@example.com").get("Phone").getAsString());
		// the phone given then logs in too
		Cache.put(Cache.Key.ACCESS_TOKEN, (String) null);
		assertEquals("赵老师", logIn("13900000033", "secret3").getPersonalModel().getPersonalName());
	}

	@Test
	public void refusals() {
		RegisterPhoneActivity phone = byPhone(R.id.btn_0);
		// Five digits are refused; the toast is checked without waiting, so the refusal happens
		// before any request.
		type(phone, R.id.editText1, "12345");
		phone.findViewById(R.id.but1).performClick();
		assertEquals("输入的手机号格式有误！", AppRun.lastToast());
		// the seed teacher's phone is taken
		type(phone, R.id.editText1, "13800000001");
		phone.findViewById(R.id.but1).performClick();
		waitToast("账号已存在！");
		assertNull(mServer.find("validateCodes", "Target", "13800000001"));

		type(phone, R.id.editText1, "13900000044");
		phone.findViewById(R.id.but1).performClick();
		waitToast("验证码已发送！");
		String code = codeSentTo("13900000044");
		type(phone, R.id.editText2, code);
		// A five-character password is refused, even with the right code.
		type(phone, R.id.editText3, "12345");
		phone.findViewById(R.id.yan).performClick();
		assertEquals("密码不能少于6位！", AppRun.lastToast());
		// A valid password with a wrong code is refused, and no next screen is started.
		type(phone, R.id.editText2, code.equals("000000") ? "111111" : "000000");
		type(phone, R.id.editText3, "123456");
		phone.findViewById(R.id.yan).performClick();
		waitToast("验证码错误");
		assertNull(shadowOf(phone).getNextStartedActivity());

		RegisterEmailActivity email = AppRun.open(phone, R.id.email, RegisterEmailActivity.class);
		// An address with nothing after @ is refused; an address already registered gets the
		// server's refusal.
		type(email, R.id.editText2, "zhao@");
		type(email, R.id.editText1, "123456");
		email.findViewById(R.id.wan).performClick();
		assertEquals("邮箱地址有误，请查证后再输！", AppRun.lastToast());
		type(email, R.id.editText2, "teacher@example.com");
		email.findViewById(R.id.wan).performClick();
		waitToast("该邮箱已注册！");
		assertNull(shadowOf(email).getNextStartedActivity());
	}

	@Test
	public void successScreenSharesAndGoesToLogin() {
		// Builds the success screen straight from extras, without going through a registration.
		Intent in = new Intent().putExtra("phone", "13900000011").putExtra("schoolName", "徐汇实验小学")
				.putExtra("className", "三年级二班").putExtra("userName", "赵老师").putExtra("roleName", "teacher");
		RegisterSuccessActivity done = AppRun.open(RegisterSuccessActivity.class, in);
		// The share button earns the share toast; the start button goes to LoginActivity.
		done.findViewById(R.id.btn_share2o).performClick();
		waitToast("分享成功");
		done.findViewById(R.id.btn_start).performClick();
		AppRun.nextStarted(done, LoginActivity.class);
	}

	@Test
	public void userAgreementOpensFromThePhoneForm() throws Exception {
		RegisterPhoneActivity phone = byPhone(R.id.btn_0);
		phone.findViewById(R.id.button2).performClick();
		UserProtocolActivity agreement = AppRun.next(phone, UserProtocolActivity.class);
		// The agreement page's WebView URL is fetched to confirm it holds the agreement title.
		String url = shadowOf((WebView) agreement.findViewById(R.id.webView)).getLastLoadedUrl();
		assertTrue(AppRun.fetch(url).contains("果果树用户协议"));
		// The back button starts RegisterPhoneActivity again.
		agreement.findViewById(R.id.leftActionButton1).performClick();
		AppRun.nextStarted(agreement, RegisterPhoneActivity.class);
	}

	@Test
	public void emailCheckCallsTheAccountCentre() {
		// A verified email leads to RegisterGetVirlidateActivity, and a code is stored for it.
		EmailActivity email = AppRun.open(EmailActivity.class, new Intent());
		type(email, R.id.editText2, "sun@example.com");
		email.findViewById(R.id.yanz).performClick();
		AppRun.nextStarted(email, RegisterGetVirlidateActivity.class);
		assertEquals("邮箱验证成功！", AppRun.lastToast());
		codeSentTo("sun@example.com");
	}

	/**
	 * Logs in through the OAuth page and gives the user the app read after it, without opening the
	 * tabs (their loads would outlive the test).
	 */
	static LoginModel logIn(String user, String password) {
		// The app caches the LoginModel under LOGIN_MODEL once login succeeds, and the helper
		// returns it after MainActivity has been started.
		LoginActivity login = AppRun.open(LoginActivity.class, new Intent());
		AppRun.submitLogin(login, user, password);
		AppRun.nextStarted(login, MainActivity.class);
		return Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class);
	}

	/** From the login form: register, pick the role, go on to the phone form. */
	private static RegisterPhoneActivity byPhone(int role) {
		LoginActivity login = AppRun.open(LoginActivity.class, new Intent());
		RegisterActivity reg = AppRun.open(login, R.id.zhuce, RegisterActivity.class);
		// The role button must be tapped before the n button, which moves on to the phone form.
		reg.findViewById(role).performClick();
		reg.findViewById(R.id.n).performClick();
		return AppRun.next(reg, RegisterPhoneActivity.class);
	}

	/** Gets a code to the phone, enters it and the password, and opens the details form. */
	private Activity enterCode(RegisterPhoneActivity phone, String number, String password, Class<? extends Activity> next) {
		type(phone, R.id.editText1, number);
		// The code must be requested and stored before codeSentTo can read it.
		phone.findViewById(R.id.but1).performClick();
		waitToast("验证码已发送！");
		type(phone, R.id.editText2, codeSentTo(number));
		type(phone, R.id.editText3, password);
		phone.findViewById(R.id.yan).performClick();
		// yan checks the code and the password and opens the details form of the given class.
		return AppRun.next(phone, next);
	}

	private static RegisterSuccessActivity teacherDetails(Activity detail) {
		type(detail, R.id.service_tel_et, "赵老师");
		pickItem(detail, R.id.row2, 1);
		// The current latest dialog is kept so nextDialog waits for the subject dialog opened
		// next.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		detail.findViewById(R.id.row3).performClick();
		AlertDialog subjects = nextDialog(before);
		ListView lv = (ListView) subjects.findViewById(R.id.lv_selectcontent);
		for (String name : new String[] { "语文", "英语" }) {
			// Each subject row is built through the adapter's getView and clicked, which selects
			// it; 语文 and 英语 end up joined as 语文|英语.
			lv.getAdapter().getView(position(lv.getAdapter(), name), null, lv).performClick();
		}
		subjects.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitFor("the subjects", () -> "语文|英语".equals(((TextView) detail.findViewById(R.id.service_tel_km)).getText().toString()));
		pickSchool(detail, R.id.row4);
		detail.findViewById(R.id.row5).performClick();
		// Waits for a list dialog newer than the subject one, which is the class list.
		clickRow((ListView) nextDialog(subjects).findViewById(R.id.lv_selectcontent), "三年级二班");
		detail.findViewById(R.id.button1).performClick();
		return AppRun.next(detail, RegisterSuccessActivity.class);
	}

	/** Taps the row and picks an item of the dialog it shows (the sex). */
	private static void pickItem(Activity a, int row, int item) {
		a.findViewById(row).performClick();
		// Picks the item straight from the latest AlertDialog, which the row tap has just shown.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Picks 上海 / 徐汇区 / 徐汇实验小学 in the school picker the row opens. */
	private static void pickSchool(Activity detail, int row) {
		detail.findViewById(row).performClick();
		Intent in = AppRun.nextStarted(detail, ChooseItemActivity.class);
		ChooseItemActivity pick = AppRun.open(ChooseItemActivity.class, in);
		ListView list = (ListView) pick.findViewById(R.id.itemlist);
		// Each tap loads the next level; the picker finishes itself after the school is chosen.
		for (String name : new String[] { "上海市", "上海市辖区", "徐汇区", "徐汇实验小学" }) {
			clickRow(list, name);
		}
		assertTrue(pick.isFinishing());
		// The picker's result code and intent are handed back to the details form as its activity
		// result.
		shadowOf(detail).receiveResult(in, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
	}

	private static AlertDialog nextDialog(AlertDialog before) {
		// A new dialog alone is not enough; it must also contain the selection list.
		AppRun.waitFor("a list", () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv_selectcontent) != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void clickRow(ListView list, String text) {
		// The list loads asynchronously, so the helper waits until the adapter holds the text
		// before clicking.
		AppRun.waitFor(text, () -> list.getAdapter() != null && position(list.getAdapter(), text) >= 0);
		list.performItemClick(null, position(list.getAdapter(), text), 0);
	}

	/**
	 * Matches an item by its string form, or a MyProject by its subject name; returns -1 when none
	 * matches.
	 */
	private static int position(ListAdapter a, String text) {
		for (int i = 0; i < a.getCount(); i++) {
			if (text.equals(String.valueOf(a.getItem(i))) || a.getItem(i) instanceof MyProject
					&& text.equals(((MyProject) a.getItem(i)).getSubjectName())) {
				return i;
			}
		}
		return -1;
	}

	/** The code the phone or mailbox received. */
	private String codeSentTo(String target) {
		// Codes are stored asynchronously; this waits until a code row exists for the target.
		AppRun.waitFor("a code to " + target, () -> mServer.find("validateCodes", "Target", target) != null);
		JsonObject row = mServer.find("validateCodes", "Target", target);
		return row.get("Code").getAsString();
	}
}
