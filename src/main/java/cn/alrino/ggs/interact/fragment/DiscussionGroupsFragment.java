package cn.alrino.ggs.interact.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.data.BaseTask;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.RESTs;
import cn.alrino.ggs.data.RestTask;
import cn.alrino.ggs.fragment.BaseFragment;
import cn.alrino.ggs.interact.activity.GroupChatActivity;
import cn.alrino.ggs.interact.model.ChatMessage;
import cn.alrino.ggs.interact.model.ChatType;
import cn.alrino.ggs.interact.model.DiscussionGroup;
import cn.alrino.ggs.interact.model.FriendListGroup;
import cn.alrino.ggs.interact.model.RestResult;
import cn.alrino.ggs.interact.service.ChatConn;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.PersonalModel;
import cn.alrino.ggs.util.DebugUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Lists class groups from the friend roster together with the user's own chat rooms, marks rooms
 * with unread messages, and beeps or vibrates when a group message arrives.
 */
public class DiscussionGroupsFragment extends BaseFragment {
	private static final int REQUEST_CODE_GROUP_CHAT = 1;

	private ListView mList;
	private GroupsAdapter mAdapter;
	private ChatConn mConn;
	private PersonalModel mCurrentUser;
	
	/**
	 * One player per fragment, prepared once in initBeep and replayed for every incoming message.
	 */
	private final MediaPlayer mBeepPlayer = new MediaPlayer();
	
