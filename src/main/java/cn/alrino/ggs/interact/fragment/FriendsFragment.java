/*
 * Shows the logged-in user's friends as an expandable list of groups, loaded by a REST call and
 * kept up to date by chat-connection listeners. onActivityCreated calls reloadFriendList, which
 * installs an empty adapter, detaches the three listeners and runs GetFriendListTask. That task's
 * onResult caches the groups, fills the ChatConn roster, installs a populated adapter and
 * re-attaches the listeners. Listener callbacks post their work to the list view so adapter
 * changes run on the UI thread. A one-on-one message to the current user flags the sender and
 * group, broadcasts a count change and beeps or vibrates; returning from that chat clears the
 * flag.
 */
package cn.alrino.ggs.interact.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.RESTs;
import cn.alrino.ggs.data.RestTask;
import cn.alrino.ggs.fragment.BaseFragment;
import cn.alrino.ggs.interact.activity.OneOnOneChatActivity;
import cn.alrino.ggs.interact.activity.SearchFriendActivity;
import cn.alrino.ggs.interact.model.ChatMessage;
import cn.alrino.ggs.interact.model.ChatType;
import cn.alrino.ggs.interact.model.FriendInfo;
import cn.alrino.ggs.interact.model.FriendListGroup;
import cn.alrino.ggs.interact.model.RestResult;
import cn.alrino.ggs.interact.service.ChatConn;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.PersonalModel;
import cn.alrino.ggs.util.DebugUtils;

import com.loopj.android.image.SmartImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collection;

import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;

public class FriendsFragment extends BaseFragment {

