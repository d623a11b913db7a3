/*
 * Shows the posts on one user's personal homepage using the shared news screen. The owner comes
 * from the fragment arguments (userID, userName, userAvatar) or, when there are none, from the
 * cached user JSON. Comparing the owner's ID with the logged-in person's ID sets mSelfHomepage,
 * which picks between the own-list and other-user services in loadNewsList. onCreateView has to
 * run before the first load in onActivityCreated, so that userID and mSelfHomepage are already
 * set. The adapter is given the owner's ID.
 */
package cn.alrino.ggs.news.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.news.activity.UserCenterActivity;
import cn.alrino.ggs.news.model.DynamicPersonalShow;
import cn.alrino.ggs.util.ImageLoaderUtils;
import cn.alrino.ggs.widget.ActionBar;

import org.json.JSONObject;

public class PersonalHomepageNewsFragment extends SharedNewsFragment {

	/**
	 * True when the homepage belongs to the logged-in user; then no personalID is sent and the
	 * own-list service is used.
	 */
	private boolean mSelfHomepage;
	/**
	 * 个人主页所属用户的ID
	 */
	public String userID = "";
	public JSONObject obj;
	/**
	 * Fragment arguments saved in onCreateView. Null means the page was opened without arguments,
	 * which also decides where the back button goes.
	 */
	public Bundle args;

	@Override
	protected void onConfigureActionBar(ActionBar actionBar) {
		actionBar.setTitle("个人主页");
		actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without arguments, back opens UserCenterActivity, otherwise MainActivity; either
				// way a new activity starts instead of this one finishing.
				if (args == null) {
					startActivity(new Intent(getActivity(),
							UserCenterActivity.class));
				} else {
					startActivity(new Intent(getActivity(),
							MainActivity.class));
				}
			}
		});
		actionBar.hideRightActionButton();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		args = this.getArguments();

		LoginModel loginModel = Cache.get(Cache.Key.LOGIN_MODEL,
				LoginModel.class);

		String name = "";

		String imgUrl = "";

		// Any failure in this block (missing cache JSON or key) leaves the avatar URL empty, so the
		// default avatar shows; name can then stay "" and mSelfHomepage keeps its prior value.
		try {
			if (args != null) {
				// Bundle.getString gives null for a missing key; equals against null then yields
				// false, so the page counts as another user's.
				userID = args.getString("userID");
				name = args.getString("userName");
				imgUrl = args.getString("userAvatar");

				mSelfHomepage = loginModel.getPersonalModel().getPersonalID()
						.equals(userID);
			} else {
				// The keys eopenId, realName and face supply the ID, the name and the avatar URL.
				obj = new JSONObject(Cache.get(Cache.Key.USER_MODEL));

				userID = obj.getString("eopenId");// id
				name = obj.getString("realName");// 姓名
				imgUrl = obj.getString("face");// 头像

				mSelfHomepage = loginModel.getPersonalModel().getPersonalID()
						.equals(userID);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mUserName.setText(name);
		ImageLoaderUtils.showRound(mUserAvatar, 50, imgUrl, Config.API_URL
				+ "/Photos/100/default-g.jpg");
		return v;
	}

	@Override
	protected boolean shouldDisplayUserInformation() {
		return true;
	}

	@Override
	protected boolean shouldDisplayNewsListTab() {
		return false;
	}

	@Override
	protected void loadNewsList(final boolean append) {
		// This local args shadows the field, which keeps holding the fragment arguments.
		Bundle args = new Bundle();
		args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		// The owner's ID is sent only when viewing someone else's page.
		if (!mSelfHomepage) {
			args.putString("personalID", userID);
		}
		if (append) {
			// Reads the adapter from the ListView rather than mAdapter and casts its items. The
			// cursor is the last shown post's dynamicID, or 0 for a refresh or an empty list.
			ListAdapter adapter = mNewsList.getAdapter();
			int count = adapter == null ? 0 : adapter.getCount();
			if (count == 0) {
				args.putInt("dynamicID", 0);
			} else {
				DynamicPersonalShow last = (DynamicPersonalShow) adapter
						.getItem(count - 1);
				int lastID = last.getDynamic().getDynamicID();
				args.putInt("dynamicID", lastID);
			}
		} else {
			args.putInt("dynamicID", 0);
		}
		args.putInt("topCount", Config.DEFAULT_TOP_COUNT);

		args.putInt("replyCount", Integer.MAX_VALUE);

		mActivity.exec(new SoapTask(
				mSelfHomepage ? WSDLs.DynamicPersonal.GetDynamicPersonalListByPersona.class
						: WSDLs.DynamicPersonal.GetDynamicPersonalListByOther.class,
				args, false) {
			{
				setNotTooFast(true);
			}

			@Override
			protected void onPreExecute() {
				// Passes !append: the refresh indicator is set on for a full reload and off for a
				// page append.
				mPullToRefreshView.setRefreshing(!append);
			}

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

	@Override
	protected void onUserAvatarClicked() {

	}

	@Override
	protected NewsAdapter onCreateNewsAdapter(BaseActivity activity,
			TipsModel newsModel) {
		NewsAdapter adapter = new NewsAdapter(activity, mNewsList, newsModel);
		// Gives the adapter the homepage owner's ID.
		adapter.setPersonalHomepageUserID(userID);
		return adapter;
	}

}
