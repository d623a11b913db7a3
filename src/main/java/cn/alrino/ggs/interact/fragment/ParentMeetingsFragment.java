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
import cn.alrino.ggs.interact.activity.ParentMeetingChatActivity;
import cn.alrino.ggs.interact.model.ChatMessage;
import cn.alrino.ggs.interact.model.ChatType;
import cn.alrino.ggs.interact.model.FriendListGroup;
import cn.alrino.ggs.interact.model.ParentMeeting;
import cn.alrino.ggs.interact.model.RestResult;
import cn.alrino.ggs.interact.service.ChatConn;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.PersonalModel;
import cn.alrino.ggs.util.DebugUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ParentMeetingsFragment extends BaseFragment {

    private ChatConn mConn = ChatConn.getInstance();
    private ListView mList;
    private ParentMeetingAdapter mAdapter;
    private final MediaPlayer mBeepPlayer = new MediaPlayer();
    private final int REQUEST_CODE_PARENT_MEETING_CHAT = 1;
    private PersonalModel mCurrentUser;
    private boolean mReloadingList;

    public ParentMeetingsFragment() {
        // The fragment reads the logged-in user when it is constructed, so a LoginModel must
        // already be cached. Its personal ID is later used to ignore the user's own messages.
        mCurrentUser = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class).getPersonalModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_parent_meetings, null);
        mList = (ListView) rootView.findViewById(R.id.list);
        mList.setEmptyView(rootView.findViewById(android.R.id.empty));
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ParentMeeting parentMeeting = mAdapter.getItem(position);
                Intent intent = new Intent(mActivity, ParentMeetingChatActivity.class);
                // The meeting is passed as its raw JSON string, so the chat activity has to
                // rebuild the ParentMeeting from that text.
                intent.putExtra("parentMeeting", parentMeeting.getRaw().toString());
                DebugUtils.e("enter parent meeting chat: " + parentMeeting);
                startActivityForResult(intent, REQUEST_CODE_PARENT_MEETING_CHAT);
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reloadParentMeetingList();
        initBeep();
    }

    public void reloadParentMeetingList() {
        DebugUtils.e("load parent meeting list");
        if (!mReloadingList) {
            // Showing an empty adapter first keeps the stale list off screen while the requests
            // run. Both listeners are removed here and registered again only after the new adapter
            // is set, so a message cannot be marked on a list that is about to be replaced.
            mAdapter = new ParentMeetingAdapter(new ParentMeeting[0]);
            mList.setAdapter(mAdapter);
            mConn.removeChatMessageListener(mNewMessageListener);
            mConn.removeParentMeetingListChangeListener(mParentMeetingListChangeListener);
            Bundle args = new Bundle();
            args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
            args.putBoolean("iscontainmembers", true);
            // This starts a chain of tasks: roster, then parent meetings, then joining each room.
            // The listeners are re-registered at the end of that chain.
            mActivity.exec(new GetParentMeetingListTask(args));
        }
    }

    @Override
    public void onDestroy() {
        mConn.removeChatMessageListener(mNewMessageListener);
        mConn.removeParentMeetingListChangeListener(mParentMeetingListChangeListener);
        mBeepPlayer.release();
        super.onDestroy();
    }

    private void initBeep() {
        try {
            // The hardware volume keys then adjust the same stream the beep plays on.
            mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mBeepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mBeepPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    try {
                        // Rewinding on completion lets the next start() play the beep from the
                        // beginning.
                        player.seekTo(0);
                    } catch (Exception ignored) {
                        DebugUtils.e(ignored);
                    }
                }
            });
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            mBeepPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            file.close();
            mBeepPlayer.setVolume(1.0f, 1.0f);
            // Any failure while loading the beep is only logged. A later start() on an unprepared
            // player throws, and alertIncomingMessage catches and logs that.
            mBeepPlayer.prepare();
        } catch (Exception ignored) {
            DebugUtils.e(ignored);
        }
    }

    private void alertIncomingMessage() {
        if (mActivity != null) {
            try {
                AudioManager audioService = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
                int result = audioService.getRingerMode();
                // In normal ringer mode the beep plays, in vibrate mode the device vibrates for
                // 500 ms, and in silent mode nothing happens.
                if (result == AudioManager.RINGER_MODE_NORMAL) {
                    mBeepPlayer.start();
                } else if (result == AudioManager.RINGER_MODE_VIBRATE) {
                    Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(500L);
                }
            } catch (Exception e) {
                DebugUtils.e(e);
            }
        }
    }

    private ChatConn.ChatMessageListener mNewMessageListener = new ChatConn.ChatMessageListener() {
        @Override
        public void onMessageHappened(final ChatMessage message) {
            // Only parent-meeting messages from other users count. For these messages, getToUserId
            // holds the room key that markNewMessage compares with getRoomKey.
            if (message.getChatType() == ChatType.PARENT_MEETING && !message.getFromUserId().equals(mCurrentUser.getPersonalID())) {
                // The adapter update and the broadcast go through mList.post so they run on the UI
                // thread, where views and adapters may be changed.
                mList.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("cn.alrino.ggs.action.TYPE_MESSAGE_COUNT");
                        intent.putExtra("msgType", "parent");
                        // A type of 1 adds one unread message for this room. onActivityResult
                        // sends -1 for the same "from" once the chat is closed.
                        intent.putExtra("type", 1);
                        intent.putExtra("from", message.getToUserId());
                        mActivity.sendBroadcast(intent);
                        mAdapter.markNewMessage(message);
                        System.out.println(message.getRaw().toString());
                        alertIncomingMessage();
                    }
                });
            }
        }
    };

    private ChatConn.ParentMeetingListChangeListener mParentMeetingListChangeListener = new ChatConn.ParentMeetingListChangeListener() {
        @Override
        public void onParentMeetingListChanged(final String parentId) {
            mList.post(new Runnable() {
                @Override
                public void run() {
                    // A change to the meeting list rebuilds the whole list, and the listeners stay
                    // detached until the reload finishes.
                    reloadParentMeetingList();
                    alertIncomingMessage();
                    Intent intent = new Intent("cn.alrino.ggs.action.TYPE_MESSAGE_COUNT");
                    intent.putExtra("msgType", "parent");
                    intent.putExtra("from", parentId);
                    intent.putExtra("type", 1);
                    mActivity.sendBroadcast(intent);
                }
            });
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chat activity must return an Intent carrying "parentId" whenever it finishes with
        // RESULT_OK. Other results leave the unread marks and the counts unchanged.
        if (requestCode == REQUEST_CODE_PARENT_MEETING_CHAT && resultCode == Activity.RESULT_OK) {
            String parentId = data.getStringExtra("parentId");
            mAdapter.unmarkNewMessage(parentId);
            Intent intent = new Intent("cn.alrino.ggs.action.TYPE_MESSAGE_COUNT");
            intent.putExtra("msgType", "parent");
            intent.putExtra("from", parentId);
            intent.putExtra("type", -1);
            mActivity.sendBroadcast(intent);
        }
    }

    class ParentMeetingAdapter extends BaseAdapter {

        ParentMeeting[] mParentMeetings;
        /**
         * The inflater is taken from mActivity, so the adapter must only be created after the
         * fragment has its activity.
         */
        LayoutInflater mInflater = LayoutInflater.from(mActivity);

        ParentMeetingAdapter(ParentMeeting[] parentMeetings) {
            mParentMeetings = parentMeetings;
        }

        void markNewMessage(ChatMessage message) {
            boolean dirty = false;
            String parentId = message.getToUserId();
            for (ParentMeeting parentMeeting : mParentMeetings) {
                // Every meeting with a matching room key is marked. The list is redrawn only if at
                // least one of them matched.
                if (parentId.equals(parentMeeting.getRoomKey())) {
                    parentMeeting.setHasNewMessage(true);
                    dirty = true;
                }
            }
            if (dirty) {
                notifyDataSetChanged();
            }
        }

        void unmarkNewMessage(String parentMeetingId) {
            for (ParentMeeting parentMeeting : mParentMeetings) {
                if (parentMeetingId.equals(parentMeeting.getRoomKey())) {
                    parentMeeting.setHasNewMessage(false);
                }
            }
            // The list is redrawn even when no room key matched.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mParentMeetings.length;
        }

        @Override
        public ParentMeeting getItem(int position) {
            return mParentMeetings[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ParentMeeting item = getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_parent_meeting, null);
            }
            TextView text1 = (TextView) convertView.findViewById(R.id.text1);
            TextView text2 = (TextView) convertView.findViewById(R.id.text2);
            TextView text3 = (TextView) convertView.findViewById(R.id.text3);
            TextView text4 = (TextView) convertView.findViewById(R.id.text4);
            TextView newMessageText = (TextView) convertView.findViewById(R.id.newMessageText);
            text1.setText(item.getRoomTitle());
            text2.setText(item.getClassName());
            text3.setText(item.getStartTime() == null ? "" : formatMeetingTime(item));
            text4.setText(item.getStartTime() == null ? "" : item.isUnderway() ? "进行中" : "未进行");
            newMessageText.setVisibility(item.hasNewMessage() ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }

        private String formatMeetingTime(ParentMeeting meeting) {
            return new SimpleDateFormat("yyyy年M月d日 H:mm-").format(meeting.getStartTime())
                    + new SimpleDateFormat("H:mm").format(meeting.getEndTime());
        }
    }

    class GetParentMeetingListTask extends RestTask {

        public GetParentMeetingListTask(Bundle args) {
            super(RESTs.OpenApiChat.UserRoster.class, args, false);
        }

        @Override
        protected void onResult(RestResult modelResult) {
            DebugUtils.e("GetFriendListTask.onResult");
            // These are roster groups. Only the class groups among them are turned into meetings
            // in GetParentListTask.
            FriendListGroup[] friendGroups = modelResult.getArray(FriendListGroup.class);
            Bundle args = new Bundle();
            args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
            args.putBoolean("iscontainmembers", true);
            mActivity.exec(new GetParentListTask(args, friendGroups));
        }
    }

    class GetParentListTask extends RestTask {

        FriendListGroup[] mFriendGroups;

        public GetParentListTask(Bundle args, FriendListGroup[] friendGroups) {
            super(RESTs.OpenApiChatRoom.ParentMeetingRooms.class, args, false);
            mFriendGroups = friendGroups;
        }

        @Override
        protected void onResult(RestResult modelResult) {
            DebugUtils.e("GetGroupListTask.onResult");
            ParentMeeting[] nonClassGroups = modelResult.getArray(ParentMeeting.class);
            List<ParentMeeting> allDiscussionGroups = new ArrayList<ParentMeeting>();
            // Class groups from the roster come first in the list, followed by the rooms returned
            // by ParentMeetingRooms.
            for (FriendListGroup group : mFriendGroups) {
                if (group.isClassGroup()) {
                    allDiscussionGroups.add(group.toParentGroup());
                }
            }
            allDiscussionGroups.addAll(Arrays.asList(nonClassGroups));
            ParentMeeting[] parentMeetings = allDiscussionGroups.toArray(new ParentMeeting[0]);
            //保存讨论大组数组的全局的缓存中
            Cache.putArray(Cache.Key.DISCUSSION_GROUPS, parentMeetings);
            // The listeners are added only after the new adapter is in place, so incoming events
            // always update the current list.
            mAdapter = new ParentMeetingAdapter(parentMeetings);
            mList.setAdapter(mAdapter);
            mConn.addChatMessageListener(mNewMessageListener);
            mConn.addParentMeetingListChangeListener(mParentMeetingListChangeListener);
            // Every listed room is joined in the background so that its messages reach
            // mNewMessageListener.
            mActivity.exec(new JoinRoomTask(parentMeetings));
            mReloadingList = false;
        }
    }

    class JoinRoomTask extends BaseTask {

        ParentMeeting[] mParentMeetings;

        JoinRoomTask(ParentMeeting[] parentMeetings) {
            mParentMeetings = parentMeetings;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            for (ParentMeeting parentMeeting : mParentMeetings) {
                mConn.joinRoom(parentMeeting.getRoomKey(), parentMeeting.getCreatedUserOpenId());
                // Cancellation is checked only after each join returns, so the join in progress
                // always completes before the loop stops.
                if (isCancelled()) {
                    break;
                }
            }
            return null;
        }
    }
}
