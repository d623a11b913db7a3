/*
 * Shows a group's details and member list. The title, introduction and type come straight from the
 * JSON in the "group" extra. A room-info request with members then fills the list, which includes
 * the current user. Each row has an add-friend button, shown only for members who are neither the
 * current user nor in the cached friend groups. Confirming the button sends a friend request
 * message over the chat connection.
 */
package cn.alrino.ggs.interact.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.RESTs;
import cn.alrino.ggs.data.RestTask;
import cn.alrino.ggs.dialog.ConfirmDialog;
import cn.alrino.ggs.interact.model.ChatMessage;
import cn.alrino.ggs.interact.model.ChatMessageType;
import cn.alrino.ggs.interact.model.DiscussionGroup;
import cn.alrino.ggs.interact.model.FriendInfo;
import cn.alrino.ggs.interact.model.FriendListGroup;
import cn.alrino.ggs.interact.model.RestResult;
import cn.alrino.ggs.interact.service.ChatConn;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.PersonalModel;
import cn.alrino.ggs.util.DebugUtils;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;

import com.loopj.android.image.SmartImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class GroupDetailsActivity extends BaseActivity {
    /**
     * Read from the cached login model when the activity is constructed. getView uses it to hide
     * the add-friend button on the current user's own row.
     */
    private PersonalModel mCurrentUser = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class).getPersonalModel();
    private ChatConn mConn = ChatConn.getInstance();
    private ImageLoader mImageLoader = ImageLoader.getInstance();

    private DiscussionGroup mGroup;
    private TextView mNameText;
    private TextView mIntroductionText;
    private TextView mTypeText;
    private ListView mList;
    private ResultAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A missing extra or malformed JSON is rethrown as a RuntimeException, because every later
        // step reads mGroup.
        try {
            String sts = getIntent().getExtras().getString("group");
            JSONObject st = new JSONObject(sts);
            mGroup = new DiscussionGroup(st);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        setContentView(R.layout.activity_group_details);
        
        mActionBar = (ActionBar) findViewById(R.id.actionBar);
        mNameText = (TextView) findViewById(R.id.text1);
        mIntroductionText = (TextView) findViewById(R.id.text2);
        mTypeText = (TextView) findViewById(R.id.text3);
        mList = (ListView) findViewById(R.id.list);
        
        mActionBar.setTitle("群组资料");
        mActionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mActionBar.hideRightActionButton();
        
        // These header fields use the intent's copy of the group. The room-info response only
        // supplies the member list and does not refresh them.
        mNameText.setText(mGroup.getRoomTitle());
        mIntroductionText.setText(mGroup.getRoomIntroduction());
        mTypeText.setText("类型：" + mGroup.getRoomTypeName());

//REST request
        Bundle args = new Bundle();
        args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
        args.putString("roomkey", mGroup.getRoomKey());
        args.putBoolean("iscontainmembers", true);
        exec(new GetRoomInfoTask(args));
    }

    class GetRoomInfoTask extends RestTask {

        public GetRoomInfoTask(Bundle args) {
            super(RESTs.OpenApiChatRoom.GetRoomInfo.class, args, true);
        }

        @Override
        protected void onResult(RestResult modelResult) {
            DiscussionGroup group = modelResult.getObj(DiscussionGroup.class);
            // All returned members are listed, including the current user, whose row simply gets
            // no button.
            FriendInfo[] friends = group.getMembers();
            mAdapter = new ResultAdapter(friends);
            mList.setAdapter(mAdapter);
        }
    }

    class ResultAdapter extends BaseAdapter {
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        FriendInfo[] mFriends;

        ResultAdapter(FriendInfo[] friends) {
            mFriends = friends;
        }

        @Override
        public int getCount() {
            return mFriends.length;
        }

        @Override
        public FriendInfo getItem(int position) {
            return mFriends[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final FriendInfo item = getItem(position);

            // Rows are reused through convertView, so the button's visibility is set on every path
            // to avoid a recycled row keeping a stale state.
            View itemView = convertView == null ? mInflater.inflate(R.layout.item_group_details_friend, null) : convertView;
            SmartImageView avatarIcon = (SmartImageView) itemView.findViewById(R.id.icon);
            TextView userNameText = (TextView) itemView.findViewById(R.id.text1);
            TextView signatureText = (TextView) itemView.findViewById(R.id.text2);
            TextView addFriendButton = (TextView) itemView.findViewById(R.id.button);

            mImageLoader.displayImage(item.getFace(), avatarIcon);
            userNameText.setText(item.getRealName());
            signatureText.setText(item.getSignature());

            if (item.getOpenid().equals(mCurrentUser.getPersonalID())) {
                addFriendButton.setVisibility(View.INVISIBLE);
            } else {
                // The cached friend groups are read again for every row. A member whose openid
                // appears in any of them counts as an existing friend.
                FriendListGroup[] friendListGroups = Cache.getArray(Cache.Key.FRIEND_GROUPS, FriendListGroup.class);
                if (FriendListGroup.contains(friendListGroups, item.getOpenid())) {
                    // Only the visible branch sets a listener. A reused row may keep an old
                    // listener, but an INVISIBLE view does not receive clicks.
                    addFriendButton.setVisibility(View.INVISIBLE);
                } else {
                    addFriendButton.setVisibility(View.VISIBLE);
                    addFriendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //Show confirm dialog
                            new ConfirmDialog("要将" + item.getRealName() + "添加为好友么？", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DebugUtils.e("send friend request: " + item.getOpenid());

                                    //Send friend request
                                    ChatMessage request = ChatMessage.newFriendShakeProtocol(ChatMessageType.FRIEND_REQUEST, item.getOpenid());
                                    // The request goes out as soon as the dialog is confirmed. The
                                    // toast confirms only that it was sent, not that the other
                                    // user accepted it.
                                    mConn.sendMessage(request, false);
                                    UIUtils.toast("已发送好友请求, 等待对方接受");
                                }
                            }, null) {}.show(mFragmentManager, "confirm-dialog");
                        }
                    });
                }
            }

            return itemView;
        }
    }
}
