/*
 * Lists the members of one class and sends a friend request to the one the user picks. onCreate
 * sends the access token and the "classcode" extra through a LoadTask, and its onResult fills a
 * list of FriendInfo rows. A tap is refused with a toast when the member is the logged-in user or
 * is already in the cached friend groups. Otherwise a confirm dialog asks first, and confirming
 * sends a FRIEND_REQUEST message through the shared ChatConn instance.
 */
package cn.alrino.ggs.interact.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class AddFriendChooseFriendActivity extends BaseActivity {

    private ListView mList;

    private ResultAdapter mAdapter;
    
    /**
     * Shared instances, fetched once per activity: mConn carries the friend request and
     * mImageLoader loads the avatars.
     */
    private ChatConn mConn = ChatConn.getInstance();
    private ImageLoader mImageLoader = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_friend_choose_friend);

        mActionBar = (ActionBar) findViewById(R.id.actionBar);
        mList = (ListView) findViewById(R.id.list);

        mActionBar.setTitle("选择好友");
        mActionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddFriendChooseFriendActivity.this.finish();
            }
        });
        mActionBar.hideRightActionButton();

        final Bundle parms = new Bundle();
        parms.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
        // "classcode" is put on the intent by AddFriendChooseClassActivity when a class is tapped.
        parms.putString("classcode",
                getIntent().getStringExtra("classcode"));

        exec(new LoadTask(parms));
    }

    class LoadTask extends RestTask {

        public LoadTask(Bundle parms) {
            super(RESTs.OpenApiChat.FindFriends.class, parms, true);
        }

        @Override
        protected void onResult(RestResult result) {
            FriendInfo[] friends = result.getArray(FriendInfo.class);
            mAdapter = new ResultAdapter(friends);
            mList.setAdapter(mAdapter);
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    final FriendInfo item = mAdapter.getItem(position);
                    
                    // Compares the member's openid with the personal ID in the cached login model.
                    // A match ends the tap with a toast, before the friend-group check runs.
                    PersonalModel currentUser = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class).getPersonalModel();
                    if(item.getOpenid().equals(currentUser.getPersonalID())){
                        UIUtils.toast("不能添加自己为好友");
                        return;
                    }
                    
                    // The check uses whatever friend groups were last stored in Cache under
                    // FRIEND_GROUPS.
                    FriendListGroup[] friendGroups = Cache.getArray(Cache.Key.FRIEND_GROUPS, FriendListGroup.class);
                    if (FriendListGroup.contains(friendGroups,item.getOpenid())) {
                        UIUtils.toast("该好友已经在好友列表中, 无需添加");
                        return;
                    }
                    
                    // Nothing is sent until the dialog's confirm listener runs.
                    new ConfirmDialog("要将" + item.getDisplayName() + "添加为好友么？",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DebugUtils.e("send friend request: " + item.getOpenid());
                                    // The message is built from the request type and the target
                                    // openid. The toast then tells the user to wait for the other
                                    // side to accept.
                                    final ChatMessage request = ChatMessage.newFriendShakeProtocol(
                                            ChatMessageType.FRIEND_REQUEST, item.getOpenid());
                                    mConn.sendMessage(request, false);
                                    UIUtils.toast("已发送好友请求, 等待对方接受");
                                }
                            },null){}.show(mFragmentManager, "confirm-dialog");
                }
            });
        }
    }
    
    class ResultAdapter extends BaseAdapter{
        
        LayoutInflater mInflater = LayoutInflater.from(AddFriendChooseFriendActivity.this.getContext());
        FriendInfo[] mFriends;
        
        ResultAdapter(FriendInfo[] friends){
            this.mFriends = friends;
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
            // Every row reports id 0; clicks are resolved by position through getItem.
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are rebound in full: the avatar, name and signature are set on each
            // bind, and the second text line is hidden because this list shows no presence.
            final View itemView = convertView == null ? mInflater.inflate(R.layout.item_friend, null): convertView;
            SmartImageView avatarIcon = (SmartImageView) itemView.findViewById(R.id.icon);
            TextView userNameText = (TextView) itemView.findViewById(R.id.text);
            TextView presenceText = (TextView) itemView.findViewById(R.id.text2);
            TextView signatureText = (TextView) itemView.findViewById(R.id.text3);
            
            FriendInfo item = getItem(position);
            // The avatar URL from getFace is loaded by the universal image loader into the
            // SmartImageView.
            mImageLoader.displayImage(item.getFace(),avatarIcon);
            userNameText.setText(item.getDisplayName());
            presenceText.setVisibility(View.GONE);
            signatureText.setText(item.getSignature());
            
            return itemView;
        }
       
    }

}
