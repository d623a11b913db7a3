/*
 * Base for the news screens. It builds a vertical layout with an action bar above a
 * pull-to-refresh view that wraps the news layout, and leaves the action bar, the loading call and
 * the adapter to subclasses. Pulling down calls loadNewsList(false) and pulling up calls
 * loadNewsList(true). The first load runs in onActivityCreated, after the views exist. Subclasses
 * pass each reply to onNewsModelFetched, which either appends to mAdapter or replaces it.
 */
package cn.alrino.ggs.news.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.fragment.BaseFragment;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.news.model.DynamicPersonalShow;
import cn.alrino.ggs.widget.ActionBar;
import cn.alrino.ggs.widget.PullToRefreshView;

public abstract class SharedNewsFragment extends BaseFragment {
	protected ActionBar mActionBar;
	protected View mUserInformationContainer;
	protected ImageView mUserAvatar;
	protected TextView mUserName, mUserRole;
	protected RadioGroup mNewsListTab;
	protected PullToRefreshView mPullToRefreshView;
	protected ListView mNewsList;
	/**
	 * Current adapter: null until the first reply arrives, and replaced on every full reload.
	 */
	protected NewsAdapter mAdapter;

	protected abstract boolean shouldDisplayUserInformation();
	protected abstract boolean shouldDisplayNewsListTab();
	protected abstract void onConfigureActionBar(ActionBar actionBar);
	protected abstract void loadNewsList(boolean append);
	protected abstract void onUserAvatarClicked();
	protected abstract NewsAdapter onCreateNewsAdapter(BaseActivity activity, TipsModel newsModel);
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout rootView = new LinearLayout(inflater.getContext());
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setBackgroundColor(Color.WHITE);
		
		mActionBar = (ActionBar)inflater.inflate(R.layout.action_bar, container, false);
		rootView.addView(mActionBar);
		// Called before the content views are looked up, so code run directly here cannot use
		// mUserName or the other content fields yet.
		onConfigureActionBar(mActionBar);
		
		final View contentView = inflater.inflate(R.layout.fragment_news, container, false);
		mUserInformationContainer = contentView.findViewById(R.id.userInformationContainer);
		mUserAvatar = (ImageView)contentView.findViewById(R.id.userAvatar);
		mUserName = (TextView)contentView.findViewById(R.id.userNameText);
		mUserRole = (TextView)contentView.findViewById(R.id.userRole);
		mNewsListTab = (RadioGroup)contentView.findViewById(R.id.news_list_tab);
		mNewsList = (ListView)contentView.findViewById(android.R.id.list);
		
		mUserAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onUserAvatarClicked();
			}
		});
		
		// Subclass answers decide what is hidden; the tab group gets a reload listener only when
		// it is shown.
		if (!shouldDisplayUserInformation()) {
			mUserInformationContainer.setVisibility(View.GONE);
		}
		
		if (shouldDisplayNewsListTab()) {
			mNewsListTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Any tab change reloads from the first page.
					loadNewsList(false);
				}
			});
		} else {
			mNewsListTab.setVisibility(View.GONE);
		}
		
		// The anonymous view returns the content inflated above, so the header and list sit inside
		// the pull-to-refresh view.
		mPullToRefreshView = new PullToRefreshView(inflater.getContext()) {
			@Override
			protected View onCreateView(Context context) {
				return contentView;
			}
			
			@Override
			public void onPullDownToRefresh() {
				loadNewsList(false);
			}

			@Override
			public void onPullUpToRefresh() {
				loadNewsList(true);
			}
		};
		mPullToRefreshView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		rootView.addView(mPullToRefreshView);
		
		return rootView;
	}
	
	protected RadioButton findTabButton(int id) {
		return (RadioButton)mNewsListTab.findViewById(id);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadNewsList(false);
	}
	
	protected void onNewsModelFetched(TipsModel newsModel, boolean append) {
		// Appending needs an existing adapter; without one, even an append builds a new adapter
		// from the whole reply.
		if (append && mAdapter != null) {
			DynamicPersonalShow[] newsItems = newsModel.getArray(DynamicPersonalShow.class);
			mAdapter.addAll(newsItems);
		} else {
			mAdapter = onCreateNewsAdapter(mActivity, newsModel);
			mNewsList.setAdapter(mAdapter);
		}
		
		// Runs on both the append and the replace paths.
		mAdapter.notifyDataSetChanged();
	}
}
