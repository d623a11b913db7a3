package cn.alrino.ggs.interact.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import cn.alrino.ggs.R;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.dialog.ActionBarDropDownMenu;
import cn.alrino.ggs.fragment.BaseFragment;
import cn.alrino.ggs.interact.activity.AddFriendSearchSchoolActivity;
import cn.alrino.ggs.interact.activity.CreateGroupActivity;
import cn.alrino.ggs.interact.activity.CreateParentMeetingActivity;
import cn.alrino.ggs.interact.activity.SystemMessageActivity;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.widget.ActionBar;

/**
 * The chat tab. Friends, discussion groups and parent meetings sit under three tabs; all three are
 * added at once, so each keeps listening for new messages while another tab shows. The action bar
 * menu opens system messages, adding a friend and creating a group or, for teachers, a parent
 * meeting.
 */
public class InteractFragment extends BaseFragment {

	private static final int[] TAB_IDS = { R.id.friendsTab, R.id.groupsTab, R.id.parentMeetingsTab };
	private static final String[] TAB_TAGS = { "interact-friends", "interact-groups", "interact-parent-meetings" };

	private Fragment[] mTabs = new Fragment[TAB_IDS.length];
	private RadioGroup mTabIndicators;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_interact, container, false);
		onConfigureActionBar((ActionBar) rootView.findViewById(R.id.actionBar));
		mTabIndicators = (RadioGroup) rootView.findViewById(R.id.interactTabs);
		mTabIndicators.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showTab(checkedId);
			}
		});
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The tabs live in the activity's fragment manager, inside this fragment's container. A
		// restored activity already holds them, so they are looked up by tag before adding.
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < mTabs.length; i++) {
			mTabs[i] = fm.findFragmentByTag(TAB_TAGS[i]);
			if (mTabs[i] == null) {
				mTabs[i] = i == 0 ? new FriendsFragment()
						: i == 1 ? new DiscussionGroupsFragment() : new ParentMeetingsFragment();
				ft.add(R.id.interactContainer, mTabs[i], TAB_TAGS[i]);
			}
		}
		ft.commit();
		showTab(mTabIndicators.getCheckedRadioButtonId());
	}

	private void showTab(int checkedId) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		for (int i = 0; i < mTabs.length; i++) {
			if (mTabs[i] == null) {
				continue;
			}
			if (TAB_IDS[i] == checkedId) {
				ft.show(mTabs[i]);
			} else {
				ft.hide(mTabs[i]);
			}
		}
		ft.commit();
	}

	protected void onConfigureActionBar(ActionBar actionBar) {
		actionBar.setTitle("互动");
		actionBar.hideLeftActionButton();
		actionBar.setRightIconActionButton(R.drawable.more, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ActionBarDropDownMenu menu = new ActionBarDropDownMenu(mActivity);
				addMenuItem(menu, "系统消息", SystemMessageActivity.class);
				addMenuItem(menu, "添加好友", AddFriendSearchSchoolActivity.class);
				addMenuItem(menu, "创建群组", CreateGroupActivity.class);
				// Only a teacher has classes to hold a parent meeting for.
				if (Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class).getPersonalModel().isTeacher()) {
					addMenuItem(menu, "创建家长会", CreateParentMeetingActivity.class);
				}
				menu.showAsDropDown(v);
			}
		});
	}

	private void addMenuItem(final ActionBarDropDownMenu menu, String text, final Class<?> activity) {
		menu.addMenuItem(text, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mActivity, activity));
				menu.dismiss();
			}
		});
	}

}
