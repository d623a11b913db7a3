/*
 * Robolectric tests of the teacher's points mall. The stub server is seeded with a 250元 income and
 * one 100元 purchase, so the mall starts at a 150元 balance. openMall logs the teacher in, walks
 * from the avatar through the user centre into the mall, and waits until both goods and the
 * balance have loaded. Each test then opens the mall's sub-screens with AppRun.open or
 * AppRun.next. The static rows helper waits until a list's adapter count and its laid-out child
 * count both match, so getChildAt can be used right after it. Some tests also read the stub
 * server's tables to check what the screens sent.
 */
package cn.alrino.ggs.integral;

import cn.alrino.ggs.AppTest;
import static cn.alrino.ggs.AppRun.open;
import static cn.alrino.ggs.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.DrawMoneyActivity;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.integral.activity.AddShipAddressActivity;
import cn.alrino.ggs.integral.activity.GoodDetailActivity;
import cn.alrino.ggs.integral.activity.InFormActivity;
import cn.alrino.ggs.integral.activity.IntegralManagerActivity;
import cn.alrino.ggs.integral.activity.MyGoodsActivity;
import cn.alrino.ggs.integral.activity.MyIntegralActivity;
import cn.alrino.ggs.integral.activity.MyIntegralPayActivity;
import cn.alrino.ggs.integral.activity.MyIntegralRuleActivity;
import cn.alrino.ggs.integral.activity.ShipAddressActivity;
import cn.alrino.ggs.news.activity.UserCenterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/**
 * The points mall of the teacher, who has earned 250元 and bought a 笔记本 (100元) for the
 * address 漕溪北路1号: balance, goods, buying, addresses, histories, tasks, withdrawing.
 */
@RunWith(RobolectricTestRunner.class)
public class IntegralTest extends AppTest {