	private static final int REQUEST_CODE_ONE_ON_ONE_CHAT = 1;
	/**
	 * Evaluated at construction, so the login model must already be in Cache when the fragment is
	 * created; its personal ID decides which incoming messages count as addressed to this user.
	 */
	private PersonalModel mCurrentUser = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class).getPersonalModel();
	
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	
	private ChatConn mConn = ChatConn.getInstance();
	
    private Button mSearchButton;
    
	private ExpandableListView mList;
	/**
	 * Replaced on every reload and again when the fetch returns; the listeners and
	 * onActivityResult always act on whichever adapter is current.
	 */
	private FriendsAdapter mAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_friends, null);
		mSearchButton = (Button) rootView.findViewById(R.id.searchButton);

		mList = (ExpandableListView)rootView.findViewById(R.id.list);
		mSearchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mActivity, SearchFriendActivity.class));
			}
		});

		// The empty view appears whenever the adapter has zero groups, including while the
		// placeholder adapter from reloadFriendList is installed.
		mList.setEmptyView(rootView.findViewById(android.R.id.empty));
		mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				FriendListGroup group = mAdapter.getGroup(groupPosition);
				FriendInfo member = mAdapter.getChild(groupPosition, childPosition);
				//start to chat with this member
				Intent intent = new Intent(mActivity, OneOnOneChatActivity.class);
				// The extras identify the peer and the kind of group; the request code lets
				// onActivityResult recognise the return from this chat.
				intent.putExtra("chatWith", member.getRaw().toString());
				intent.putExtra("isClassGroup", group.isClassGroup());
				startActivityForResult(intent, REQUEST_CODE_ONE_ON_ONE_CHAT);
				return true;
			}
		});
		return rootView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK return is expected to carry chatWithUserId. Type -1 here is the
		// counterpart of the +1 broadcast sent when a message arrives.
		if (requestCode == REQUEST_CODE_ONE_ON_ONE_CHAT && resultCode == Activity.RESULT_OK) {
			String fromUserId = data.getStringExtra("chatWithUserId");
			mAdapter.unmarkNewMessage(fromUserId);
			
			Intent intent = new Intent("cn.alrino.ggs.action.TYPE_MESSAGE_COUNT");
			intent.putExtra("msgType", "friend");
			intent.putExtra("from", fromUserId);
			intent.putExtra("type", -1);
			mActivity.sendBroadcast(intent);
		}
	}

	private ChatConn.ChatMessageListener mNewMessageListener = new ChatConn.ChatMessageListener() {
		
		@Override
		public void onMessageHappened(final ChatMessage message) {
			//只有发送给我的才认为是消息
			if (message.getChatType() == ChatType.ONE_ON_ONE && message.getToUserId().equals(mCurrentUser.getPersonalID())) {
					// post runs the broadcast, the adapter change and the alert on the list's UI
					// thread, where adapter updates must happen.
					mList.post(new Runnable() {

						@Override
						public void run() {
							Intent intent = new Intent("cn.alrino.ggs.action.TYPE_MESSAGE_COUNT");
							intent.putExtra("msgType", "friend");
							intent.putExtra("type", 1);
							intent.putExtra("from", message.getFromUserId());
							mActivity.sendBroadcast(intent);
							mAdapter.markNewMessage(message);
							alertIncomingMessage();
						}
					});
			}
		}
	};

	private RosterListener mRosterChangeListener = new RosterListener() {

		@Override
		public void presenceChanged(Presence presence) {
			DebugUtils.e("RosterListener.presenceChanged presence: " + presence);
			// Presence and roster-entry changes only trigger a redraw; nothing is re-fetched, but
			// getGroupView and getChildView re-query mConn for online state.
			notifyDataSetChanged();
		}

		@Override
		public void entriesUpdated(Collection<String> addresses) {
			DebugUtils.e("RosterListener.entriesUpdated addresses: " + addresses);
			notifyDataSetChanged();
		}

		@Override
		public void entriesDeleted(Collection<String> addresses) {
			DebugUtils.e("RosterListener.entriesDeleted addresses: " + addresses);
			notifyDataSetChanged();
		}

		@Override
		public void entriesAdded(Collection<String> addresses) {
			DebugUtils.e("RosterListener.entriesAdded addresses: " + addresses);
			notifyDataSetChanged();
		}

		private void notifyDataSetChanged() {
			mList.post(new Runnable() {

				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
					// After the change notice, the data set is also reported as invalidated.
					mAdapter.notifyDataSetInvalidated();
				}
			});
		}

	};
	
	private ChatConn.FriendListChangeListener mFriendListChangeListener = new ChatConn.FriendListChangeListener() {
		
		@Override
		public void onFriendListChanged() {
			mList.post(new Runnable() {
				
				@Override
				public void run() {
					// A friend-list change triggers a complete REST reload rather than an in-place
					// update.
					reloadFriendList();
				}
			});
		}
	};

	private void reloadFriendList() {
		DebugUtils.e("load friend list");
		// The empty placeholder keeps mAdapter non-null with zero groups, so markNewMessage and
		// unmarkNewMessage do nothing until the fetch returns.
		mAdapter = new FriendsAdapter(new FriendListGroup[0]);
		mList.setAdapter(mAdapter);
		
		// Removing the listeners before the fetch means no events reach this fragment during the
		// reload. It also stops them being registered twice, because onResult adds them again
		// after each reload.
		mConn.removeRosterListener(mRosterChangeListener);
		mConn.removeChatMessageListener(mNewMessageListener);
		mConn.removeFriendListChangeListener(mFriendListChangeListener);
		
		Bundle args = new Bundle();
		args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		mActivity.exec(new GetFriendListTask(args));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The friend list is loaded here rather than in onCreateView, so mList already exists when
		// the placeholder adapter is set.
		reloadFriendList();
		
		initBeep();
	}
	
	@Override
	public void onDestroy() {
		mConn.removeRosterListener(mRosterChangeListener);
		mConn.removeChatMessageListener(mNewMessageListener);
		mConn.removeFriendListChangeListener(mFriendListChangeListener);
		// The listeners are detached first so that ChatConn delivers no further callbacks; the
		// beep player is released last.
		mBeepPlayer.release();
		super.onDestroy();
	}

	/**
	 * Works directly on the group array it was given; the new-message flags are set on the group
	 * and member objects themselves.
	 */
	class FriendsAdapter extends BaseExpandableListAdapter {
		
		LayoutInflater mInflater = LayoutInflater.from(mActivity);
		FriendListGroup[] mGroups;
		
		FriendsAdapter(FriendListGroup[] groups) {
			mGroups = groups;
		}
		
		/**
		 * Scans every member of every group. For each member whose openid matches the sender, it
		 * sets both flags and sends a MyReceiver broadcast with computer=true. A sender listed in
		 * two groups produces two broadcasts.
		 */
		void markNewMessage(ChatMessage message) {
			String fromUserId = message.getFromUserId();
			for (FriendListGroup group : mGroups) {
				for (FriendInfo member : group.getGroupMembers(false, false)) {
					if (member.getOpenid().equals(fromUserId)) {
						member.setHasNewMessage(true);
						group.setHasNewMessage(true);
						
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putCharSequence("fromUserId", fromUserId);
						bundle.putBoolean("computer", true);
						intent.putExtras(bundle);
						intent.setAction("cn.alrino.ggs.activity.MyReceiver");
						mActivity.sendBroadcast(intent);
					}
				}
			}
			notifyDataSetChanged();
		}
		
		/**
		 * For each group, clears the sender's flag and recomputes the group flag as the OR of the
		 * other members' flags. For example, if A and B both have new messages and A is unmarked,
		 * the group stays flagged because of B. One broadcast with computer=false is sent per
		 * group, whether or not the sender is in it.
		 */
		void unmarkNewMessage(String fromUserId) {
			for (FriendListGroup group : mGroups) {
			
				boolean hasNewMessage = false;
				for (FriendInfo member : group.getGroupMembers(false, false)) {
					if (member.getOpenid().equals(fromUserId)) {
						member.setHasNewMessage(false);
					} else {
						hasNewMessage |= member.hasNewMessage();
					}
				}
				group.setHasNewMessage(hasNewMessage);
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putCharSequence("fromUserId", fromUserId);
				bundle.putBoolean("computer", false);
				intent.putExtras(bundle);
				intent.setAction("cn.alrino.ggs.activity.MyReceiver");
				mActivity.sendBroadcast(intent);
			}
			notifyDataSetChanged();
		}
		
		@Override
		public int getGroupCount() {
			return mGroups.length;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// The count is taken from getGroupMembers(false, false), while getChild indexes the
			// array from getGroupMembers(false, true).
			return getGroup(groupPosition).getGroupMembers(false, false).length;
		}

		@Override
		public FriendListGroup getGroup(int groupPosition) {
			return mGroups[groupPosition];
		}

		@Override
		public FriendInfo getChild(int groupPosition, int childPosition) {
			FriendInfo[] members = getGroup(groupPosition).getGroupMembers(false, true);
			return members[childPosition];
		}

		@Override
		public long getGroupId(int groupPosition) {
			// All group and child ids are 0, and hasStableIds reports false.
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
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every field below is set on each call, including the
			// visibility of the new-message badge.
			View itemView = convertView == null ? mInflater.inflate(R.layout.item_friend_group, null) : convertView;

			ImageView indicatorIcon = (ImageView)itemView.findViewById(R.id.indicator);
			indicatorIcon.setImageResource(isExpanded ? R.drawable.ic_expandable_group_indicator_expanded : R.drawable.ic_expandable_group_indicator_normal);
			TextView groupNameText = (TextView)itemView.findViewById(R.id.text);
			TextView newMessageText = (TextView)itemView.findViewById(R.id.newMessageText);

			FriendListGroup item = getGroup(groupPosition);
			String groupName = item.getGroupName();
			int onlineCount = mConn.getOnlineCount(item);
			int childCount = getChildrenCount(groupPosition);
			// The header reads, for example, "Classmates (3/10)" when mConn reports 3 online and
			// the group has 10 members.
			groupNameText.setText(groupName + " (" + onlineCount + "/" + childCount + ")");
			// INVISIBLE keeps the badge's space in the row, so group names don't shift when it
			// toggles.
			newMessageText.setVisibility(item.hasNewMessage() ? View.VISIBLE : View.INVISIBLE);
			return itemView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View itemView = convertView == null ?  mInflater.inflate(R.layout.item_friend, null) : convertView;
			
			SmartImageView avatarIcon = (SmartImageView)itemView.findViewById(R.id.icon);
			TextView userNameText = (TextView)itemView.findViewById(R.id.text);
			TextView newMessageText = (TextView)itemView.findViewById(R.id.newMessageText);
			TextView presenceText = (TextView)itemView.findViewById(R.id.text2);
			TextView signatureText = (TextView)itemView.findViewById(R.id.text3);
			
			FriendInfo item = getChild(groupPosition, childPosition);
			itemView.setTag(item);
			
			boolean online = mConn.isOnline(item.getJID());
			// Offline friends have their avatar drawn at about half opacity (128 of 255).
			avatarIcon.setAlpha(online ? 255 : 128);
			mImageLoader.displayImage(item.getFace(), avatarIcon);
			userNameText.setText(item.getRealName());
			newMessageText.setVisibility(item.hasNewMessage() ? View.VISIBLE : View.INVISIBLE);
			// An online friend's label uses GONE and takes no space; an offline friend shows the
			// offline label.
			if (online) {
				presenceText.setVisibility(View.GONE);
			} else {
				presenceText.setText("[离线]");
				presenceText.setVisibility(View.VISIBLE);
			}
			signatureText.setText(item.getSignature());

			return itemView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	
	class GetFriendListTask extends RestTask {

		public GetFriendListTask(Bundle args) {
			super(RESTs.OpenApiChat.UserRoster.class, args, false);
		}

		@Override
		protected void onResult(RestResult modelResult) {
			DebugUtils.e("GetFriendListTask.onResult");
			// The groups are cached and handed to ChatConn.fillRoster before the adapter is built,
			// so presence and online-count queries in the row views have a roster to consult.
			FriendListGroup[] friendGroups = modelResult.getArray(FriendListGroup.class);
			Cache.putArray(Cache.Key.FRIEND_GROUPS, friendGroups);
			mConn.fillRoster(friendGroups);
			
			mAdapter = new FriendsAdapter(friendGroups);
			mList.setAdapter(mAdapter);

			// Re-attached only after a successful result, which pairs with the removal in
			// reloadFriendList.
			mConn.addRosterListener(mRosterChangeListener);
			mConn.addChatMessageListener(mNewMessageListener);
			mConn.addFriendListChangeListener(mFriendListChangeListener);
		}
	}
	
    /**
     * One player is created with the fragment, prepared once in initBeep, reused for every alert
     * and released in onDestroy.
     */
    private final MediaPlayer mBeepPlayer = new MediaPlayer();

    private void initBeep() {
        try {
            mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mBeepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Rewinding on completion makes the next start() play the beep from its beginning.
            mBeepPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    try {
						mediaPlayer.seekTo(0);
					} catch (Exception e) {
						DebugUtils.e(e);
					}
                }
            });
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            mBeepPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            // The descriptor is closed once setDataSource has been given its fd, offset and
            // length.
            file.close();
            final float volume = 1.0f;
            mBeepPlayer.setVolume(volume, volume);
            // Preparation is synchronous. Any exception during setup is logged and not rethrown,
            // so the fragment still starts if the sound cannot load.
            mBeepPlayer.prepare();
        } catch (Exception e) {
        	DebugUtils.e(e);
        }
    }
	
    private void alertIncomingMessage() {
        // The alert is skipped when mActivity is null.
        if (mActivity != null) {
        	try {
        		AudioManager audioService = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
            	int ringerMode = audioService.getRingerMode();
            	// A normal ringer mode plays the beep, vibrate mode vibrates for 500 ms, and
            	// silent mode does neither.
            	if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    mBeepPlayer.start();
            	} else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            		Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(500L);
            	}

			} catch (Exception e) {
				DebugUtils.e(e);
			}
        }
    }

}
