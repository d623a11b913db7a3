/*
 * Main screen of the app: four fragment pages in a ViewPager, driven by a RadioGroup of tabs, with
 * badge views that three broadcast receivers update. On creation it picks the default tab, checks
 * for an app update at most once per calendar day, and registers the push registration id with the
 * server. Logging out goes through unbindAndLogout. That path unbinds the device, disconnects chat
 * and clears temp files in the background. It then clears the access token and finishes the
 * activity, on success or error alike. The static sRunning flag is true from onCreate until
 * onDestroy.
 */
package cn.alrino.ggs;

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

import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.activity.LoginActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.dialog.UpdateDialog;
import cn.alrino.ggs.exam.fragment.ExamFragment;
import cn.alrino.ggs.fragment.BaseFragment;
import cn.alrino.ggs.info.fragment.InformationFragment;
import cn.alrino.ggs.interact.service.ChatConn;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.model.UpdateInfo;
import cn.alrino.ggs.news.fragment.DefaultNewsFragment;
import cn.alrino.ggs.util.DebugUtils;
import cn.alrino.ggs.util.FileUtils;
import cn.alrino.ggs.util.PrefUtils;
import cn.alrino.ggs.util.TextUtils;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.BadgeView;
import cn.alrino.ggs.work.fragment.WorkFragment;
import cn.jpush.android.api.JPushInterface;

