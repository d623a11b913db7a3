/*
 * Group chat screen for a parent meeting, built on SharedChatActivity. It reads the meeting from
 * the "parentMeeting" JSON extra. It accepts only messages addressed to the meeting's room key and
 * loads the last 50 group records. Outgoing text, image and voice messages are sent to the room
 * key with the send flag set to true. Upper messages are enabled and limited to one sender type.
 * The right action button is hidden, and finish returns the room key as "parentId".
 */
package cn.alrino.ggs.interact.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.alrino.ggs.R;
import cn.alrino.ggs.data.DBHelper;
import cn.alrino.ggs.interact.model.ChatMessage;
import cn.alrino.ggs.interact.model.ChatType;
import cn.alrino.ggs.interact.model.ParentMeeting;
import cn.alrino.ggs.widget.ActionBar;

import java.util.List;

import org.json.JSONObject;

public class ParentMeetingChatActivity extends SharedChatActivity {

	private ParentMeeting mParentMeeting;

	@Override
	protected boolean isUpperMessageEnabled() {
		return true;
	}
	
	@Override
	protected boolean isUpperMessage(ChatMessage message) {
		// A message counts as upper only when its sender type is exactly 2.
		return message.getFromUserType() == 2;
	}
	
	@Override
	protected void onParseExtras(Bundle extras) {
		// Any failure, from a missing extra to malformed JSON, becomes a RuntimeException.
		try {
			String jsonText = extras.getString("parentMeeting");
			JSONObject json = new JSONObject(jsonText);
			mParentMeeting = new ParentMeeting(json);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void onConfigureActionBar(ActionBar actionBar) {
		actionBar.setTitle(mParentMeeting.getRoomTitle());
		
		actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		actionBar.hideRightActionButton();
	}

	@Override
	protected boolean acceptMessage(ChatMessage message) {
		// Matches on the recipient only, so any sender's message to this room is accepted.
		return message.getToUserId().equals(mParentMeeting.getRoomKey());
	}

	@Override
	protected List<ChatMessage> getChatRecords() {
		return DBHelper.getInstance().getChatRecordsOfGroup(mParentMeeting.getRoomKey(), 50);
	}
	
	@Override
	protected void sendTextMessage(String content) {
		ChatMessage message = ChatMessage.newTextMessage(ChatType.PARENT_MEETING, mParentMeeting.getRoomKey(), content);
		mConn.sendMessage(message, true);
	}

	@Override
	protected void sendImageMessage(byte[] fileData) {
		ChatMessage message = ChatMessage.newImageMessage(ChatType.PARENT_MEETING, mParentMeeting.getRoomKey(), fileData);
		mConn.sendMessage(message, true);
	}
	
	@Override
	protected void sendVoiceMessage(byte[] fileData, int duration) {
		ChatMessage message = ChatMessage.newVoiceMessage(ChatType.PARENT_MEETING, mParentMeeting.getRoomKey(), fileData, duration);
		mConn.sendMessage(message, true);
	}

	@Override
	public void finish() {
		// Every exit returns RESULT_OK with the room key under "parentId".
		setResult(Activity.RESULT_OK, new Intent().putExtra("parentId", mParentMeeting.getRoomKey()));
		super.finish();
	}

}
