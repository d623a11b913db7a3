/*
 * Runs the main screen: a ViewPager of five fragments driven by a RadioGroup of tabs, red badges
 * on the news, work and exam buttons, and the network work done at start-up. onCreate builds the
 * pager and the tab listener, then picks the first tab from the launching intent's "type" and
 * "index" extras. It then starts an update check, a push-device binding and a chat connection as
 * background tasks, and registers three broadcast receivers that drive the badges. onDestroy
 * unregisters those receivers. Logging out goes through unbindAndLogout, which always ends in
 * logout clearing the access token and finishing the activity.
 */
package cn.alrino.ggs.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.alrino.ggs.BadgeView;
import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.data.BaseTask;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.dialog.UpdateDialog;
import cn.alrino.ggs.exam.fragment.ExamFragment;
import cn.alrino.ggs.fragment.BaseFragment;
import cn.alrino.ggs.info.fragment.InformationFragment;
import cn.alrino.ggs.interact.fragment.InteractFragment;
import cn.alrino.ggs.interact.service.ChatConn;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.model.UpdateInfo;
import cn.alrino.ggs.news.fragment.DefaultNewsFragment;
import cn.alrino.ggs.util.DebugUtils;
import cn.alrino.ggs.util.FileUtils;
import cn.alrino.ggs.util.PrefUtils;
import cn.alrino.ggs.util.TextUtils;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.work.fragment.WorkFragment;
import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;

/**
 * Main screen with five tabs: news, work, exam, information and chat.
 */
public class MainActivity extends BaseActivity {
	protected DefaultNewsFragment mNewsFragment;
	protected InteractFragment mInteractFragment;
	protected ExamFragment mExamFragment;
	protected InformationFragment mInformationFragment;
	protected WorkFragment mWorkFragment;

	protected ViewPager mViewPager;
	protected RadioGroup mTabIndicators;
	private Button btn_news;
	public  Button btn_work_count;
	private Button btn_exam;
	private BadgeView countBadgeview;
	/**
	 * Static, so after onCreate these fields hold the badges of the most recently created
	 * instance, and the receivers reach them through these fields.
	 */
	private static BadgeView workBadgeview;

	private static BadgeView examBadgeView;

	protected FragmentPagerAdapter mAdapter;

	/**
	 * True from onCreate until onDestroy, and readable from elsewhere without a reference to the
	 * activity.
	 */
	public static boolean sRunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sRunning = true;
		setContentView(R.layout.activity_main);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mTabIndicators = (RadioGroup) findViewById(R.id.tabIndicators);

		btn_news = (Button) findViewById(R.id.btn_news);
		btn_work_count = (Button) findViewById(R.id.btn_work);
		btn_exam = (Button) findViewById(R.id.btn_exam);
		// A limit of 10 is above the five pages, so each fragment, once created, stays attached
		// while the user switches tabs instead of being torn down and rebuilt.
		mViewPager.setOffscreenPageLimit(10);

