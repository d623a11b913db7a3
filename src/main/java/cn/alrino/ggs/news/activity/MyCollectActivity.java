/*
 * Shows the user's saved items in a list with pull-to-refresh and load-more. Each request calls
 * GetPersonalCollect; the returned page lands in info, is flattened into one map per item in
 * mList, and feeds MyCollectAdapter. The first load and refresh rebuild mList and install a new
 * adapter. Load-more appends to mList, uses the last entry's collectID as its cursor, and stops
 * when a page comes back empty.
 */
package cn.alrino.ggs.news.activity;

import android.os.Bundle;
import android.view.View;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.news.model.PersonalCollect;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;
import cn.alrino.ggs.widget.CustomListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyCollectActivity extends BaseActivity {
	private CustomListView titleList;
	private MyCollectAdapter mAdapter;
	/**
	 * One map per saved item, keyed by field name. It is null until the first result arrives, so
	 * load-more depends on an earlier load having completed.
	 */
	List<Map<String, Object>> mList;
	private PersonalCollect[] info;

	/**
	 * Page size for refresh and load-more; the first load asks for 7 items instead.
	 */
	private int freshCount = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.title_fragment);

		mActionBar = (ActionBar) findViewById(R.id.actionBar);
		onConfigureActionBar(mActionBar);

		titleList = (CustomListView) findViewById(R.id.title_list);
		titleList.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshData();
			}
		});

		titleList.setOnLoadListener(new CustomListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadMoreData();
			}
		});

		loadData();
	}

	protected void onConfigureActionBar(ActionBar actionBar) {
		actionBar.setTitle("我的收藏");
		actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		actionBar.hideRightActionButton();
	}

	public void loadData() {
		Bundle args = new Bundle();
		args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		args.putInt("topCount", 7);
		SoapTask task = new SoapTask(WSDLs.PersonalCollect.GetPersonalCollect.class, args, true) {
			@Override
			protected void onResult(TipsModel modelResult) {
				info = modelResult.getArray(PersonalCollect.class);
				fillAdapter();
			}
		};
		exec(task);
	}

	public void refreshData() {
		Bundle args = new Bundle();
		args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		args.putInt("topCount", freshCount);
		SoapTask task = new SoapTask(WSDLs.PersonalCollect.GetPersonalCollect.class, args, false) {
			@Override
			protected JSONObject doInBackground(Void... params) {
				try {
					// Waits one second on the background thread before running the actual request.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return super.doInBackground(params);
			}

			@Override
			protected void onResult(TipsModel modelResult) {
				info = modelResult.getArray(PersonalCollect.class);
				fillAdapter();
				// fillAdapter has already installed a fresh adapter. Load-more is re-enabled here
				// because an earlier empty page may have turned it off.
				mAdapter.notifyDataSetChanged();
				titleList.onRefreshComplete();
				titleList.setCanLoadMore(true);
			}
		};

		exec(task);
	}

	public void loadMoreData() {
		Bundle args = new Bundle();
		args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		args.putInt("topCount", freshCount);
		// The cursor is the last loaded entry's collectID, 0 (from the start) while none is shown.
		// The cast unboxes, so the stored value must be an Integer.
		args.putInt("collectID", mList.isEmpty() ? 0 : (int) mList.get(mList.size() - 1).get("collectID"));
		SoapTask task = new SoapTask(WSDLs.PersonalCollect.GetPersonalCollect.class, args, false) {
			@Override
			protected JSONObject doInBackground(Void... params) {
				// 延时模拟数据加载
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return super.doInBackground(params);
			}

			@Override
			protected void onResult(TipsModel modelResult) {
				info = modelResult.getArray(PersonalCollect.class);
				// An empty page ends paging: load-more stays off until the next refresh turns it
				// back on.
				if (info.length != 0) {
					fillAdapter(info);
					mAdapter.notifyDataSetChanged();
					titleList.onLoadMoreComplete();
				} else {
					titleList.onLoadMoreComplete();
					UIUtils.toast("没有更多数据了。。");
					titleList.setCanLoadMore(false);
				}
			}
		};
		exec(task);
	}

	/**
	 * Rebuilds mList from info and sets a new adapter, dropping anything loaded before.
	 */
	public void fillAdapter() {
		mList = new ArrayList<Map<String, Object>>();
		for (PersonalCollect i : info) {
			Map<String, Object> mMap = new HashMap<String, Object>();
			mMap.put("CollectPic", i.getCollectPic());
			mMap.put("ShowPic", i.getShowPic());
			mMap.put("ShowName", i.getShowName());
			mMap.put("CreateTime", i.getCreateTime());
			mMap.put("CollectText", i.getCollectText());
			// Stored as the item's ID; loadMoreData reads it back as the next cursor.
			mMap.put("collectID", i.getID());
			mMap.put("CollectUrl", i.getCollectUrl());
			mList.add(mMap);
		}
		mAdapter = new MyCollectAdapter(this, mList);
		titleList.setAdapter(mAdapter);
	}

	/**
	 * Appends to the existing mList without creating an adapter; the caller then calls
	 * notifyDataSetChanged. The parameter shadows the info field.
	 */
	public void fillAdapter(PersonalCollect[] info) {

		for (PersonalCollect i : info) {
			Map<String, Object> mMap = new HashMap<String, Object>();
			mMap.put("CollectPic", i.getCollectPic());
			mMap.put("ShowPic", i.getShowPic());
			mMap.put("ShowName", i.getShowName());
			mMap.put("CreateTime", i.getCreateTime());
			mMap.put("CollectText", i.getCollectText());
			mMap.put("collectID", i.getID());
			mMap.put("CollectUrl", i.getCollectUrl());
			mList.add(mMap);
		}

	}
}
