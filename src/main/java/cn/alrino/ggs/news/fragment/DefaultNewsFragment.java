/*
 * Drives the main news tab. It adds three things to the shared news screen: the signed-in user's
 * header, a role picker that sets which class's posts are listed, and a bulletin strip. Posts load
 * through a SOAP call chosen by the teacher/all tab, using the class of the role stored in Cache
 * under CURRENT_NEWS_ROLE. The role dialog writes that key and then reloads, so every list request
 * reads the latest choice. Bulletins load once after the activity is created, alongside the first
 * list load done by the base class. Results from the user center and the post editor come back
 * through onActivityResult, which logs out or reloads.
 */
package cn.alrino.ggs.news.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.dialog.ChooseRoleDialog;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.PersonalModel;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.model.UserRole;
import cn.alrino.ggs.news.activity.PostNewsActivity;
import cn.alrino.ggs.news.activity.UserCenterActivity;
import cn.alrino.ggs.news.model.DynamicPersonalShow;
import cn.alrino.ggs.news.model.Notice;
import cn.alrino.ggs.util.DebugUtils;
import cn.alrino.ggs.util.ImageLoaderUtils;
import cn.alrino.ggs.widget.ActionBar;
import cn.alrino.ggs.widget.BulletinView;

public class DefaultNewsFragment extends SharedNewsFragment {
	/**
	 * Request codes tell apart the two screens whose results onActivityResult handles.
	 */
	private static final int REQUEST_CODE_OWN_CENTER = 1;
	private static final int REQUEST_CODE_POST_NEWS = 2;
	
	/**
	 * Bulletin area, made visible in onCreateView; GetNoticeTask fills the view later.
	 */
	View mBulletinContainer;
	BulletinView mBulletinView;
	
