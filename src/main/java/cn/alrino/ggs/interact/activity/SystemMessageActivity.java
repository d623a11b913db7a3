/*
 * Shows the logged-in user's stored friend requests and group invitations in a list and lets the
 * user accept or refuse each one. onCreate loads the messages from DBHelper by the current user's
 * ID and hands them to MessageAdapter, whose rows tie one button to acceptance and the other to
 * refusal. Accepting starts AddFriendTask or AddMemberTask through exec, and their onResult sends
 * the chat-side reply over the shared ChatConn before removing the message through the adapter.
 * Refusing sends a refusal message directly and removes the message at once.
 */
package cn.alrino.ggs.interact.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.DBHelper;
import cn.alrino.ggs.data.RESTs;
import cn.alrino.ggs.data.RestTask;
import cn.alrino.ggs.interact.model.ChatMessage;
import cn.alrino.ggs.interact.model.ChatMessageType;
import cn.alrino.ggs.interact.model.RestResult;
import cn.alrino.ggs.interact.service.ChatConn;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.PersonalModel;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

public class SystemMessageActivity extends BaseActivity {
	private PersonalModel mCurrentUser;
	private ListView mList;
	private MessageAdapter mAdapter;
	private ChatConn mConn;
	private ImageLoader mImageLoader;
	