	public DiscussionGroupsFragment() {
		mConn = ChatConn.getInstance();
		mCurrentUser = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class)
				.getPersonalModel();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_groups, null);
		mList = (ListView) rootView.findViewById(R.id.list);
		mList.setEmptyView(rootView.findViewById(android.R.id.empty));
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DiscussionGroup group = mAdapter.getItem(position);
				
				// The room is joined before the chat screen opens.
				mConn.joinRoom(group.getRoomKey(), group.getCreatedUserOpenId());
				
				Intent intent = new Intent(mActivity, GroupChatActivity.class);
				intent.putExtra("group", group.getRaw().toString());
				startActivityForResult(intent, REQUEST_CODE_GROUP_CHAT);
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		reloadGroupList();
		initBeep();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case REQUEST_CODE_GROUP_CHAT:
			if (resultCode == Activity.RESULT_OK) {
				// GroupChatActivity returns the room key it showed. That room's unread mark is
				// cleared, and a type of -1 is broadcast for it, in contrast to the 1 sent per
				// received message.
				String groupId = data.getStringExtra("groupId");
				mAdapter.unmarkNewMessage(groupId);

				Intent intent
						= new Intent("cn.alrino.ggs.action.TYPE_MESSAGE_COUNT");
				intent.putExtra("msgType", "group");
				intent.putExtra("type", -1);
				intent.putExtra("from", groupId);
				mActivity.sendBroadcast(intent);
			}
			break;
		}
	}
	
	private ChatConn.ChatMessageListener mNewMessageListener = new ChatConn.ChatMessageListener() {
		@Override
		public void onMessageHappened(final ChatMessage message) {
			// Messages echoed back from the current user do not count as new.
			if (message.getChatType() == ChatType.GROUP
					&& !message.getFromUserId().equals(mCurrentUser.getPersonalID())) {
				// The adapter and views are only touched through View.post, so this runs on the
				// main thread whatever thread delivers the message.
				mList.post(new Runnable() {
					@Override
					public void run() {
						Intent intent
								= new Intent("cn.alrino.ggs.action.TYPE_MESSAGE_COUNT");
						intent.putExtra("msgType", "group");
						intent.putExtra("type", 1);	//1表示接收消息
						intent.putExtra("from",message.getToUserId());
						mActivity.sendBroadcast(intent);
						
						mAdapter.markNewMessage(message);
						System.out.println(message.getRaw().toString());
						DiscussionGroupsFragment.this.alertIncomingMessage();
					}
				});
			}
		}
	};
	
	private ChatConn.GroupListChangeListener mGroupListChangeListener = new ChatConn.GroupListChangeListener(){
		public void onGroupListChanged(){
			mList.post(new Runnable(){
					public void run(){
						DiscussionGroupsFragment.this.reloadGroupList();
					}
				});
		}
	};
	
	private void reloadGroupList() {
		DebugUtils.e("load group list");
		// An empty adapter goes in first so mAdapter is never null while the roster and room
		// requests run.
		mAdapter = new GroupsAdapter(new DiscussionGroup[0]);
		mList.setAdapter(mAdapter);
		// Listeners are removed here and re-added only in GetGroupListTask.onResult, so repeated
		// reloads never register them twice. Until then, incoming messages set no unread mark.
		mConn.removeChatMessageListener(mNewMessageListener);
		mConn.removeGroupListChangeListener(mGroupListChangeListener);
		Bundle args = new Bundle();
		args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		
		// Loading is chained: friend roster, then rooms of mine, then joining every room.
		mActivity.exec(new GetFriendListTask(args));
	}

	@Override
	public void onDestroy() {
		mConn.removeChatMessageListener(mNewMessageListener);
		mConn.removeGroupListChangeListener(mGroupListChangeListener);
		mBeepPlayer.release();
		super.onDestroy();
	}

	class GroupsAdapter extends BaseAdapter {
		LayoutInflater mInflater = LayoutInflater.from(mActivity);
		DiscussionGroup[] mGroups;
		
		GroupsAdapter(DiscussionGroup[] groups) {
			mGroups = groups;
		}
		
		/**
		 * A group message's recipient id is the room key. Every group with that key is marked, and
		 * the view refreshes only if one matched.
		 */
		void markNewMessage(ChatMessage message) {
			boolean dirty = false;
			String groupId = message.getToUserId();
			for (DiscussionGroup group : mGroups) {
				if (groupId.equals(group.getRoomKey())) {
					group.setHasNewMessage(true);
					dirty = true;
				}
			}
			if (dirty) notifyDataSetChanged();
		}
		
		/**
		 * groupId must not be null. The view is refreshed even when no group matches.
		 */
		void unmarkNewMessage(String groupId) {
			for (DiscussionGroup group : mGroups) {
				if (groupId.equals(group.getRoomKey())) {
					group.setHasNewMessage(false);
				}
			}
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mGroups.length;
		}
		@Override
		public DiscussionGroup getItem(int position) {
			return mGroups[position];
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DiscussionGroup item = getItem(position);
			View itemView
					= convertView == null
					? mInflater.inflate(R.layout.item_discussion_group, null)
					: convertView;
			TextView text
					= (TextView) itemView.findViewById(R.id.text);
			TextView newMessageText
					= (TextView) itemView.findViewById(R.id.newMessageText);
			
			text.setText(item.getRoomTitle());
			newMessageText.setVisibility(
					item.hasNewMessage() ? View.VISIBLE : View.INVISIBLE);
			
			return itemView;
		}
	}

	class JoinRoomTask extends BaseTask {
		DiscussionGroup[] mGroups;
		
		JoinRoomTask(DiscussionGroup[] groups) {
			mGroups = groups;
		}
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Cancellation is checked after each join, so a cancel takes effect between rooms,
			// never during one.
			for (DiscussionGroup group : mGroups) {
				mConn.joinRoom(group.getRoomKey(),
						group.getCreatedUserOpenId());
				if (isCancelled()) break;
			}
			return null;
		}
	}
	
	class GetFriendListTask extends RestTask {

		public GetFriendListTask(Bundle args) {
			super(RESTs.OpenApiChat.UserRoster.class, args, false);
		}

		@Override
		protected void onResult(RestResult modelResult) {
			DebugUtils.e("GetFriendListTask.onResult");
			// Class groups come from the friend roster, not from the room list, so the roster is
			// fetched first and handed on.
			FriendListGroup[] friendGroups
					= modelResult.getArray(FriendListGroup.class);
			
			Bundle args = new Bundle();
			args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
			args.putBoolean("iscontainmembers", true);
			
			mActivity.exec(
					new GetGroupListTask(args, friendGroups));
		}
		
	}
	
	class GetGroupListTask extends RestTask {
		FriendListGroup[] mFriendGroups;
		
		public GetGroupListTask(Bundle args, FriendListGroup[] friendGroups) {
			super(RESTs.OpenApiChatRoom.RoomsOfMine.class, args, false);
			
			mFriendGroups = friendGroups;
		}

		@Override
		protected void onResult(RestResult modelResult) {
			DebugUtils.e("GetGroupListTask.onResult");
			DiscussionGroup[] nonClassGroups
					= modelResult.getArray(DiscussionGroup.class);
			
			List<DiscussionGroup> allDiscussionGroups
				= new ArrayList<DiscussionGroup>();
			
			// Class groups always come before the user's other rooms in the list.
			for (FriendListGroup group : mFriendGroups) {
				if (group.isClassGroup()) {
					allDiscussionGroups.add(group.toDiscussionGroup());
				}
			}
			allDiscussionGroups.addAll(Arrays.asList(nonClassGroups));
			DiscussionGroup[] discussionGroups
					= allDiscussionGroups.toArray(new DiscussionGroup[0]);
			
			Cache.putArray(Cache.Key.DISCUSSION_GROUPS, discussionGroups);
			
			mAdapter = new GroupsAdapter(discussionGroups);
			mList.setAdapter(mAdapter);
			// Listeners are attached only once the real adapter is in place.
			mConn.addChatMessageListener(mNewMessageListener);
			mConn.addGroupListChangeListener(mGroupListChangeListener);
			
			mActivity.exec(new JoinRoomTask(discussionGroups));
		}
	}
	
	private void initBeep() {
		try {
			// While this activity is in front, the volume keys control the stream the beep plays
			// on.
			mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			
			mBeepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Rewinding after each playback lets the next start() play the beep from the
			// beginning.
			mBeepPlayer.setOnCompletionListener(
					new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							try {
								mp.seekTo(0);
							} catch (Exception e) {
								DebugUtils.e(e);
							}
						}
					});
			
			// A raw resource sits inside the package file, so its offset and length must be passed
			// along with the descriptor.
			AssetFileDescriptor file = getResources()
					.openRawResourceFd(R.raw.beep);
			mBeepPlayer.setDataSource(file.getFileDescriptor(),
					file.getStartOffset(), file.getLength());
			file.close();
			mBeepPlayer.setVolume(1.0f, 1.0f);
			mBeepPlayer.prepare();
		} catch (Exception e) {
			// Any failure is only logged. The player then stays unprepared, and start() in
			// alertIncomingMessage fails inside its own catch.
			DebugUtils.e(e);
		}
	}
	
	private void alertIncomingMessage() {
		// Messages can still arrive while the fragment has no activity. Then no alert is given.
		if (mActivity == null) return;
		try {
			AudioManager am
					= (AudioManager) mActivity
					.getSystemService(Activity.AUDIO_SERVICE);
			int ringMode = am.getRingerMode();
			
			// Normal ringer mode beeps, vibrate mode vibrates for 500 ms, and silent mode does
			// nothing.
			if (ringMode == AudioManager.RINGER_MODE_NORMAL) {
				mBeepPlayer.start();
			} else if (ringMode == AudioManager.RINGER_MODE_VIBRATE) {
				Vibrator vibrator
						= (Vibrator) mActivity
						.getSystemService(Activity.VIBRATOR_SERVICE);
				vibrator.vibrate(500);
			}
		} catch (Exception e) {
			DebugUtils.e(e);
		}
	}
}
