package cn.alrino.ggs.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import cn.alrino.ggs.activity.BaseActivity;

/**
 * Fragment hosted by a BaseActivity, which subclasses reach as mActivity once attached.
 */
public class BaseFragment extends Fragment {
	protected BaseActivity mActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (BaseActivity) activity;
	}
}
