/*
 * Two-tab screen in which a ViewPager and a RadioGroup mirror each other. Selecting a page checks
 * the matching radio button, and checking a button moves the pager. The back button finishes with
 * result code 20 only when the activity was opened with a non-empty "from" extra and isChange has
 * been set. MyInformationAdapter sets isChange after a subscription change. getAdapter exposes the
 * pager adapter to the pages.
 */
package cn.alrino.ggs.info.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.info.fragment.OrderPagerAdapter;
import cn.alrino.ggs.widget.ActionBar;

public class MyInfomationActivity extends BaseActivity {
	private ViewPager mPager;
	private RadioGroup mTabs;
	/**
	 * Tab ids indexed by page position: entry 0 is page 0 and entry 1 is page 1.
	 */
	private int[] mTabIds = { R.id.rb_order_y, R.id.rb_order_n };
	OrderPagerAdapter mAdapter;
	/**
	 * Replaced in onCreate by the "from" extra, which is null when that extra is absent.
	 */
	public String from="";
	/**
	 * Set by MyInformationAdapter once a subscription has been added or removed.
	 */
	public boolean isChange=false;
	protected void onConfigureActionBar(ActionBar actionBar) {
		actionBar.setTitle("订阅号");
		actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reports the change through result code 20 with an empty intent; otherwise the
				// activity just finishes with no result set.
				if (from!=null && !("".equals(from)) && isChange) {
					Intent data = new Intent();
					setResult(20, data);
					finish();
				}else{
					finish();
				}

			}
		});
		actionBar.hideRightActionButton();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_information_fragment);
		from=getIntent().getStringExtra("from");
		mActionBar = (ActionBar) findViewById(R.id.actionBar);
		onConfigureActionBar(mActionBar);
		mTabs = (RadioGroup) findViewById(R.id.orderTabBar);
		mPager = (ViewPager) findViewById(R.id.viewpager);
		// Keeps one page on each side of the current page alive.
		mPager.setOffscreenPageLimit(1); // 缓冲一个页面
		mAdapter = new OrderPagerAdapter(this, getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				((RadioButton) mTabs.findViewById(mTabIds[position]))
						.setChecked(true);

			}

		});
		mTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Maps the checked button id back to its page index, so mTabIds[0] gives 0 and
				// mTabIds[1] gives 1.
				int position = checkedId == mTabIds[0] ? 0 : checkedId == mTabIds[1] ? 1
						: mTabIds[2];
				mPager.setCurrentItem(position);
			}
		});

	}
	/**
	 * 取得Pager的适配器
	 */
	public OrderPagerAdapter getAdapter(){
		return mAdapter;
	}

}
