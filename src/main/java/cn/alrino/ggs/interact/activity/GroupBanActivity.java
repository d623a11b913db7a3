/*
 * Lets the user pick members of a group and remove them. The group arrives as a JSON string in the
 * "group" extra, and a room-info request with members fills a checkable list that leaves out the
 * current user. Each row's checkbox stores its state on the FriendInfo object itself. The "删除"
 * button reads those flags back through the adapter, asks for confirmation, then runs BanTask.
 * BanTask removes members one by one through the REST API, sends a ban message for each member
 * that succeeded, and closes the screen.
 */
package cn.alrino.ggs.interact.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.BaseTask;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.RESTs;
import cn.alrino.ggs.data.RestOperation;
import cn.alrino.ggs.data.RestTask;
import cn.alrino.ggs.dialog.ConfirmDialog;
import cn.alrino.ggs.interact.model.ChatMessage;
import cn.alrino.ggs.interact.model.ChatMessageType;
import cn.alrino.ggs.interact.model.DiscussionGroup;
import cn.alrino.ggs.interact.model.FriendInfo;
import cn.alrino.ggs.interact.model.RestResult;
import cn.alrino.ggs.interact.service.ChatConn;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.PersonalModel;
import cn.alrino.ggs.util.DebugUtils;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;

import com.loopj.android.image.SmartImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * User can ban group member from this activity
 */
