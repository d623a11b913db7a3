package cn.alrino.ggs.info.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.alrino.ggs.activity.BaseActivity;

/**
 * Pages of the subscription screen: page 0 the subscribed types (tab rb_order_y), page 1 the
 * others (tab rb_order_n).
 */
public class OrderPagerAdapter extends FragmentPagerAdapter {

	public OrderPagerAdapter(BaseActivity activity, FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return position == 0 ? new YesOrderFragment() : new NotOrderFragment();
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public int getItemPosition(Object object) {
		// After a (un)subscribe both pages are rebuilt, so the other tab reloads its list.
		return POSITION_NONE;
	}
}