	/**
	 * Set by setUp; tests read its tables to check what the screens stored.
	 */
	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppRun.server();
	}

	/** Waits until the list shows the rows. */
	static AdapterView<?> rows(AdapterView<?> list, int rows) {
		// The count alone is not enough: the children must also be laid out, or getChildAt on the
		// returned list gives null.
		AppRun.waitFor(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows && list.getChildCount() == rows);
		return list;
	}

	/** The user centre's 我的账户, from the avatar on the news tab. */
	private IntegralManagerActivity openMall() {
		MainActivity main = AppRun.loginTeacher();
		UserCenterActivity center = open(main, R.id.userAvatar, UserCenterActivity.class);
		IntegralManagerActivity mall = open(center, R.id.account_score, IntegralManagerActivity.class);
		// The mall counts as loaded when its grid shows 2 goods and the balance text ends in 元.
		rows((AdapterView<?>) mall.findViewById(R.id.my_grid_googds), 2);
		AppRun.waitFor("the balance", () -> text(mall, R.id.integra_sum).endsWith("元"));
		return mall;
	}

	/**
	 * cell is a child index of the goods grid, which openMall has already waited to lay out.
	 */
	private GoodDetailActivity openGood(IntegralManagerActivity mall, int cell) {
		((AdapterView<?>) mall.findViewById(R.id.my_grid_googds)).getChildAt(cell).performClick();
		return AppRun.next(mall, GoodDetailActivity.class);
	}

	@Test
	public void mallShowsTheBalanceBannerAndGoods() {
		IntegralManagerActivity mall = openMall();
		// 150元 is the 250元 earned minus the 100元 笔记本.
		assertEquals("150元", text(mall, R.id.integra_sum));
		assertEquals(1, ((android.support.v4.view.ViewPager) mall.findViewById(R.id.heard_pager)).getAdapter().getCount());
		View cell = ((AdapterView<?>) mall.findViewById(R.id.my_grid_googds)).getChildAt(1);
		assertEquals("书包", text(cell, R.id.goods_name));
		assertEquals("800元", text(cell, R.id.good_price));
	}

	@Test
	public void goodAboveTheBalanceCannotBeBought() {
		GoodDetailActivity detail = openGood(openMall(), 1);
		assertEquals("书包", text(detail, R.id.detail_good_name));
		assertEquals("商品金额 800元", text(detail, R.id.good_integral));
		assertEquals("可用余额 150元", text(detail, R.id.usable_integral));
		// The 书包 costs 800元, more than the 150元 balance, so the button reads 余额不足; tapping it
		// starts no screen.
		assertEquals("余额不足", text(detail, R.id.detail_exchange));
		detail.findViewById(R.id.detail_exchange).performClick();
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void buyingWithAnAddressLowersTheBalance() {
		// Cell 0 is the other good; the balance drops from 150元 to 50元 below, so it costs 100元.
		GoodDetailActivity detail = openGood(openMall(), 0);
		ShipAddressActivity ship = open(detail, R.id.detail_exchange, ShipAddressActivity.class);
		// Submitting before choosing an address only shows a toast.
		ship.findViewById(R.id.ship_submit).performClick();
		assertEquals("请选择收货地址！", AppRun.lastToast());
		View address = rows((AdapterView<?>) ship.findViewById(R.id.ship_address_list), 1).getChildAt(0);
		assertEquals("王老师　13800000001", text(address, R.id.address_consignee));
		address.performClick();
		// A successful purchase goes back to the mall, which reloads the balance.
		IntegralManagerActivity mall = open(ship, R.id.ship_submit, IntegralManagerActivity.class);
		assertEquals("购买成功!", AppRun.lastToast());
		AppRun.waitFor("the new balance", () -> "50元".equals(text(mall, R.id.integra_sum)));
		// Two expense rows for teacher 1001: the seeded 笔记本 and this purchase.
		assertEquals(2, mServer.where("integralExpend", "PersonalID", "1001").size());
	}

	@Test
	public void addressNeedsEveryFieldAndIsListed() {
		GoodDetailActivity detail = openGood(openMall(), 0);
		ShipAddressActivity ship = open(detail, R.id.detail_exchange, ShipAddressActivity.class);
		AddShipAddressActivity add = open(ship, R.id.add_ship_address, AddShipAddressActivity.class);
		View submit = add.findViewById(R.id.add_address_submit);
		submit.performClick();
		assertEquals("请输入收货人姓名！", AppRun.lastToast());
		// The fields are read from the activity directly and filled one at a time, and each submit
		// reports the first field still missing.
		add.nameEditText.setText("李四");
		// A 7-digit phone number is refused as badly formed; the 11-digit one below passes.
		add.phoneEditText.setText("1380000");
		submit.performClick();
		assertEquals("输入的收货人电话格式有误！", AppRun.lastToast());
		add.phoneEditText.setText("13912345678");
		submit.performClick();
		assertEquals("请输入收货人所在省市区！", AppRun.lastToast());

		long t = SystemClock.uptimeMillis();
		// A touch-down on the area view opens the region chooser; regionCode is set once its
		// districts have loaded.
		add.areaView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		AppRun.waitFor("the districts", () -> add.chose.regionCode != null);
		// OK in the chooser's popup takes the region it shows, written as province/city/district.
		add.chose.popupWindow.getContentView().findViewById(R.id.ok).performClick();
		assertEquals("上海市/上海市辖区/徐汇区", text(add, R.id.consignee_area));
		submit.performClick();
		assertEquals("请输入收货人详细地址！", AppRun.lastToast());
		add.addressEditText.setText("天钥桥路2号");
		// With every field filled, submitting returns to the address list.
		ship = open(add, R.id.add_address_submit, ShipAddressActivity.class);
		assertEquals("添加收货地址成功", AppRun.lastToast());
		// The new address is the second row, after the seeded one.
		View row = rows((AdapterView<?>) ship.findViewById(R.id.ship_address_list), 2).getChildAt(1);
		// The list shows the region with spaces in place of slashes, then a newline and the
		// street.
		assertEquals("上海市 上海市辖区 徐汇区\n天钥桥路2号", text(row, R.id.address_detail));
		// The chosen district reaches the server as the new address's RegionId.
		assertEquals("310104", StubServer.str(mServer.find("logisticsInfo", "Consignee", "李四"), "RegionId"));
	}

	@Test
	public void incomesAndExpensesAreListed() {
		IntegralManagerActivity mall = openMall();
		MyIntegralActivity incomes = open(mall, R.id.my_integral, MyIntegralActivity.class);
		// The income list holds 5 rows; a long name is cut short with "...", amounts have a
		// leading "+", and dates read as year-month-day.
		View first = rows((ListView) incomes.findViewById(R.id.my_integral_list), 5).getChildAt(0);
		assertEquals("邀请好友注...", text(first, R.id.item_name));
		assertEquals("+100元", text(first, R.id.item_sum));
		assertTrue(text(first, R.id.item_time).matches("\\d{4}-\\d\\d-\\d\\d"));

		// Opened from the mall again, not from the income screen.
		MyIntegralPayActivity expenses = open(mall, R.id.integral_pay, MyIntegralPayActivity.class);
		View row = rows((ListView) expenses.findViewById(R.id.my_integral_pay_list), 1).getChildAt(0);
		assertEquals("笔记本", text(row, R.id.item_name));
		// Expense amounts carry no sign.
		assertEquals("100元", text(row, R.id.item_sum));
	}

	@Test
	public void tasksShowProgressAndLeadToTheirScreen() {
		IntegralManagerActivity mall = openMall();
		MyIntegralRuleActivity tasks = open(mall, R.id.integral_rule, MyIntegralRuleActivity.class);
		// Two task groups, each with its own inner list of 2 tasks, so every inner list is waited
		// on separately.
		AdapterView<?> types = rows((AdapterView<?>) tasks.findViewById(R.id.integral_type_list), 2);
		assertEquals("日常任务", text(types.getChildAt(0), R.id.integral_type_item));
		View homework = rows((AdapterView<?>) types.getChildAt(0).findViewById(R.id.item_type_list), 2).getChildAt(1);
		assertEquals("布置作业", text(homework, R.id.name));
		// Progress reads done/limit, here 1 of 3.
		assertEquals("1/3", text(homework, R.id.rule_sum));
		assertEquals("新手任务", text(types.getChildAt(1), R.id.integral_type_item));
		View profile = rows((AdapterView<?>) types.getChildAt(1).findViewById(R.id.item_type_list), 2).getChildAt(0);
		assertEquals("1/1", text(profile, R.id.rule_sum));
		// Index 2 of getCompoundDrawables is the right-hand drawable, which this finished 1/1 task
		// shows.
		assertTrue(((TextView) profile.findViewById(R.id.rule_sum)).getCompoundDrawables()[2] != null);

		homework.findViewById(R.id.rule_sum).performClick();
		// A task's progress button opens the main screen on the tab given by the "index" extra, 1
		// for homework.
		Intent work = AppRun.nextStarted(tasks, MainActivity.class);
		assertEquals(1, work.getIntExtra("index", 0));
	}

	@Test
	public void sharingTheInviteEarnsTheShareReward() {
		IntegralManagerActivity mall = openMall();
		MyIntegralRuleActivity tasks = open(mall, R.id.integral_rule, MyIntegralRuleActivity.class);
		View types = rows((AdapterView<?>) tasks.findViewById(R.id.integral_type_list), 2).getChildAt(1);
		View invite = rows((AdapterView<?>) types.findViewById(R.id.item_type_list), 2).getChildAt(1);
		// The invite task's progress reads 1/10 before sharing.
		assertEquals("1/10", text(invite, R.id.rule_sum));
		invite.findViewById(R.id.rule_sum).performClick();
		// The income rows for teacher 1001 grow from the 5 listed to 6 once the share reward is
		// stored.
		AppRun.waitFor("the share reward", () -> mServer.where("integralIncome", "PersonalID", "1001").size() == 6);
		// The back button starts the mall again, and the new mall loads the balance anew.
		IntegralManagerActivity again = open(tasks, R.id.leftActionButton1, IntegralManagerActivity.class);
		// 160元 is the earlier 150元 plus the 10元 share reward.
		AppRun.waitFor("the new balance", () -> "160元".equals(text(again, R.id.integra_sum)));
	}

	@Test
	public void myGoodsShowTheShippingAddressAndTheNotice() {
		IntegralManagerActivity mall = openMall();
		MyGoodsActivity goods = open(mall, R.id.my_goods, MyGoodsActivity.class);
		View row = rows((ListView) goods.findViewById(R.id.my_goods_list), 1).getChildAt(0);
		assertEquals("笔记本", text(row, R.id.item_name));
		assertEquals("已发货", text(row, R.id.item_order_type));
		row.performClick();
		// Tapping the order shows the shipping address in a popup window, which may show before
		// its text arrives.
		AppRun.waitFor("the address", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		View popup = AppRun.popup();
		AppRun.waitFor("the address text", () -> text(popup, R.id.info).length() > 0);
		// The text joins consignee and phone with a full-width space, then "\r\n", the region with
		// spaces, "\n" and the street.
		assertEquals("王老师　13800000001\r\n上海市 上海市辖区 徐汇区\n漕溪北路1号", text(popup, R.id.info));

		InFormActivity notice = open(goods, R.id.rightTextActionButton1, InFormActivity.class);
		// The notice is a page bundled in the app's assets.
		assertEquals("file:///android_asset/inform.html", shadowOf((WebView) notice.findViewById(R.id.inform)).getLastLoadedUrl());
	}

	@Test
	public void withdrawPageComesFromTheServer() throws Exception {
		IntegralManagerActivity mall = openMall();
		DrawMoneyActivity draw = open(mall, R.id.obtain_integral, DrawMoneyActivity.class);
		String url = shadowOf((WebView) draw.findViewById(R.id.webView)).getLastLoadedUrl();
		// The withdraw page is fetched from the URL the WebView loaded, and must show the
		// teacher's name and the 150元 balance.
		assertTrue(AppRun.fetch(url).contains("王老师，您的可提现余额：150元"));
	}
}