	@Override
	protected void onConfigureActionBar(ActionBar actionBar) {
		actionBar.setTitle(R.string.tab_news);
		actionBar.setLeftActionButton(R.drawable.edit, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picking a role stores it, shows its name in the header and reloads the list from
				// the first page, because dynamicID 0 is sent when append is false.
				UserRole[] items = UserRole.getAllForNews();
				ChooseRoleDialog dialog = new ChooseRoleDialog(items, new ChooseRoleDialog.ResultListener() {
					@Override
					public void onRoleSelected(UserRole role) {
						Cache.put(Cache.Key.CURRENT_NEWS_ROLE, role);
						mUserRole.setText(role.getDisplayText());
						loadNewsList(false);
					}
				});
				
				dialog.show(getFragmentManager(), "role-dialog");
			}
		});
		// The shared text carries the logged-in user's personal ID, read from the cached login
		// model at click time.
		actionBar.setRegistClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LoginModel model = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class);
				String personalID = model.getPersonalModel().getPersonalID().toString();
				
				mActivity.shareT("我刚到果果树上报道了，专门用它发布作业哦，大家都来注册吧！http://share.example/RegistAsk/doLogin?p=" + personalID);
			}
		});
		// When the post editor returns RESULT_OK under REQUEST_CODE_POST_NEWS, onActivityResult
		// reloads the list.
		actionBar.setRightIconActionButton(R.drawable.issue, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(mActivity, PostNewsActivity.class), REQUEST_CODE_POST_NEWS);
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base class builds the views first, so mUserName, mUserAvatar and mUserRole exist
		// before they are filled here.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		LoginModel loginModel = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class);
		PersonalModel person = loginModel.getPersonalModel();
		mUserName.setText(person.getPersonalName());
		
		// Any failure on the user's avatar (null or bad URL, network error) falls back to the
		// default image; if that fails too, the avatar keeps its picture.
		ImageLoaderUtils.showRound(mUserAvatar, 50, person.getPersonalPic(), Config.API_URL + "/Photos/100/default-g.jpg");
		
		// The header shows the role saved in Cache; loadNewsList reads the same key for the
		// classcode.
		UserRole role = Cache.get(Cache.Key.CURRENT_NEWS_ROLE, UserRole.class);
		mUserRole.setText(role.getDisplayText());
		
		mBulletinContainer = v.findViewById(R.id.bulletinContainer);
		mBulletinContainer.setVisibility(View.VISIBLE);
		mBulletinView = (BulletinView)v.findViewById(R.id.bulletinView);
		
		return v;
	}

	@Override
	protected void onUserAvatarClicked() {
		// Started from the host activity rather than the fragment, with REQUEST_CODE_OWN_CENTER as
		// the code that onActivityResult checks.
		getActivity().startActivityForResult(new Intent(getActivity(), UserCenterActivity.class), REQUEST_CODE_OWN_CENTER);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs after super, which has already started the first news list load.
		loadBulletins();
	}

	/**
	 * Requests new notices with only the access token; GetNoticeTask passes them to mBulletinView.
	 */
	private void loadBulletins() {
		Bundle args = new Bundle();
		args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		
		mActivity.exec(new GetNoticeTask(args));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugUtils.e("DefaultNewsFragment.onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK is handled. A user center result whose operation is "logout" unbinds and
		// logs out through MainActivity, which the cast requires as host. A post result reloads
		// the list from the top.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_OWN_CENTER) {
				if (data.getStringExtra("operation").equals("logout")) {
					MainActivity activity = (MainActivity)mActivity;
					activity.unbindAndLogout(true);
				}
			} else if (requestCode == REQUEST_CODE_POST_NEWS) {
				loadNewsList(false);
			}
		}
	}

	@Override
	protected boolean shouldDisplayUserInformation() {
		return true;
	}

	@Override
	protected boolean shouldDisplayNewsListTab() {
		return true;
	}

	@Override
	protected void loadNewsList(final boolean append) {
		Bundle args = new Bundle();
		args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
        // The ID of the last shown post serves as a paging cursor. With 20 items whose last
        // dynamicID is 517, an append sends dynamicID 517. An empty or missing adapter, or a full
        // refresh, sends 0.
        if (append) {
        	int count = mAdapter == null ? 0 : mAdapter.getCount();
        	if (count == 0) {
        		args.putInt("dynamicID", 0);
        	} else {
        		DynamicPersonalShow last = mAdapter.getItem(count - 1);
        		int lastID = last.getDynamic().getDynamicID();
        		args.putInt("dynamicID", lastID);
        	}
        } else {
        	args.putInt("dynamicID", 0);
        }
		args.putInt("topCount", Config.DEFAULT_TOP_COUNT);
		args.putString("classcode", Cache.get(Cache.Key.CURRENT_NEWS_ROLE, UserRole.class).getClassID());
		args.putInt("replyCount", Integer.MAX_VALUE);
		
		// The checked tab picks the service: only teachers' posts, or all posts of the class.
		boolean viewTeachers = mNewsListTab.getCheckedRadioButtonId() == R.id.viewTeachersButton;
		mActivity.exec(new SoapTask(viewTeachers ? WSDLs.DynamicPersonal.GetDynamicPersonalListByTeacherByClass.class
				: WSDLs.DynamicPersonal.GetDynamicPersonalListAllByClass.class, args, false) {
					{
						setNotTooFast(true);
					}
					
					// Left empty and without a super call, so nothing SoapTask does before the
					// call runs here.
					@Override
					protected void onPreExecute() {
					}

					@Override
					protected void onError(String message) {
						super.onError(message);
						
						// Both the error and the result paths end the refresh indicator, so a
						// failed call does not leave the list refreshing.
						mPullToRefreshView.onRefreshComplete();
					}

					@Override
					protected void onResult(TipsModel modelResult) {
						// onNewsModelFetched appends when append is true and an adapter exists;
						// otherwise it builds a new adapter.
						onNewsModelFetched(modelResult, append);
						
						mPullToRefreshView.onRefreshComplete();
					}
		});
	}
	
	@Override
	protected NewsAdapter onCreateNewsAdapter(BaseActivity activity,
			TipsModel newsModel) {
		return new NewsAdapter(activity, mNewsList, newsModel);
	}
	
	/**
	 * Inner class so that onResult can reach mBulletinView; it fills the strip with the Notice
	 * array from the reply.
	 */
	class GetNoticeTask extends SoapTask {
		public GetNoticeTask(Bundle args) {
			super(WSDLs.Notice.GetNewNotice.class, args, false, false, false);
		}
		
		@Override
		protected void onResult(TipsModel modelResult) {
			Notice[] notices = modelResult.getArray(Notice.class);
			mBulletinView.setBulletins(notices);
		}
	}
}
