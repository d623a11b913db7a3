/*
 * Lets the user pick friends from the cached friend groups and invite them to a discussion group
 * that arrives as JSON in the "group" extra. onCreate parses that group and removes friends who
 * already belong to it. It then hands the remaining groups to an expandable list adapter. The
 * adapter's group and child checkboxes write checked flags directly onto the shared
 * FriendListGroup and FriendInfo objects. The action bar's send button gathers those flags, asks
 * for confirmation and runs InviteTask, which sends one invite message per friend over the chat
 * connection until it is cancelled, then closes the screen.
 */
package cn.alrino.ggs.interact.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.BaseTask;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.dialog.ConfirmDialog;
import cn.alrino.ggs.interact.model.ChatMessage;
import cn.alrino.ggs.interact.model.ChatMessageType;
import cn.alrino.ggs.interact.model.DiscussionGroup;
import cn.alrino.ggs.interact.model.FriendInfo;
import cn.alrino.ggs.interact.model.FriendListGroup;
import cn.alrino.ggs.interact.service.ChatConn;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;

import com.loopj.android.image.SmartImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GroupInvitationActivity extends BaseActivity {

	private ChatConn mConn = ChatConn.getInstance();
	
	private ExpandableListView mList;
	
	private FriendsAdapter mAdapter;

	/**
	 * Friend groups loaded from the cache, with existing members already filtered out. The adapter
	 * and the send button both read these same objects, so the checked flags set in the list are
	 * exactly what the send button collects.
	 */
	private FriendListGroup[] mFriendListGroups;

	private ImageLoader mImageLoader = ImageLoader.getInstance();
	
	/**
	 * Discussion group being invited to. It is set at the very start of onCreate and later used by
	 * the member filter and by InviteTask.
	 */
	private DiscussionGroup mGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Parsing runs before setContentView. A missing extra or bad JSON becomes a
		// RuntimeException, so the screen never opens without a valid group.
		try {
			String jsonText = getIntent().getExtras().getString("group");
			JSONObject json = new JSONObject(jsonText);
			mGroup = new DiscussionGroup(json);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		setContentView(R.layout.activity_group_invitation);
		mActionBar = (ActionBar) findViewById(R.id.actionBar);
		mList = (ExpandableListView) findViewById(R.id.list);
		
		mActionBar.setTitle("邀请好友加入");
		mActionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mActionBar.setRightTextActionButton("发出邀请", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final List<FriendInfo> checkedFriends = new ArrayList<FriendInfo>();
				// Walks every member of every group, including collapsed ones. It uses the same
				// member query as the adapter, so the selection matches what was displayed.
				for (FriendListGroup group : mFriendListGroups) {
					FriendInfo[] friends = group.getGroupMembers(false, false);
					for (FriendInfo f : friends) {
						if (f.isChecked()) {
							checkedFriends.add(f);
						}
					}
				}
				
				// An empty selection only shows a toast; no dialog opens and no task runs.
				if (checkedFriends.isEmpty()) {
					UIUtils.toast("没有选择好友");
				} else {
					// The list is built at click time, and the confirm callback captures that
					// snapshot; changes to the checkboxes after the dialog opens are not seen.
					new ConfirmDialog("要向所选的" + checkedFriends.size() + "名好友发出邀请么？", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							exec(new InviteTask(checkedFriends));
						}
					}, null).show(mFragmentManager, "confirm-dialog");
				}
			}
		});
		
		// The send listener above reads mFriendListGroups only when clicked, so it is safe to
		// assign the field here, after the listener is registered.
		mFriendListGroups = Cache.getArray(Cache.Key.FRIEND_GROUPS, FriendListGroup.class);
		
		for (FriendListGroup group : mFriendListGroups) {
			List<FriendInfo> filtered = new ArrayList<FriendInfo>();
			FriendInfo[] members = group.getGroupMembers(false, false);
			for (FriendInfo fi : members) {
				// Example: a group holding A, B and C, where the discussion group already contains
				// B, is replaced with [A, C], so B cannot be invited again.
				if (!mGroup.contains(fi.getOpenid())) {
					filtered.add(fi);
				}
			}
			group.replaceGroupMembers(filtered.toArray(new FriendInfo[0]));
		}
		
		mAdapter = new FriendsAdapter(mFriendListGroups);
		mList.setAdapter(mAdapter);
	}
	
	/**
	 * Background task that sends the invitations. It shows a cancellable loading dialog and closes
	 * the activity when it finishes.
	 */
	class InviteTask extends BaseTask {

		List<FriendInfo> mFriends;
		
		InviteTask(List<FriendInfo> friends) {
			this.mFriends = friends;
		}
		
		@Override
		protected void onPreExecute() {
			// Cancelling the loading dialog calls cancel(true), and doInBackground checks for this
			// between sends.
			mActivity.setLoading(true, "正在发出邀请…", new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			for (FriendInfo friend : mFriends) {
				ChatMessage message = ChatMessage.newGroupShakeProtocol(
						ChatMessageType.GROUP_INVITE_REQUEST, friend.getOpenid(), mGroup.getRoomKey(), mGroup.getRoomTitle());
				mConn.sendMessage(message, false);
				
				// The check runs after each send, so the message already in progress always goes
				// out. Example: with five friends, cancelling during the second send leaves
				// exactly two invites sent.
				if (isCancelled()) {
					break;
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			GroupInvitationActivity.this.setLoading(false, null, null);
			UIUtils.toast("已向所选好友发出邀请");
			finish();
		}
		
	}

	/**
	 * Reads group members on every call instead of caching them, so it always reflects the
	 * filtered members set by replaceGroupMembers.
	 */
	class FriendsAdapter extends BaseExpandableListAdapter {

		LayoutInflater mInflater = LayoutInflater.from(GroupInvitationActivity.this.getContext());
		FriendListGroup[] mGroups;
		
		FriendsAdapter(FriendListGroup[] groups) {
			this.mGroups = groups;
		}
		
		@Override
		public int getGroupCount() {
			return mGroups.length;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return getGroup(groupPosition).getGroupMembers(false, false).length;
		}

		@Override
		public FriendListGroup getGroup(int groupPosition) {
			return mGroups[groupPosition];
		}

		@Override
		public FriendInfo getChild(int groupPosition, int childPosition) {
			FriendListGroup group = getGroup(groupPosition);
			FriendInfo[] members = group.getGroupMembers(false, false);
			return members[childPosition];
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Every id is 0 and hasStableIds returns false, so the list cannot rely on ids to
			// track rows.
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			final FriendListGroup item = getGroup(groupPosition);
			View view = convertView == null
					? mInflater.inflate(R.layout.item_friend_group_checkable, null)
					: convertView;
			
			ImageView indicatorIcon = (ImageView) view.findViewById(R.id.indicator);
			TextView groupNameText = (TextView) view.findViewById(R.id.text);
			CheckBox selectAllChildrenCheckBox = (CheckBox) view.findViewById(R.id.check);
			
			indicatorIcon.setImageResource(isExpanded
					? R.drawable.ic_expandable_group_indicator_expanded
					: R.drawable.ic_expandable_group_indicator_normal);
			String groupName = item.getGroupName();
			groupNameText.setText(groupName);
			// The state is set before a click listener, not a change listener, is attached.
			// Restoring the checkbox on a recycled view therefore never fires the select-all
			// logic.
			selectAllChildrenCheckBox.setChecked(item.isChecked());
			// Applies the new group state to the group and to each of its children, then redraws
			// so the child checkboxes show it.
			selectAllChildrenCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isChecked = ((CheckBox) v).isChecked();
					item.setChecked(isChecked);

					int childCount = getChildrenCount(groupPosition);
					for (int i = 0; i < childCount; i++) {
						FriendInfo child = getChild(groupPosition, i);
						child.setChecked(isChecked);
					}
					notifyDataSetChanged();
				}
			});
			// A focusable checkbox would take touches from the row, so it is made non-focusable to
			// keep group expand and collapse working.
			selectAllChildrenCheckBox.setFocusable(false);
			
			return view;
		}

		@Override
		public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			final FriendInfo item = getChild(groupPosition, childPosition);
			View view = convertView == null
					? mInflater.inflate(R.layout.item_friend_checkable, null)
					: convertView;
			
			SmartImageView iconImage = (SmartImageView) view.findViewById(R.id.icon);
			TextView signatureText = (TextView) view.findViewById(R.id.text2);
			TextView userNameText = (TextView) view.findViewById(R.id.text1);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.check);
			
			view.setTag(item);
			
			mImageLoader.displayImage(item.getFace(), iconImage);
			userNameText.setText(item.getRealName());
			signatureText.setText(item.getSignature());
			checkBox.setFocusable(false);
			checkBox.setChecked(item.isChecked());
			// Checking a child marks the group checked only when every child is checked. Example:
			// with three children and two checked, checking the third checks the group, and
			// unchecking any child clears it again.
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isChecked = ((CheckBox) v).isChecked();
					item.setChecked(isChecked);
					
					if (isChecked) {
						boolean allChecked = true;
						int childCount = getChildrenCount(groupPosition);
						for (int i = 0; i < childCount; i++) {
							FriendInfo child = getChild(groupPosition, i);
							if (child.isChecked() == false) {
								allChecked = false;
								break;
							}
						}
						getGroup(groupPosition).setChecked(allChecked);
					} else {
						getGroup(groupPosition).setChecked(false);
					}
					notifyDataSetChanged();
				}
			});
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
	}

}
