/*
 * Shows one category of articles in a paging list. When the activity is created, it requests the
 * first page using the category id, start RSSID and page size from the fragment arguments. It
 * turns the returned MyInformation array into string-keyed row maps and binds a new
 * InfoPaperAdapter. Each load-more event requests the next page starting after the last row's
 * RSSID, appends the rows to the same list and notifies the adapter, and an empty page switches
 * load-more off. loadMoreData reads mList, which first exists once the first page's result has
 * been bound.
 */
package cn.alrino.ggs.info.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.alrino.ggs.R;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.fragment.BaseFragment;
import cn.alrino.ggs.info.model.MyInformation;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;
import cn.alrino.ggs.widget.CustomListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class InfoPaperFragment extends BaseFragment {

	private String actionTitle;
	private CustomListView paper_list;
	private View paperView;
	private MyInformation[] info;
	private List<Map<String, Object>> mList;
	private InfoPaperAdapter mAdapter;

	DisplayImageOptions options;

	/**
	 * Titles the bar with the category name, makes the left button close the host activity and
	 * hides the right button.
	 */
	protected void onConfigureActionBar(ActionBar actionBar) {

		actionBar.setTitle(actionTitle);
		actionBar.setLeftActionButton(R.drawable.back,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mActivity.finish();
					}
				});
		actionBar.hideRightActionButton();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Read before anything else so the action bar title and each row's "RSSTypeName" come from
		// the same category name.
		actionTitle = getArguments().getString("RSSTypeName");
		paperView = inflater.inflate(R.layout.information_paper, null);
		paper_list = (CustomListView) paperView.findViewById(R.id.paper_list);

		paper_list
				.setOnLoadListener(new CustomListView.OnLoadMoreListener() {

					@Override
					public void onLoadMore() {
						// Paging is driven entirely by the list's load-more callback.
						loadMoreData();
					}
				});

		return paperView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load starts here, after onCreateView, because its result is bound to
		// paper_list.
		loadInformation();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Configured on every start, so coming back to this fragment restores its title and back
		// button.
		ActionBar actionBar = mActivity.getGGSActionBar();
		onConfigureActionBar(actionBar);
	}

	public void loadMoreData() {

		// With no rows there is no last RSSID to page from, so loading more is disabled instead of
		// sending a request.
		if (mList.size() <= 0) {
			paper_list.setCanLoadMore(false);
		} else {
			Bundle args = new Bundle();
			args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
			args.putString("RSSTypeID", getArguments().getString("RSSTypeID"));
			// The last row's RSSID is the paging cursor: if the list ends at RSSID 120, the
			// request carries 120 along with the same topCount page size.
			args.putInt("RSSID",
					(Integer) (mList.get(mList.size() - 1).get("RSSID")));
			args.putInt("topCount", getArguments().getInt("topCount"));
			mActivity
					.exec(new SoapTask(WSDLs.RSSInfo.GetRSSInfo.class, args,
							false) {

						@Override
						protected JSONObject doInBackground(Void... params) {
							try {
								// Waits one second on the background thread before running the
								// request itself.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							return super.doInBackground(params);
						}

						@Override
						protected void onResult(TipsModel modelResult) {

							MyInformation[] info = modelResult
									.getArray(MyInformation.class);
							// A non-empty page is appended and shown; an empty one ends the
							// loading indicator, shows a toast and stops further load-more events.
							if (info.length != 0) {
								fillAdapter(info);
								mAdapter.notifyDataSetChanged();
								paper_list.onLoadMoreComplete();
							} else {
								paper_list.onLoadMoreComplete();
								UIUtils.toast("没有更多数据了。。");
								paper_list.setCanLoadMore(false);
								mAdapter.notifyDataSetChanged();
							}
						}
					});
		}
	}

	public void loadInformation() {

		Bundle args = new Bundle();
		args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		args.putString("RSSTypeID", getArguments().getString("RSSTypeID"));
		args.putInt("RSSID", getArguments().getInt("RSSID"));
		args.putInt("topCount", getArguments().getInt("topCount"));
		mActivity.exec(new SoapTask(WSDLs.RSSInfo.GetRSSInfo.class, args,
				true) {

			@Override
			protected void onResult(TipsModel modelResult) {
				// Kept in a field because fillAdapter() reads the array from here instead of
				// taking a parameter.
				info = modelResult.getArray(MyInformation.class);
				fillAdapter();
			}
		});
	}

	/**
	 * Rebuilds the row list from scratch and binds a new adapter, discarding any rows loaded
	 * before.
	 */
	public void fillAdapter() {

		mList = new ArrayList<Map<String, Object>>();
		for (MyInformation i : info) {
			Map<String, Object> mMap = new HashMap<String, Object>();
			mMap.put("RSSTitle", i.getRSSTitle());
			mMap.put("RSSPic", i.getRSSPic());
			mMap.put("NewTitle", i.getNewTitle());
			mMap.put("RSSIntro", i.getRSSIntro());
			mMap.put("CreateTime", i.getCreateTime());
			mMap.put("ShowTextURL", i.getShowTextURL());
			mMap.put("RSSID", i.getRSSId());
			// Every row carries the category name so a tap can forward it to the detail screen.
			mMap.put("RSSTypeName", actionTitle);
			mList.add(mMap);
		}

		mAdapter = new InfoPaperAdapter(mActivity, mList);
		paper_list.setAdapter(mAdapter);
	}

	/**
	 * Appends to the existing mList, which the adapter shares, so the caller only needs
	 * notifyDataSetChanged; these rows carry no "NewTitle" key.
	 */
	public void fillAdapter(MyInformation[] info) {

		for (MyInformation i : info) {
			Map<String, Object> mMap = new HashMap<String, Object>();
			mMap.put("RSSTitle", i.getRSSTitle());
			mMap.put("RSSPic", i.getRSSPic());
			mMap.put("RSSIntro", i.getRSSIntro());
			mMap.put("CreateTime", i.getCreateTime());
			mMap.put("ShowTextURL", i.getShowTextURL());
			mMap.put("RSSID", i.getRSSId());
			mMap.put("RSSTypeName", actionTitle);
			mList.add(mMap);
		}
	}
}