public class GroupBanActivity extends BaseActivity {
    /**
     * Read from the cached login model when the activity is constructed, so the login model must
     * already be in Cache before this screen opens. Used only to leave the current user out of the
     * list.
     */
    private PersonalModel mCurrentUser = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class).getPersonalModel();
    private ChatConn mConn = ChatConn.getInstance();
    private ImageLoader mImageLoader = ImageLoader.getInstance();

    private DiscussionGroup mGroup;
    private ListView mList;
    private ResultAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every later step reads mGroup. A missing extra or malformed JSON is therefore rethrown
        // as a RuntimeException, which stops creation instead of leaving mGroup null.
        try {
            String sts = getIntent().getExtras().getString("group");
            JSONObject st = new JSONObject(sts);
            mGroup = new DiscussionGroup(st);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        setContentView(R.layout.activity_group_ban);

        mActionBar = (ActionBar) findViewById(R.id.actionBar);
        mList = (ListView) findViewById(R.id.list);

        mActionBar.setTitle("删除成员");
        mActionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mActionBar.setRightTextActionButton("删除", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<FriendInfo> checkedMembers = new ArrayList<FriendInfo>();

                // mAdapter stays null until GetRoomInfoTask delivers its result. Pressing the
                // button before then counts zero items and shows the "no members selected" toast.
                int itemCount = mAdapter == null ? 0 : mAdapter.getCount();
                for (int i = 0 ; i < itemCount ; i++) {
                    FriendInfo item = mAdapter.getItem(i);
                    // The checked flag is written by the row checkbox listener in
                    // ResultAdapter.getView, so it survives row recycling and scrolling.
                    if (item.isChecked()) {
                        checkedMembers.add(item);
                    }
                }

                if (!checkedMembers.isEmpty()) {
                    // The count in the prompt is the size of the collected list, so three ticked
                    // rows ask about 3 members.
                    new ConfirmDialog("要从群组中删除所选的" + checkedMembers.size() +
                            "名成员么？", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The list is built when the button is pressed and captured here.
                            // Changing checkboxes while the dialog is open does not change which
                            // members are removed.
                            exec(new BanTask(checkedMembers));
                        }
                    }, null).show(mFragmentManager, "confirm-dialog");
                } else {
                    UIUtils.toast("没有选择成员");
                }
            }
        });

        // "iscontainmembers" set to true asks the server to include the member list, which
        // onResult turns into rows.
        Bundle args = new Bundle();
        args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
        args.putString("roomkey", mGroup.getRoomKey());
        args.putBoolean("iscontainmembers", true);
        exec(new GetRoomInfoTask(args));
    }

    /**
     * Processes the selected members sequentially on a background thread. mFailed records whether
     * any single member's request threw.
     */
    class BanTask extends BaseTask {
        List<FriendInfo> mMembers;
        boolean mFailed;

        BanTask(List<FriendInfo> members) {
            mMembers = members;
        }

        @Override
        protected void onPreExecute() {
            // Cancelling the loading dialog calls cancel(true). The loop below checks isCancelled
            // only after each member, so a member whose request is already under way still
            // finishes, and earlier removals are not undone.
            mActivity.setLoading(true, "正在删除所选成员…", new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Members are removed one request at a time. An exception in one request is logged and
            // does not stop the loop, and no ban message is sent for that member.
            for (FriendInfo member : mMembers) {
                DebugUtils.e("delete member " + member.getOpenid() + " from group " + mGroup);
                try {
//REST request
                    RestOperation rest = new RESTs.OpenApiChatRoom.DeleteMember();
                    rest.setParam("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
                    rest.setParam("roomkey", mGroup.getRoomKey());
                    rest.setParam("openid", member.getOpenid());
                    rest.invoke(Config.DEFAULT_REQUEST_TIME_OUT_SECONDS, TimeUnit.SECONDS);

                    // Runs only if invoke returned without throwing, so a member whose REST call
                    // failed is not sent a ban message.
                    ChatMessage ban = ChatMessage.newGroupShakeProtocol(ChatMessageType.GROUP_MEMBER_BAN, member.getOpenid(),
                            mGroup.getRoomKey(), mGroup.getRoomTitle());
                    mConn.sendMessage(ban, false);
                } catch (Exception e) {
                    mFailed = true;
                    DebugUtils.e(e);
                }

                if (isCancelled()) {
                    break;
                }
            }
            // onPostExecute ignores the result and relies only on mFailed.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // The screen closes whatever the outcome. With mFailed set, the toast says some
            // removals failed, without saying which ones.
            setLoading(false, null, null);
            UIUtils.toast(mFailed ? "部分成员删除失败" : "已将所选成员从群组中删除");
            finish();
        }
    }

    class GetRoomInfoTask extends RestTask {

        public GetRoomInfoTask(Bundle args) {
            super(RESTs.OpenApiChatRoom.GetRoomInfo.class, args, true, true, true);
        }

        @Override
        protected void onResult(RestResult modelResult) {
            DiscussionGroup group = modelResult.getObj(DiscussionGroup.class);
            List<FriendInfo> membersWithoutSelf = new ArrayList<FriendInfo>();
            FriendInfo[] members = group.getMembers();
            for (FriendInfo member : members) {
                // Compares each member's openid with the current user's personal ID, so the person
                // doing the removal never appears as a candidate.
                if (!member.getOpenid().equals(mCurrentUser.getPersonalID())) {
                    membersWithoutSelf.add(member);
                }
            }

            // A new adapter holds new FriendInfo objects from the response, so any earlier check
            // marks are dropped.
            mAdapter = new ResultAdapter(membersWithoutSelf.toArray(new FriendInfo[0]));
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

            // Rows are reused through convertView. Every field, including the checkbox state and
            // its listener, is rebound on each call so a recycled row shows no stale data.
            View itemView = convertView == null ? mInflater.inflate(R.layout.item_friend_checkable, null) : convertView;
            SmartImageView avatarIcon = (SmartImageView) itemView.findViewById(R.id.icon);
            TextView userNameText = (TextView) itemView.findViewById(R.id.text1);
            TextView signatureText = (TextView) itemView.findViewById(R.id.text2);
            CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.check);

            mImageLoader.displayImage(item.getFace(), avatarIcon);
            userNameText.setText(item.getRealName());
            signatureText.setText(item.getSignature());

            // A focusable child inside a ListView row keeps the row itself from receiving item
            // clicks.
            checkBox.setFocusable(false);
            // setChecked does not fire an OnClickListener, so restoring the saved state here never
            // writes back to the item. Only a real user click does that.
            checkBox.setChecked(item.isChecked());
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By the time onClick runs, the CheckBox has already toggled, so isChecked()
                    // gives the new state. For example, ticking an unticked box stores true.
                    boolean isChecked = ((CheckBox)v).isChecked();
                    item.setChecked(isChecked);
                }
            });

            return itemView;
        }
    }
}