	/**
	 * The current user, chat connection and image loader are captured at construction, so a login
	 * model must already be cached before this activity is instantiated; onCreate and the click
	 * handlers all read mCurrentUser.
	 */
	public SystemMessageActivity() {
		mCurrentUser = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class)
				.getPersonalModel();
		mConn = ChatConn.getInstance();
		mImageLoader = ImageLoader.getInstance();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_message);
		
		mActionBar = (ActionBar) findViewById(R.id.actionBar);
		
		mList = (ListView) findViewById(android.R.id.list);
		// The empty view takes the list's place whenever the stored message list has no entries.
		mList.setEmptyView(findViewById(android.R.id.empty));
		
		mActionBar.setTitle("系统消息");
		mActionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mActionBar.hideRightActionButton();
		
		List<ChatMessage> messages = DBHelper.getInstance().getSystemMessages(
				mCurrentUser.getPersonalID());
		mAdapter = new MessageAdapter(messages);
		
		mList.setAdapter(mAdapter);
	}
	
	/**
	 * Wraps the list it is given rather than a copy, so remove changes the same list the rows are
	 * drawn from.
	 */
	class MessageAdapter extends BaseAdapter {
		LayoutInflater mInflater = LayoutInflater.from(getContext());
		List<ChatMessage> mMessages;
		
		MessageAdapter(List<ChatMessage> messages) {
			mMessages = messages;
		}
		
		@Override
		public int getCount() {
			return mMessages.size();
		}
		@Override
		public ChatMessage getItem(int position) {
			return mMessages.get(position);
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ChatMessage item = getItem(position);
			// Both click listeners are reassigned on every call, so a recycled row acts on the
			// message at its new position rather than the one it showed before.
			View itemView = convertView != null
					? convertView
					: mInflater.inflate(R.layout.item_system_message, null);
			ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
			TextView text = (TextView) itemView.findViewById(R.id.text);
			Button button1 = (Button) itemView.findViewById(R.id.button1);
			Button button2 = (Button) itemView.findViewById(R.id.button2);
			
			// Friend requests show the sender's face image loaded through ImageLoader; group
			// invites show a fixed group icon and append the group name. String.valueOf turns a
			// null sender name into the text "null" instead of throwing.
			switch (item.getType()) {
			case FRIEND_REQUEST:
				mImageLoader.displayImage(item.getFromUserFace(), icon);
				text.setText(new StringBuilder(String.valueOf(item.getFromUserName()))
					.append("请求添加您为好友")
					.toString());
				break;
			case GROUP_INVITE_REQUEST:
				icon.setImageResource(R.drawable.ic_discussion_group);
				text.setText(new StringBuilder(String.valueOf(item.getFromUserName()))
					.append("邀请您加入群组")
					.append(item.getGroupName())
					.toString());
				break;
			default:
				break;
			}
			
			// For a friend request the access token and both user IDs go to the mutual-add
			// endpoint; for a group invite a JSON member record (room key, current user's ID, not
			// a manager) is sent. The message is not removed here, only in the task's onResult.
			button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.getType() == ChatMessageType.FRIEND_REQUEST) {
						Bundle args = new Bundle();
						args.putString("accesstoken",
								Cache.get(Cache.Key.ACCESS_TOKEN));
						args.putString("openid1",
								item.getFromUserId());
						args.putString("openid2",
								item.getToUserId());
						exec(new AddFriendTask(args, item));
					} else if (item.getType() == ChatMessageType.GROUP_INVITE_REQUEST) {
						JSONObject jsonroommember = new JSONObject();
						try {
							jsonroommember.put("roomKey", item.getGroupId());
							jsonroommember.put("memberOpenId", mCurrentUser.getPersonalID());
							jsonroommember.put("isManager", false);
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
						
						Bundle args = new Bundle();
						args.putString("accesstoken",
								Cache.get(Cache.Key.ACCESS_TOKEN));
						args.putString("jsonroommember", jsonroommember.toString());
						exec(new AddMemberTask(args, item));
					}
				}
			});
			// Sends a refusal addressed to the original sender, with the group ID and name for
			// invites, and removes the message immediately without waiting for any reply.
			button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.getType() == ChatMessageType.FRIEND_REQUEST) {
						ChatMessage refusal = ChatMessage.newFriendShakeProtocol(
								ChatMessageType.FRIEND_REFUSE,
								item.getFromUserId());
						mConn.sendMessage(refusal, false);
					} else if (item.getType() == ChatMessageType.GROUP_INVITE_REQUEST) {
						ChatMessage refusal = ChatMessage.newGroupShakeProtocol(
								ChatMessageType.GROUP_INVITE_REFUSE,
								item.getFromUserId(), item.getGroupId(),
								item.getGroupName());
						mConn.sendMessage(refusal, false);
					}
					
					remove(item);
				}
			});
			
			return itemView;
		}
		
		/**
		 * Removes by object from the list and by ID from the database, then redraws; a message
		 * already gone from the list leaves it unchanged, but removeMessage is still called.
		 */
		private void remove(ChatMessage message) {
			mMessages.remove(message);
			DBHelper.getInstance().removeMessage(message.getId());
			notifyDataSetChanged();
		}
	}
	
	class AddFriendTask extends RestTask {
		ChatMessage mMessage;
		
		public AddFriendTask(Bundle args, ChatMessage message) {
			super(RESTs.OpenApiChat.AddFriendEachOther.class, args, true);
			setModalMessage("正在添加好友…");
			mMessage = message;
		}
		
		/**
		 * Runs once the server call returns a result: replies to the requester with an acceptance,
		 * sends a subscription for their ID, removes the request and signals that the friend list
		 * changed.
		 */
		@Override
		protected void onResult(RestResult modelResult) {
			ChatMessage acception = ChatMessage.newFriendShakeProtocol(
					ChatMessageType.FRIEND_ACCEPT, mMessage.getFromUserId());
			mConn.sendMessage(acception, false);
			mConn.sendSubscription(mMessage.getFromUserId());
			
			mAdapter.remove(mMessage);
			mConn.notifyFriendListChanged();
			
			UIUtils.toast("添加成功");
		}
	}
	
	class AddMemberTask extends RestTask {
		ChatMessage mMessage;
		
		public AddMemberTask(Bundle args, ChatMessage message) {
			super(RESTs.OpenApiChatRoom.AddMember.class, args, true);
			setModalMessage("正在加入群组…");
			mMessage = message;
		}
		
		/**
		 * Joins the invited group's chat room, removes the invitation and then closes the
		 * activity, whereas the friend case leaves it open.
		 */
		@Override
		protected void onResult(RestResult modelResult) {
			mConn.joinRoom(mMessage.getGroupId(), null);
			
			mAdapter.remove(mMessage);
			mConn.notifyGroupListChanged();
			
			UIUtils.toast("已加入群组");
			finish();
		}
	}
}
