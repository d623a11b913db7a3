/*
 * Shows one post with all its replies, picked by the dynamicID in the fragment arguments. It
 * reuses the shared news screen without the user header or tabs, with a back button that finishes
 * the activity. Each refresh fetches the post again and replaces the adapter.
 */
package cn.alrino.ggs.news.fragment;

import android.os.Bundle;
import android.view.View;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.widget.ActionBar;

public class NewsDetailsNewsFragment extends SharedNewsFragment {

	@Override
	protected void onConfigureActionBar(ActionBar actionBar) {
		actionBar.setTitle("详 情");
		actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.finish();
			}
		});
		actionBar.hideRightActionButton();
	}

	@Override
	protected boolean shouldDisplayUserInformation() {
		return false;
	}

	@Override
	protected boolean shouldDisplayNewsListTab() {
		return false;
	}

	@Override
	protected void loadNewsList(final boolean append) {
		// The one post has nothing more to load: a pull up completes at once.
		if (append) {
			mPullToRefreshView.onRefreshComplete();
			return;
		}
		Bundle args = new Bundle();
		args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		// Bundle.getInt gives 0 when the arguments lack dynamicID.
		args.putInt("dynamicID", getArguments().getInt("dynamicID"));
		args.putInt("replyCount", Integer.MAX_VALUE);
		
		// Unlike the list screens, this passes true as SoapTask's third argument and keeps
		// SoapTask's own onPreExecute.
		mActivity.exec(new SoapTask(WSDLs.DynamicPersonal.GetDynamicPersonalByDynamicID.class, args, true) {
			@Override
			protected void onError(String message) {
				super.onError(message);
				mPullToRefreshView.onRefreshComplete();
			}

			@Override
			protected void onResult(TipsModel modelResult) {
				onNewsModelFetched(modelResult, append);
				mPullToRefreshView.onRefreshComplete();
			}
		});
	}

	/**
	 * Avatar taps do nothing; the user header is hidden on this screen anyway.
	 */
	@Override
	protected void onUserAvatarClicked() {
		
	}

	@Override
	protected NewsAdapter onCreateNewsAdapter(BaseActivity activity,
			TipsModel newsModel) {
		NewsAdapter adapter = new NewsAdapter(activity, mNewsList, newsModel);
		// Removes the line limit so the whole post text shows.
		adapter.setContentMaxLines(Integer.MAX_VALUE);
		return adapter;
	}
}
