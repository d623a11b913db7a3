/*
 * Lets the user search schools by keyword and pick one to continue adding a friend. performSearch
 * reads the keyword box and, when it is not empty, runs a SearchTask with the cached access token.
 * The task's onResult wraps the returned SchoolInfo array in a new ResultAdapter, wires item
 * clicks and shows the list. Tapping a row starts AddFriendChooseClassActivity with that school's
 * code as the "schoolcode" extra. The adapter and click listener are replaced on every successful
 * search, so the listener reads the current result set.
 */
package cn.alrino.ggs.interact.activity;

import android.content.Intent;
import android.os.Bundle;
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
import cn.alrino.ggs.data.RESTs;
import cn.alrino.ggs.data.RestTask;
import cn.alrino.ggs.interact.model.RestResult;
import cn.alrino.ggs.interact.model.SchoolInfo;
import cn.alrino.ggs.util.TextUtils;
import cn.alrino.ggs.widget.ActionBar;

public class AddFriendSearchSchoolActivity extends BaseActivity {

	private EditText mKeywordEdit;
	private ListView mList;
	private ResultAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friend_search_school);
		mActionBar = (ActionBar) findViewById(R.id.actionBar);
		mKeywordEdit = (EditText) findViewById(R.id.keywordEdit);
		mList = (ListView) findViewById(R.id.list);
		mActionBar.setTitle("查找学校");
		mActionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mActionBar.hideRightActionButton();
	}

	/**
	 * The View parameter matches the signature Android uses for click handlers declared in a
	 * layout. An empty keyword does nothing: no request is sent and the list keeps its previous
	 * results.
	 */
	public void performSearch(View v) {
		String keyword = mKeywordEdit.getText().toString();
		if (TextUtils.isEmpty(keyword) == false) {
			Bundle args = new Bundle();
			args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
			args.putString("match", keyword);
			exec(new SearchTask(args));
		}
	}

	class SearchTask extends RestTask {

		public SearchTask(Bundle args) {
			super(RESTs.OpenApiChat.SchoolList.class, args, true);
		}

		@Override
		protected void onResult(RestResult modelResult) {
			SchoolInfo[] schools = modelResult.getArray(SchoolInfo.class);
			mAdapter = new ResultAdapter(schools);
			mList.setAdapter(mAdapter);
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The position indexes mAdapter, which is the adapter built in this same
					// onResult call, so the tapped row and the school match.
					SchoolInfo item = mAdapter.getItem(position);
					startActivity(new Intent(getContext(),
							AddFriendChooseClassActivity.class).putExtra(
							"schoolcode", item.getSchoolCode()));
				}
			});
			// The empty view is attached only after a result arrives, so it can appear only once a
			// search has completed with no schools.
			mList.setEmptyView(findViewById(android.R.id.empty));
			mList.setVisibility(View.VISIBLE);
		}
	}

	class ResultAdapter extends BaseAdapter {
		LayoutInflater mInflater = LayoutInflater
				.from(AddFriendSearchSchoolActivity.this.getContext());
		SchoolInfo[] mSchools;

		ResultAdapter(SchoolInfo[] schools) {
			mSchools = schools;
		}

		@Override
		public int getCount() {
			return mSchools.length;
		}

		@Override
		public SchoolInfo getItem(int position) {
			return mSchools[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a null convertView inflates the platform two-line layout, and any
			// other convertView is refilled in place.
			convertView = convertView == null ? mInflater.inflate(
					android.R.layout.simple_list_item_2, null) : convertView;
			SchoolInfo item = getItem(position);
			TextView text1 = (TextView) convertView
					.findViewById(android.R.id.text1);
			TextView text2 = (TextView) convertView
					.findViewById(android.R.id.text2);
			text1.setText(item.getSchoolName());
			// The three area names are joined with no separator, so parts A, B and C show as ABC.
			text2.setText(item.getN1AreaName() + item.getN2AreaName()
					+ item.getAreaName());
			return convertView;
		}
	}
}
