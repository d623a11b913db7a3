/*
 * Lets the user type part of a name, lists every cached friend whose real name contains it, and
 * opens a one-on-one chat with the friend they tap. Each edit reruns searchFriend over the cached
 * friend groups and installs a fresh SearchResultAdapter on the list. The click listener reads
 * entries back through mAdapter, so it sees the same result set the list shows. Each entry pairs a
 * member with the group it was found in. That group supplies the row's second text line and the
 * class-group flag passed to the chat screen.
 */
package cn.alrino.ggs.interact.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.interact.model.FriendInfo;
import cn.alrino.ggs.interact.model.FriendListGroup;
import cn.alrino.ggs.util.TextUtils;
import cn.alrino.ggs.widget.ActionBar;

import com.loopj.android.image.SmartImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索好友 Activity
 *
 */
public class SearchFriendActivity extends BaseActivity {
    
    private EditText mSearchEdit;
    private ListView mList;
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    /**
     * Replaced on every text change. The item click listener reads from it, so it must stay the
     * adapter currently set on mList.
     */
    private SearchResultAdapter mAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_friend);
        
        mActionBar = (ActionBar)findViewById(R.id.actionBar);
        mSearchEdit = (EditText)findViewById(R.id.searchEdit);
        mList = (ListView)findViewById(android.R.id.list);
        
        mActionBar.setTitle("搜索好友");
        mActionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mActionBar.hideRightActionButton();
        
        // Searching in onTextChanged makes the list follow every edit, deletions included.
        // Clearing the field yields an empty result and so an empty list.
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                List<ResultEntry> result = searchFriend(s.toString());
                mAdapter = new SearchResultAdapter(result);
                mList.setAdapter(mAdapter);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the current result list. The entry's member becomes the
                // chat target, and its group decides the isClassGroup extra.
                ResultEntry entry = mAdapter.getItem(position);
                startActivity(new Intent(getContext(), OneOnOneChatActivity.class)
                        .putExtra("chatWith", entry.mMember.getRaw().toString())
                        .putExtra("isClassGroup", entry.mGroup.isClassGroup())
                );
                // Finishing removes the search screen, so leaving the chat goes back to whatever
                // screen opened the search.
                finish();
            }
        });
    }
    
    /**
     * Walks every cached friend group and adds one entry for each member whose real name contains
     * keyword as a case-sensitive substring. For example, "an" matches "Zhang" but not "Andy". A
     * member listed in two groups yields two entries, one with each group.
     */
    private List<ResultEntry> searchFriend(String keyword) {
        List<ResultEntry> result = new ArrayList<ResultEntry>();
        // 参数校验
        if (TextUtils.isEmpty(keyword)) {
            return result;
        }
        
        FriendListGroup[] friendGroups = Cache.getArray(Cache.Key.FRIEND_GROUPS, FriendListGroup.class);
        for (FriendListGroup group : friendGroups) {
            for (FriendInfo member : group.getGroupMembers(false, true)) {
                String name = member.getRealName();
                if (name.contains(keyword)) {
                    ResultEntry entry = new ResultEntry();
                    entry.mGroup = group;
                    entry.mMember = member;
                    result.add(entry);
                }
            }
        }
        return result;
    }
    
    /**
     * Pairs a matched member with the group it came from. searchFriend sets both fields directly.
     */
    static class ResultEntry {
        FriendListGroup mGroup;
        FriendInfo mMember;
    }
    
    class SearchResultAdapter extends BaseAdapter {
        
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        List<ResultEntry> mItems;
        
        SearchResultAdapter(List<ResultEntry> items) {
            mItems = items;
        }
        
        @Override
        public int getCount() {
            return mItems.size();
        }
        
        @Override
        public ResultEntry getItem(int position) {
            return mItems.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            // Ids are a constant 0. Clicks are resolved by position through getItem, never by id.
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is. Every view below is rewritten on each call, so
            // nothing from an earlier row stays visible.
            View itemView = (convertView == null ? mInflater.inflate(R.layout.item_friend, null) : convertView);
            
            SmartImageView avatarIcon = (SmartImageView)itemView.findViewById(R.id.icon);
            TextView userNameText = (TextView)itemView.findViewById(R.id.text);
            TextView presenceText = (TextView)itemView.findViewById(R.id.text2);
            TextView signatureText = (TextView)itemView.findViewById(R.id.text3);
            
            ResultEntry item = getItem(position);
            itemView.setTag(item);
            mImageLoader.displayImage(item.mMember.getFace(), avatarIcon);
            userNameText.setText(item.mMember.getRealName());
            // The presence line is hidden, and the third line shows the name of the group the
            // friend was found in.
            presenceText.setVisibility(View.GONE);
            signatureText.setText(item.mGroup.getGroupName());

            return itemView;
        }
        
    }
    
}