		mAdapter = new FragmentPagerAdapter(mFragmentManager) {
			@Override
			public int getCount() {
				return 5;
			}

			@Override
			public Fragment getItem(int position) {
				// The FragmentManager calls getItem only when it holds no fragment for that
				// position, and each new fragment is also kept in its field so the activity can
				// call it later.
				if (position == 0) {
					return mNewsFragment = new DefaultNewsFragment();
				} else if (position == 1) {
					return mWorkFragment = new WorkFragment();
				} else if (position == 2) {
					return mExamFragment = new ExamFragment();
				} else if (position == 3) {
					return mInformationFragment = new InformationFragment();
				} else if (position == 4) {
					return mInteractFragment = new InteractFragment();
				} else {
					return null;
				}
			}

			// A fragment restored by the FragmentManager never passes through getItem, so its
			// field would stay null. Position 3 is recaptured here because the tab listener calls
			// loadInformation on mInformationFragment.
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				final Object item = super.instantiateItem(container, position);
				if (position == 3) {
					mInformationFragment = (InformationFragment) item;
				}
				return item;
			}
		};

		mViewPager.setAdapter(mAdapter);

		// The order must match getItem: index i is page i, so R.id.exam at index 2 selects the
		// ExamFragment page.
		final int[] tabIds = { R.id.news, R.id.work, R.id.exam, R.id.info, R.id.interact };

		mTabIndicators
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						for (int i = 0; i < tabIds.length; i++) {
							if (checkedId == tabIds[i]) {
								mViewPager.setCurrentItem(i, false);

								// Opening the information tab reloads it only while the
								// "orderedInformationChanged" flag is set. The flag is then
								// cleared with commit, so later switches to that tab skip the
								// reload until something sets it again.
								if (tabIds[i] == R.id.info) {
									final SharedPreferences prefs = PrefUtils
											.varsPrefs();
									boolean change = prefs.getBoolean(
											"orderedInformationChanged",
											false);
									if (change) {
										mInformationFragment
												.loadInformation();
										prefs.edit()
												.putBoolean(
														"orderedInformationChanged",
														false).commit();
									}
								}

								break;
							}
						}
					}
				});

		// The "type" extra picks the starting tab: "1" gives work, "2" gives exam, and null or any
		// other value gives Config.DEFAULT_TAB_ID. Checking the button fires the listener above,
		// which moves the pager.
		if (getIntent().getStringExtra("type") == null) {
			setCurrentTabId(Config.DEFAULT_TAB_ID);
		} else if (getIntent().getStringExtra("type").equals("1")) {
			setCurrentTabId(R.id.work);
		} else if (getIntent().getStringExtra("type").equals("2")) {
			setCurrentTabId(R.id.exam);
		} else {
			setCurrentTabId(Config.DEFAULT_TAB_ID);
		}

		// These three tasks are handed to exec and onCreate does not wait for their results.
		checkUpdate();
		bindDevice();
		exec(new ConnectChatTask());

		// Takes the saved "count" preference, or 0 when it is absent.
		count = 0;
		count = PrefUtils.varsPrefs().getInt("count", count);

		// Built with 0, so the news badge starts hidden until a MESSAGE_COUNT broadcast sets and
		// shows a count.
		countBadgeview = remind(0, btn_news);

		workBadgeview = remindWorkOrNew(btn_work_count);
		examBadgeView = remindWorkOrNew(btn_exam);
		// Each filter holds one action, and each receiver registered here is unregistered in
		// onDestroy.
		final IntentFilter countFilter = new IntentFilter(
				"cn.alrino.ggs.action.MESSAGE_COUNT");
		registerReceiver(mCountMsgReceiver, countFilter);
		final IntentFilter workFilter = new IntentFilter(
				"cn.alrino.ggs.action.WORK_MESSAGE");
		registerReceiver(mWorkReceiver, workFilter);
		final IntentFilter newFilter = new IntentFilter(
				"cn.alrino.ggs.action.NEW_MESSAGE");
		registerReceiver(mNewReceiver, newFilter);
		// Read after the "type" handling, so an "index" of 1 or 2 overrides the tab chosen there,
		// and the default 0 leaves it unchanged.
		int index = getIntent().getIntExtra("index", 0);
		if (index == 1) {
			mViewPager.setCurrentItem(index, false);
			setCurrentTabId(R.id.work);
		} else if (index == 2) {
			mViewPager.setCurrentItem(index, false);
			setCurrentTabId(R.id.exam);
		}

	}

	@Override
	protected void onDestroy() {
		// These three calls match the three registerReceiver calls in onCreate.
		sRunning = false;
		unregisterReceiver(mCountMsgReceiver);
		unregisterReceiver(mWorkReceiver);
		unregisterReceiver(mNewReceiver);
		super.onDestroy();
	}

	/**
	 * tabId must be the id of a RadioButton inside mTabIndicators; checking it fires the
	 * OnCheckedChangeListener, which switches the pager page.
	 */
	public void setCurrentTabId(int tabId) {
		((RadioButton) mTabIndicators.findViewById(tabId)).setChecked(true);
	}

	/**
	 * RadioGroup returns -1 when no button is checked.
	 */
	public int getCurrentTabId() {
		return mTabIndicators.getCheckedRadioButtonId();
	}

	/**
	 * Sends the installed versionCode with appid "Android" to the version-check service. If the
	 * package info can't be read, it logs the error and skips the check.
	 */
	private void checkUpdate() {
		final int versionCode;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(),
					0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			DebugUtils.e(e);
			return;
		}
		final Bundle args = new Bundle();
		args.putString("appid", "Android");
		args.putInt("versions", versionCode);
		exec(new CheckUpdateTask(args));
	}

	/**
	 * Binding is skipped while JPush gives no registration ID; otherwise the server receives the
	 * access token together with that ID.
	 */
	private void bindDevice() {
		final String registrationID = JPushInterface
				.getRegistrationID(getContext());
		DebugUtils.e("bind registration id: " + registrationID);
		if (!TextUtils.isEmpty(registrationID)) {
			final Bundle args = new Bundle();
			args.putString("token", Cache.get(Cache.Key.ACCESS_TOKEN));
			args.putString("device", registrationID);
			exec(new BindDeviceTask(args));
		}
	}

	/**
	 * With no registration ID there is nothing to unbind, so it logs out at once. Otherwise logout
	 * runs from the task's onResult or onError, so the user is logged out whether the unbind
	 * succeeds or fails.
	 */
	public void unbindAndLogout(boolean toLoginActivity) {
		final String registrationID = JPushInterface
				.getRegistrationID(getContext());
		DebugUtils.e("bind registration id: " + registrationID);
		if (TextUtils.isEmpty(registrationID)) {
			logout(toLoginActivity);
		} else {
			final Bundle args = new Bundle();
			args.putString("token", Cache.get(Cache.Key.ACCESS_TOKEN));
			args.putString("device", registrationID);
			exec(new UnbindDeviceAndLogoutTask(args, toLoginActivity));
		}
	}

	/**
	 * Clears the access token first, optionally opens LoginActivity, and finishes this activity in
	 * both cases.
	 */
	private void logout(boolean toLoginActivity) {
		Cache.put(Cache.Key.ACCESS_TOKEN, (String) null);
		UIUtils.toast("已注销");
		if (toLoginActivity) {
			startActivity(new Intent(getContext(), LoginActivity.class));
		}
		finish();
	}

	/**
	 * The onError override is empty, so a failed bind shows nothing to the user.
	 */
	class BindDeviceTask extends SoapTask {
		public BindDeviceTask(Bundle args) {
			super(WSDLs.Push.bindDevice.class, args, false, false, false);
		}

		@Override
		protected void onError(String message) {

		}
	}

	class UnbindDeviceAndLogoutTask extends SoapTask {

		private boolean mToLoginActivity;

		public UnbindDeviceAndLogoutTask(Bundle args, boolean toLoginActivity) {
			super(WSDLs.Push.unbindDevice.class, args, true, true);
			mToLoginActivity = toLoginActivity;
			setModalMessage("正在注销…");
		}

		/**
		 * After the unbind request returns, the chat connection is closed and the temp files are
		 * removed in this background step, before onResult or onError reaches logout.
		 */
		@Override
		protected JSONObject doInBackground(Void... params) {
			final JSONObject object = super.doInBackground(params);
			ChatConn.getInstance().disconnect();
			FileUtils.clearGGSTempFiles();
			return object;
		}

		@Override
		protected void onResult(TipsModel modelResult) {
			logout(mToLoginActivity);
		}

		@Override
		protected void onError(String message) {
			logout(mToLoginActivity);
		}
	}

	/** Opens the chat connection of the user who logged in. */
	class ConnectChatTask extends BaseTask {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Any connection failure is caught and logged, so the task ends with a null result
			// instead of throwing.
			try {
				ChatConn.getInstance().connect();
			} catch (Exception e) {
				DebugUtils.e(e);
			}
			return null;
		}
	}

	class CheckUpdateTask extends SoapTask {

		public CheckUpdateTask(Bundle args) {
			super(WSDLs.Login.CheckVersions.class, args, false, false, false);
		}

		@Override
		protected void onResult(TipsModel modelResult) {
			// An updateState of 0 shows nothing. Any other value shows UpdateDialog, and a value
			// of 1 also resets "lastCheckDate" to 0 before the dialog opens.
			UpdateInfo updateInfo = modelResult.getObj(UpdateInfo.class);
			int updateState = updateInfo.getUpdateState();
			if (updateState != 0) {
				if (updateInfo.getUpdateState() == 1) {
					SharedPreferences prefs = PrefUtils.varsPrefs();
					prefs.edit()
							.putLong("lastCheckDate", 0)
							.commit();
				}
				new UpdateDialog(updateInfo).show(mFragmentManager,
						"update-dialog");
			}
		}

		@Override
		protected void onError(String message) {

		}
	}

	/**
	 * Keeps the previous count when the intent has no "countMsg" extra. Examples: 150 shows the
	 * badge with "99+"; 5 shows it with "5"; 0 hides it and sets its text to "0".
	 */
	private BroadcastReceiver mCountMsgReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final IntentFilter countFilter = new IntentFilter(
					"cn.alrino.ggs.action.MESSAGE_COUNT");
			if (countFilter.hasAction(intent.getAction())) {
				count = intent.getIntExtra("countMsg", count);
				if (count > 99) {
					if (!countBadgeview.isShown()) {
						countBadgeview.show();
					}
					countBadgeview.setText("99+");
				} else {
					if (count > 0 && !countBadgeview.isShown()) {
						countBadgeview.show();
					} else if (count <= 0 && countBadgeview.isShown()) {
						countBadgeview.hide();
					}
					countBadgeview.setText(String.valueOf(count));
				}
			}
		}
	};

	/**
	 * The count parameter hides the field of the same name. Above 99 the text is capped to "99+",
	 * and the badge is shown only when the count is above 0.
	 */
	private BadgeView remind(int count, View btn_news) {
		BadgeView badge1 = new BadgeView(this, btn_news);
		if (count > 99) {
			badge1.setText("99+");
		} else {
			badge1.setText(String.valueOf(count));
		}
		badge1.setBadgePosition(2);
		badge1.setTextColor(Color.WHITE);
		badge1.setBadgeBackgroundColor(Color.RED);
		badge1.setTextSize(12);
		badge1.setBadgeMargin(1);
		if (count > 0) {
			badge1.show();
		}
		return badge1;
	}

	/**
	 * Used as a dot badge: one space of text, a smaller size, and hidden at first, with the
	 * receivers below switching it on and off.
	 */
	private BadgeView remindWorkOrNew(View view) {
		BadgeView badge1 = new BadgeView(this, view);
		badge1.setText(" ");
		badge1.setBadgePosition(2);
		badge1.setTextColor(Color.WHITE);
		badge1.setBadgeBackgroundColor(Color.RED);
		badge1.setTextSize(8);
		badge1.setBadgeMargin(1);
		badge1.hide();
		return badge1;
	}

	/**
	 * A "type" of 0 shows the work badge and 1 hides it. A missing extra (-1) or any other value
	 * leaves it as it is.
	 */
	private BroadcastReceiver mWorkReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final IntentFilter workFilter = new IntentFilter(
					"cn.alrino.ggs.action.WORK_MESSAGE");
			if (workFilter.hasAction(intent.getAction())) {
				int type = intent.getIntExtra("type", -1);
				if (type == 0) {
					workBadgeview.show();
				} else if (type == 1) {
					workBadgeview.hide();
				}
			}

		}
	};
	/**
	 * Same rule as the work receiver, applied to the exam badge for NEW_MESSAGE: 0 shows it, 1
	 * hides it.
	 */
	private BroadcastReceiver mNewReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final IntentFilter newFilter = new IntentFilter(
					"cn.alrino.ggs.action.NEW_MESSAGE");
			if (newFilter.hasAction(intent.getAction())) {
				int type = intent.getIntExtra("type", -1);
				if (type == 0) {
					examBadgeView.show();
				} else if (type == 1) {
					examBadgeView.hide();
				}
			}

		}
	};

	private void saveMessageCount() {
		PrefUtils.varsPrefs().edit().putInt("count", count);
	}

	/**
	 * Back does not finish this activity. It opens the home screen instead, so the app goes to the
	 * background with MainActivity still alive.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}
}
