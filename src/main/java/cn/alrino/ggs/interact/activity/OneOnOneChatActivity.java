/*
 * One-on-one chat screen built on SharedChatActivity. onParseExtras reads the partner from the
 * "chatWith" JSON extra and reads the isClassGroup flag. The overridden hooks accept only messages
 * between the current user and the partner, load the last 30 stored records, and address outgoing
 * text, image and voice messages to the partner's openid. The action bar menu clears the local
 * history and, outside class groups, deletes the friend through a REST call. On success that call
 * unsubscribes from the partner and notifies the friend list. finish always reports the partner's
 * openid as the result.
 */
package cn.alrino.ggs.interact.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.alrino.ggs.R;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.DBHelper;
import cn.alrino.ggs.data.RESTs;
import cn.alrino.ggs.data.RestTask;
import cn.alrino.ggs.dialog.ActionBarDropDownMenu;
import cn.alrino.ggs.dialog.ConfirmDialog;
import cn.alrino.ggs.interact.model.ChatMessage;
import cn.alrino.ggs.interact.model.ChatType;
import cn.alrino.ggs.interact.model.FriendInfo;
import cn.alrino.ggs.interact.model.RestResult;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOnOneChatActivity extends SharedChatActivity {

	private FriendInfo mChatWith;

	private boolean mIsClassGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// mChatWith is set only in onParseExtras, so that hook must have run before super.onCreate
		// returns, or the check below fails.
		super.onCreate(savedInstanceState);
		
		// When the partner's JID is not online, a subscription request is sent using their openid.
		if (mConn.isOnline(mChatWith.getJID()) == false) {
			mConn.sendSubscription(mChatWith.getOpenid());
		}
	}
	
	@Override
	protected void onParseExtras(Bundle extras) {
		String jsonText = extras.getString("chatWith");
		JSONObject json;
		try {
			json = new JSONObject(jsonText);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		this.mChatWith = new FriendInfo(json);
		// Bundle.getBoolean returns false when the key is absent, so the delete-friend item is
		// shown by default.
		this.mIsClassGroup = extras.getBoolean("isClassGroup");
	}

	@Override
	protected boolean acceptMessage(ChatMessage message) {
		return ChatMessage.between(message, mCurrentUser.getPersonalID(), mChatWith.getOpenid());
	}
	
	@Override
	protected List<ChatMessage> getChatRecords() {
		return DBHelper.getInstance().getChatRecordsBetween(mChatWith.getOpenid(), mCurrentUser.getPersonalID(), 30);
	}

	@Override
	protected void sendTextMessage(String content) {
		ChatMessage message = ChatMessage.newTextMessage(ChatType.ONE_ON_ONE, mChatWith.getOpenid(), content);
		mConn.sendMessage(message, false);
	}
	
	@Override
	protected void sendImageMessage(byte[] fileData) {
		ChatMessage message = ChatMessage.newImageMessage(ChatType.ONE_ON_ONE, mChatWith.getOpenid(), fileData);
		mConn.sendMessage(message, false);
	}
	
	@Override
	protected void sendVoiceMessage(byte[] fileData, int duration) {
		ChatMessage message = ChatMessage.newVoiceMessage(ChatType.ONE_ON_ONE, mChatWith.getOpenid(), fileData, duration);
		mConn.sendMessage(message, false);
	}

	@Override
	protected void onConfigureActionBar(ActionBar actionBar) {
		actionBar.setTitle(mChatWith.getRealName());
		
		actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		actionBar.setRightIconActionButton(R.drawable.more, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final ActionBarDropDownMenu menu = new ActionBarDropDownMenu(getContext());
				
				// Friend deletion is offered only outside class groups; clearing the history is
				// always offered.
				if (mIsClassGroup == false) {
					menu.addMenuItem("删除好友", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new ConfirmDialog("确认删除当前好友么?", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Bundle args = new Bundle();
									args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
									args.putString("openid1", mCurrentUser.getPersonalID());
									args.putString("openid2", mChatWith.getOpenid());
									
									DelFriendTask task = new DelFriendTask(args, mChatWith.getOpenid());
									exec(task);
								}
							}, null).show(mFragmentManager, "confirm-dialog");
							// The menu closes as soon as the confirm dialog appears, whatever the
							// user answers.
							menu.dismiss();
						}
					});
				}
				
				menu.addMenuItem("删除聊天记录", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new ConfirmDialog("确认删除所有聊天记录么?", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Deletes the stored records for this pair and then empties the
								// visible list, so both stay in step.
								DBHelper.getInstance().clearChatRecords(mChatWith.getOpenid(), mCurrentUser.getPersonalID());
								clearList();
							}
						}, null).show(mFragmentManager, "confirm-dialog");
						menu.dismiss();
					}
				});
				
				menu.showAsDropDown(v);
			}
		});
	}
	
	class DelFriendTask extends RestTask {

		String mToUserId;
		
		public DelFriendTask(Bundle args, String toUserId) {
			super(RESTs.OpenApiChat.DelFriendEachOther.class, args, true);
			setModalMessage("正在删除好友…");
			this.mToUserId = toUserId;
		}

		@Override
		protected void onResult(RestResult modelResult) {
			// Runs only after the REST deletion returns. It drops the presence subscription, tells
			// listeners the friend list changed, and closes the chat.
			mConn.sendUnsubscription(mToUserId);
			mConn.notifyFriendListChanged();
			UIUtils.toast("删除成功");
			finish();
		}
		
	}

	@Override
	public void finish() {
		// Every exit path, including the back button and a successful deletion, returns RESULT_OK
		// with the partner's openid under "chatWithUserId".
		setResult(Activity.RESULT_OK, new Intent().putExtra("chatWithUserId", mChatWith.getOpenid()));
		super.finish();
	}

}