import java.util.Calendar;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {

	public static boolean sRunning = false;

	protected RadioGroup mTabIndicators;
	protected ViewPager mViewPager;
	protected FragmentPagerAdapter mAdapter;
	protected DefaultNewsFragment mNewsFragment;
	protected WorkFragment mWorkFragment;
	protected ExamFragment mExamFragment;
	protected InformationFragment mInformationFragment;

	private BadgeView countBadgeview;
	private BadgeView workBadgeview;
	private BadgeView examBadgeView;
	
	public Button btn_work_count;
	private Button btn_exam;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sRunning = true;
		setContentView(R.layout.activity_main);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mTabIndicators = (RadioGroup) findViewById(R.id.tabIndicators);
		btn_work_count = (Button) findViewById(R.id.btn_work);
		btn_exam = (Button) findViewById(R.id.btn_exam);
		// A limit of 10 is larger than the 4 pages, so every page stays alive and the fragment
		// fields below keep pointing to live fragments.
		mViewPager.setOffscreenPageLimit(10);
		mAdapter = new FragmentPagerAdapter(mFragmentManager) {
			@Override
			public int getCount() {
				return 4;
			}

			// After the activity is recreated, FragmentPagerAdapter can return a fragment that
			// already exists in the FragmentManager without calling getItem. Capturing position 3
			// here keeps mInformationFragment valid for the tab listener, which calls
			// loadInformation on it.
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				final Object item = super.instantiateItem(container, position);
				if (position == 3) {
					mInformationFragment = (InformationFragment) item;
				}
				return item;
			}

			@Override
			public Fragment getItem(int position) {
				// Positions outside 0 to 3 yield null; getCount keeps the pager from asking for
				// them.
				BaseFragment fragment = null;
				if (position == 0) {
					fragment = mNewsFragment = new DefaultNewsFragment();

				} else if (position == 1) {
					fragment = mWorkFragment = new WorkFragment();
					
				} else if (position == 2) {
					fragment = mExamFragment = new ExamFragment();
					
				} else if (position == 3) {
					fragment = mInformationFragment = new InformationFragment();
					
				}

				return fragment;
			}
		};
		mViewPager.setAdapter(mAdapter);
		// The array index is the page index, so this order must match the positions handled in
		// getItem.
		final int[] tabIds = { R.id.news, R.id.work, R.id.exam,
				R.id.info };
		mTabIndicators
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						for (int i = 0; i < tabIds.length; i++) {
							if (checkedId == tabIds[i]) {
								mViewPager.setCurrentItem(i, false);
								if (tabIds[i] == R.id.info) {
									SharedPreferences prefs = PrefUtils.varsPrefs();
									final boolean orderedInformationChanged = prefs.getBoolean("orderedInformationChanged", false);
									// The info page reloads only when another part of the app has
									// set this flag. The flag is cleared right after the reload,
									// so switching back to the tab again does not reload twice.
									if (orderedInformationChanged) {
										mInformationFragment.loadInformation();
										prefs.edit().putBoolean("orderedInformationChanged", false).commit();
									}
								}
								break;
							}
						}
					}
				});
		// The listener is attached first, so this selection also moves the pager to the matching
		// page.
		setCurrentTabId(Config.DEFAULT_TAB_ID);
		checkUpdate();
		bindDevice();
		count = 0;
		// Count starts at 0, so the message badge is created with the text "0".
		countBadgeview = remind(count);
		workBadgeview = remindWorkOrNew(btn_work_count);
		examBadgeView = remindWorkOrNew(btn_exam);

		IntentFilter mFilter = new IntentFilter("cn.alrino.ggs.action.MESSAGE_COUNT");
		// Each receiver registered here is unregistered in onDestroy; adding a receiver needs both
		// calls.
		registerReceiver(mCountMsgReceiver, mFilter);
		IntentFilter mWorkFilter = new IntentFilter("cn.alrino.ggs.action.WORK_MESSAGE");
		registerReceiver(mWorkReceiver, mWorkFilter);
		IntentFilter mNewFilter = new IntentFilter("cn.alrino.ggs.action.NEW_MESSAGE");
		registerReceiver(mNewReceiver, mNewFilter);
	}

	@Override
	protected void onDestroy() {
		sRunning = false;
		unregisterReceiver(mCountMsgReceiver);
		unregisterReceiver(mWorkReceiver);
		unregisterReceiver(mNewReceiver);
		super.onDestroy();
	}

	public void setCurrentTabId(int tabId) {
		((RadioButton) mTabIndicators.findViewById(tabId)).setChecked(true);
	}

	public int getCurrentTabId() {
		return mTabIndicators.getCheckedRadioButtonId();
	}

	private void checkUpdate() {
		DebugUtils.e("check update");
		final SharedPreferences prefs = PrefUtils.varsPrefs();
		final long lastCheckDate = prefs.getLong("lastCheckDate", 0);
		DebugUtils.e("last check date: " + lastCheckDate);
		// Truncates the current time to local midnight. For example, launches at 09:00 and 21:00
		// on the same day both give the same millis, so the second launch returns at the equality
		// check.
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if (lastCheckDate == calendar.getTimeInMillis()) {
			DebugUtils.e("already checked today");
			return;
		}
		DebugUtils.e("not yet checked today, check now");
		// The date is saved before the request is sent, so a failed or ignored check is not
		// retried the same day.
		prefs.edit().putLong("lastCheckDate", calendar.getTimeInMillis()).commit();

		final int versionCode;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			DebugUtils.e(e);
			return;
		}
		final Bundle args = new Bundle();
		args.putString("appid", "Android");
		args.putInt("versions", versionCode);

		exec(new CheckUpdateTask(args));
	}

	private void bindDevice() {
		final String registrationID = JPushInterface.getRegistrationID(getContext());
		DebugUtils.e("bind registration id: " + registrationID);
		if (TextUtils.isEmpty(registrationID)) {
			return;
		}
		final Bundle args = new Bundle();
		args.putString("token", Cache.get(Cache.Key.ACCESS_TOKEN));
		args.putString("device", registrationID);

		exec(new BindDeviceTask(args));
	}

	class CheckUpdateTask extends SoapTask {
		public CheckUpdateTask(Bundle args) {
			super(WSDLs.Login.CheckVersions.class, args, false, false, false);
		}

		@Override
		protected void onError(String message) {
		}

		@Override
		protected void onResult(TipsModel modelResult) {
			final UpdateInfo updateInfo = modelResult.getObj(UpdateInfo.class);
			final int state = updateInfo.getUpdateState();
			// State 0 means no dialog is shown. Any other state opens the update dialog.
			if (state != 0) {
				// state 1: reset the check date so the update is offered again next start
				if (updateInfo.getUpdateState() == 1) {
					final SharedPreferences prefs = PrefUtils.varsPrefs();
					prefs.edit().putLong("lastCheckDate", 0).commit();
				}
				new UpdateDialog(updateInfo).show(mFragmentManager, "update-dialog");
			}
		}
	}

	class BindDeviceTask extends SoapTask {
		public BindDeviceTask(Bundle args) {
			super(WSDLs.Push.bindDevice.class, args, false, false, false);
		}

		@Override
		protected void onError(String message) {
		}
	}

	/**
	 * With no push registration id there is nothing to unbind, so the method logs out at once.
	 * Otherwise logout happens in the task's onResult or onError callback.
	 */
	public void unbindAndLogout(boolean toLoginActivity) {
		final String registrationID = JPushInterface.getRegistrationID(getContext());
		DebugUtils.e("bind registration id: " + registrationID);
		if (TextUtils.isEmpty(registrationID)) {
			logout(toLoginActivity);
			return;
		}
		final Bundle args = new Bundle();
		args.putString("token", Cache.get(Cache.Key.ACCESS_TOKEN));
		args.putString("device", registrationID);

		exec(new UnbindDeviceAndLogoutTask(args, toLoginActivity));
	}

	class UnbindDeviceAndLogoutTask extends SoapTask {
		private boolean mToLoginActivity;

		public UnbindDeviceAndLogoutTask(Bundle args, boolean toLoginActivity) {
			super(WSDLs.Push.unbindDevice.class, args, true, true);
			mToLoginActivity = toLoginActivity;
			setModalMessage("正在注销…");
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// The unbind request runs first. Any throwable from the chat disconnect is swallowed,
			// so temp files are still cleared and the request result is still returned.
			final JSONObject r = super.doInBackground(params);
			try {
				ChatConn.getInstance().disconnect();
			} catch (Throwable e) {
			}
			FileUtils.clearGGSTempFiles();
			return r;
		}

		@Override
		protected void onError(String message) {
			logout(mToLoginActivity);
		}

		@Override
		protected void onResult(TipsModel modelResult) {
			logout(mToLoginActivity);
		}
	}

	private void logout(boolean toLoginActivity) {
		// Clearing the cached token is what ends the session. After that the activity finishes,
		// and only opens the login screen first when asked to.
		Cache.put(Cache.Key.ACCESS_TOKEN, (String) null);
		UIUtils.toast("已注销");
		if (toLoginActivity) {
			startActivity(new Intent(getContext(), LoginActivity.class));
		}
		finish();
	}

	@Override
	protected void onForceLogout() {
		// A forced logout ends the session without opening the login screen.
		unbindAndLogout(false);
	}

	private BroadcastReceiver mCountMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("cn.alrino.ggs.action.MESSAGE_COUNT".equals(intent.getAction())) {
				// A missing extra keeps the previous count. Above 99, for example 150, the badge
				// text becomes "99+" and its visibility is left unchanged. At 0 or below, a
				// visible badge is hidden.
				count = intent.getIntExtra("countMsg", count);
				if (count > 99) {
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

	private BroadcastReceiver mWorkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("cn.alrino.ggs.action.WORK_MESSAGE".equals(intent.getAction())) {
				// A type of 0 shows the badge and 1 hides it; any other value, including -1 for a
				// missing extra, leaves it unchanged.
				int mWorkFlag = intent.getIntExtra("type", -1);
				if (mWorkFlag == 0) {
					workBadgeview.show();
				} else if (mWorkFlag == 1) {
					workBadgeview.hide();
				}
			}
		}
	};
	
	private BroadcastReceiver mNewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("cn.alrino.ggs.action.NEW_MESSAGE".equals(intent.getAction())) {
				int mNewFlag = intent.getIntExtra("type", -1);
				if (mNewFlag == 0) {
					examBadgeView.show();
				} else if (mNewFlag == 1) {
					examBadgeView.hide();
				}
			}
		}
	};
	/**
	 * 成功加入消息提醒
	 */
	private BadgeView remind(int count) {
		BadgeView bv = new BadgeView(this);
		if (count > 99) {
			bv.setText("99+");
		} else {
			bv.setText(String.valueOf(count));
		}
		bv.setBadgePosition(2);
		bv.setTextColor(Color.WHITE);
		bv.setBadgeBackgroundColor(Color.RED);
		bv.setTextSize(12);
		bv.setBadgeMargin(3, 3);
		bv.setBadgeMargin(1);
		bv.toggle();
		if (count > 0) {
			bv.show();
		}
		return bv;
	}

	/**
	 * Attaches a small blank-text red badge to the given view, which acts as a dot. It starts
	 * hidden until a broadcast with type 0 arrives.
	 */
	private BadgeView remindWorkOrNew(View countlayout) {
		BadgeView bv = new BadgeView(this, countlayout);
		bv.setText(" ");
		bv.setBadgePosition(2);
		bv.setTextColor(Color.WHITE);
		bv.setBadgeBackgroundColor(Color.RED);
		bv.setTextSize(4);
		bv.setPadding(6, 3, 6, 2);
		bv.setBadgeMargin(3, 3);
		bv.hide();
		return bv;
	}

	private void saveMessageCount() {
		SharedPreferences prefs = PrefUtils.varsPrefs();
		prefs.edit().putInt("count", count);
	}
}
