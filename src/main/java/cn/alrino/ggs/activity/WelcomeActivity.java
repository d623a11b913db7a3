/*
 * Decides at launch whether to show a four-page swipeable intro or go straight to LoginActivity.
 * The intro is skipped when a flag in PrefUtils.varsPrefs() is already set or the platform is API
 * level 14. Otherwise tapping the last page stores the flag and opens login, so the intro keeps
 * appearing until it has been completed once. JPush is notified of each resume and pause.
 */
package cn.alrino.ggs.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.alrino.ggs.R;
import cn.alrino.ggs.util.PrefUtils;
import cn.jpush.android.api.JPushInterface;

public class WelcomeActivity extends BaseActivity{
private ViewPager mPager;
	
	/**
	 * One intro page per entry, in order; getCount and the last-page check both derive from this
	 * array's length.
	 */
	private static int[] BG_RESOURCES = new int[]{
		R.drawable.bg_welcome_1,	
		R.drawable.bg_welcome_2,
		R.drawable.bg_welcome_3,
		R.drawable.bg_welcome_4,
	};

	private static String PREF_KEY_WELCOME_SCREEN_SHOWN = "welcomeScreenShown";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		isOnline(getContext());
		boolean mayBeZteN881F = Build.VERSION.SDK_INT == 14
				? true
				: false;
		SharedPreferences prefs = PrefUtils.varsPrefs();
		// On the skip path no layout is set, and goToLogin finishes this activity right away.
		if(prefs.getBoolean(PREF_KEY_WELCOME_SCREEN_SHOWN, false) || mayBeZteN881F){
			goToLogin();
			} else {
				setContentView(R.layout.activity_welcome);
				mPager = (ViewPager) findViewById(R.id.viewpager);
				// A limit far above the page count keeps all four pages attached once they are
				// created.
				mPager.setOffscreenPageLimit(100);
				mPager.setAdapter(new PagerAdapter(){
					
					@Override
					public Object instantiateItem(ViewGroup container, int position) {
						FrameLayout v = new FrameLayout(getContext());
						v.setBackgroundResource(BG_RESOURCES[position]);
						// 最后一页点击后进入登录
						if(position == BG_RESOURCES.length - 1){
							// Only the last page (index 3 with four backgrounds) gets this
							// handler; commit writes the flag synchronously before login opens.
							v.setOnClickListener(new View.OnClickListener(){

								@Override
								public void onClick(View v) {
									SharedPreferences prefs = PrefUtils.varsPrefs();
									prefs.edit().putBoolean(PREF_KEY_WELCOME_SCREEN_SHOWN, true).commit();
									goToLogin();
								}
								
							});
						}
						// The page view itself is returned as the key object, which
						// isViewFromObject matches by identity.
						container.addView(v);
						return v;
					}
					
					@Override
					public void destroyItem(ViewGroup container, int position, Object object) {
						container.removeViewAt(position);
					}
					
					@Override
					public boolean isViewFromObject(View view, Object object) {
						return view == object;
					}
					
					@Override
					public int getCount() {
						return BG_RESOURCES.length;
					}
				});
			}
		}
	
	@Override
	public void onResume() {
		super.onResume();
		JPushInterface.onResume(getContext());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		JPushInterface.onPause(getContext());
	}
	
	/**
	 * Finishing here keeps back navigation from login from returning to this screen.
	 */
	private void goToLogin(){
		startActivity(new Intent(getContext(), LoginActivity.class));
		finish();
	}
	
	@Override
	public void onBackPressed() {
		
	}
	
	/**
	 * Returns true as soon as any network from getAllNetworkInfo is CONNECTED, and false when the
	 * connectivity service or its list is unavailable or nothing is connected.
	 */
	protected static boolean isOnline(Context context) {
		boolean flag = false;
		ConnectivityManager connectivitymanager = (ConnectivityManager) context
				.getSystemService("connectivity");
		if (connectivitymanager != null) {
			NetworkInfo anetworkinfo[] = connectivitymanager.getAllNetworkInfo();
			if (anetworkinfo != null) {
				int i = 0;
				do {
					if (i >= anetworkinfo.length)
						break;
					if (anetworkinfo[i].getState() == NetworkInfo.State.CONNECTED) {
						flag = true;
						break;
					}
					i++;
				} while (true);
			}
		}
		return flag;
	}
}
