/*
 * Shows the subscribed news feed: the subscribed types are fetched first, then the items of the
 * first type. Item 0 of that result goes into a header view and the rest into a list with
 * pull-to-refresh and load-more. Every callback shares two paging fields: infoTypeIndex (which
 * type is being read) and pageNumber (how many of its pages are shown). Each load-more request
 * asks for one page more than is shown and appends only the new tail; when a type runs short, the
 * index moves to the next type. Refresh restarts at the first type's first page, and a result code
 * of 20 from the subscribe screen reloads everything.
 */
package cn.alrino.ggs.info.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.fragment.BaseFragment;
import cn.alrino.ggs.info.activity.InformationActivity;
import cn.alrino.ggs.info.activity.MyInfomationActivity;
import cn.alrino.ggs.info.model.InformationType;
import cn.alrino.ggs.info.model.MyInformation;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.util.ImageLoaderUtils;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;
import cn.alrino.ggs.widget.CustomListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 首页-我的资讯
 */
public class InformationFragment extends BaseFragment {

	private View infoView;
	private ImageView imageView;
	private TextView titleTxt;
	private CustomListView titleList;
	private InformationType[] infoTypes;
	private InformationAdapter mAdapter;
	private ActionBar mActionBar;
	/**
	 * Pages of the current type already in the list. The next request asks for DEFAULT_TOP_COUNT
	 * times one more than this, and fillAdapter(MyInformation[]) skips the first DEFAULT_TOP_COUNT
	 * times this many items.
	 */
	private int pageNumber = 1;
	/**
	 * Position in infoTypes of the type being paged. It is -1 until the types arrive, which makes
	 * getRSSTypeID and getRssTypeName return the empty string; it can also pass the last type,
	 * with the same effect.
	 */
	private int infoTypeIndex = -1;
	/**
	 * Latest first-page result: item 0 feeds the header and the rest feed the list. When it is
	 * null or empty, the tab shows the no-subscription toast.
	 */
	private MyInformation[] info;
	private FrameLayout firstLayout;
	/**
	 * Rows for the list, one map per item keyed by server field names; fillAdapter() replaces it
	 * and fillAdapter(MyInformation[]) appends to it.
	 */
	List<Map<String, Object>> mList;
	DisplayImageOptions options;

	/**
	 * The subscribe button opens the subscription screen with request code 12; onActivityResult
	 * reloads when that screen answers with result code 20.
	 */
	protected void onConfigureActionBar(ActionBar actionBar) {
		actionBar.setTitle("我的资讯");
		actionBar.hideLeftActionButton();
		actionBar.setRightTextActionButton("订阅", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("from", "info");
				intent.setClass(mActivity, MyInfomationActivity.class);
				startActivityForResult(intent, 12);
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		infoView = inflater.inflate(R.layout.title_fragment, container, false);

		mActionBar = (ActionBar) infoView.findViewById(R.id.actionBar);
		onConfigureActionBar(mActionBar);
		titleList = (CustomListView) infoView.findViewById(R.id.title_list);
		// Pull-down runs reFreshData and reaching the list end runs loadMoreData; both read and
		// change the shared paging fields.
		titleList.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				reFreshData();
			}
		});

		titleList.setOnLoadListener(new CustomListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				loadMoreData();
			}
		});

		firstLayout = (FrameLayout) infoView.findViewById(R.id.first_item);
		imageView = (ImageView) infoView.findViewById(R.id.imageView);
		titleTxt = (TextView) infoView.findViewById(R.id.title);
		return infoView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Shows the toast each time the tab becomes visible with nothing loaded, including while
		// the first request is still running.
		if (isVisibleToUser && (this.info == null || info.length == 0)) {
			UIUtils.toast("还没有订阅任何资讯");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts the two-step load once the host activity exists; loadInformation casts that host
		// to MainActivity.
		loadInformation();
	}

	public void loadMoreData() {
		// An empty list means nothing was loaded, so load-more is switched off instead of sending
		// a request.
		if (mList.size() <= 0) {
			titleList.setCanLoadMore(false);
		} else {
			Bundle args = new Bundle();
			args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
			// Only -9 changes the lookup; this call reads the type at infoTypeIndex, and an index
			// past the last type gives the empty string, which ends paging.
			String infoTypeId = getRSSTypeID(infoTypeIndex);
			if ("".equals(infoTypeId)) {
				UIUtils.toast("没有更多数据了。。");
				titleList.onLoadMoreComplete();
			} else {
				args.putString("RSSTypeID", infoTypeId);
				// Each request counts from the type's first item, so it covers all shown pages
				// plus one. For example, with DEFAULT_TOP_COUNT 10 and pageNumber 1 it asks for
				// 20, and items 10 to 19 are the new ones.
				args.putInt("topCount", Config.DEFAULT_TOP_COUNT * (pageNumber + 1));
				mActivity.exec(new SoapTask(WSDLs.RSSInfo.GetRSSInfo.class, args, false) {
					@Override
					protected JSONObject doInBackground(Void... params) {
						try {
							// Delays the call by one second on the worker thread; an interrupt
							// only prints the trace, and the call still runs.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return super.doInBackground(params);
					}

					@Override
					protected void onResult(TipsModel modelResult) {
						// This local array shadows the info field, so the header item and the data
						// used by refresh stay as they were.
						MyInformation[] info = modelResult.getArray(MyInformation.class);
						if (info.length != 0) {
							// Appends only the items past the pages already shown to mList, which
							// the current adapter was built from, then notifies that adapter.
							fillAdapter(info);
							mAdapter.notifyDataSetChanged();
							titleList.onLoadMoreComplete();
							// A result shorter than the pages asked for means this type has no
							// more items, so the index moves on to the next type, none of which is
							// shown yet.
							if (info.length < ((pageNumber + 1) * Config.DEFAULT_TOP_COUNT)) {
								infoTypeIndex++;
								pageNumber = 0;
							} else {
								// Example with DEFAULT_TOP_COUNT 10 and pageNumber 1: 20 items
								// keep the type and make pageNumber 2. 14 items move to the next
								// type with pageNumber 0, so its request asks for 10 and appends
								// from index 0.
								pageNumber++;
							}
						} else {
							// An empty answer also advances the type, but load-more stays off
							// until a refresh or reload runs fillAdapter() again.
							infoTypeIndex++;
							titleList.onLoadMoreComplete();
							UIUtils.toast("没有更多数据了。。");
							titleList.setCanLoadMore(false);
							mAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}

	/**
	 * 刷新数据
	 */
	public void reFreshData() {
		Bundle args = new Bundle();
		args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		// Starts again from the first page of the first type, as the first load does.
		infoTypeIndex = 0;
		pageNumber = 1;
		// getRSSTypeID(1) reads infoTypeIndex, just reset to 0, so this asks for the first type;
		// if infoTypes is null or empty, the ID sent is the empty string.
		args.putString("RSSTypeID", getRSSTypeID(1));
		args.putInt("topCount", Config.DEFAULT_TOP_COUNT);
		mActivity.exec(new SoapTask(WSDLs.RSSInfo.GetRSSInfo.class, args, false) {
			@Override
			protected JSONObject doInBackground(Void... params) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return super.doInBackground(params);
			}

			@Override
			protected void onResult(TipsModel modelResult) {
				// Replaces info, so fillAdapter() rebuilds the header and list with a new adapter,
				// and the notify call then goes to that new adapter.
				info = modelResult.getArray(MyInformation.class);
				fillAdapter();
				mAdapter.notifyDataSetChanged();
				titleList.onRefreshComplete();
			}
		});
	}

	public void loadInformation() {
		Bundle args = new Bundle();
		args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		BaseActivity activity = mActivity;
		// The third SoapTask argument is true only while the info tab is the current tab; the cast
		// requires the host to be MainActivity.
		boolean isCurrentTab = ((MainActivity) mActivity).getCurrentTabId() == R.id.info;
		activity.exec(new SoapTask(WSDLs.RSSInfo.GetMyRSSType.class, args, isCurrentTab) {

			@Override
			protected void onResult(TipsModel modelResult) {
				// The item request is chained inside this callback because its type ID comes from
				// infoTypes.
				infoTypes = modelResult.getArray(InformationType.class);
				if (infoTypes != null && infoTypes.length > 0) {
					// Type names and IDs start from the first page of the first subscribed type.
					infoTypeIndex = 0;
					pageNumber = 1;
					Bundle args = new Bundle();
					args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
					// -9 makes getRSSTypeID return infoTypes[0]'s ID, still behind its range check
					// on infoTypeIndex.
					args.putString("RSSTypeID", getRSSTypeID(-9));
					args.putInt("topCount", Config.DEFAULT_TOP_COUNT * pageNumber);
					mActivity.exec(new SoapTask(WSDLs.RSSInfo.GetRSSInfo.class, args, true) {
						@Override
						protected void onResult(TipsModel modelResult) {
							info = modelResult.getArray(MyInformation.class);
							fillAdapter();
						}
					});
				} else {
					// no subscription left: nothing of the old feed stays
					info = null;
					showEmptyAdapter();
				}
			}

		});
	}

	/**
	 * 设置适配器数据
	 */
	public void fillAdapter() {
		// Item 0 is skipped because showFirstLayout shows it in the header, so a one-item result
		// leaves the list empty under the header.
		mList = new ArrayList<Map<String, Object>>();
		int index = 0;
		for (MyInformation i : info) {
			if (index == 0) {
				index++;
				continue;
			}
			Map<String, Object> mMap = new HashMap<String, Object>();
			mMap.put("RSSPic", i.getRSSPic());
			mMap.put("RSSTypeID", i.getRSSTypeID());
			mMap.put("RSSIndex", i.getRSSIndex());
			mMap.put("RSSIntro", i.getRSSIntro());
			mMap.put("NewTitle", i.getNewTitle());
			mMap.put("RSSTitle", i.getRSSTitle());
			mMap.put("NewCount", i.getNewCount());
			mMap.put("CreateTime", i.getCreateTime());
			mMap.put("ShowTextURL", i.getShowTextURL());
			// The loop runs before showFirstLayout, which may advance infoTypeIndex, so these rows
			// get the name of the type they were fetched for.
			mMap.put("RSSTypeName", getRssTypeName());
			mList.add(mMap);
		}
		showFirstLayout();
		// A new adapter is built on every fill, and load-more is turned back on, undoing any
		// earlier setCanLoadMore(false).
		mAdapter = new InformationAdapter(mActivity, mList);
		titleList.setAdapter(mAdapter);
		titleList.setCanLoadMore(true);
	}

	/**
	 * Hides the header, empties the rows and turns load-more off; mList is still null here if no
	 * fill ever ran.
	 */
	private void showEmptyAdapter() {
		firstLayout.setVisibility(View.GONE);
		if (mList != null && !mList.isEmpty()) {
			mList.clear();
		}
		mAdapter = new InformationAdapter(mActivity, mList);
		titleList.setAdapter(mAdapter);
		titleList.onLoadMoreComplete();
		titleList.setCanLoadMore(false);
	}

	/**
	 * 设置适配器数据
	 */
	public void fillAdapter(MyInformation[] info) {
		// Skips the DEFAULT_TOP_COUNT * pageNumber items already shown, so a result no longer than
		// that adds nothing. These rows carry RSSID but lack RSSTypeID, RSSIndex, NewTitle and
		// NewCount.
		for (int i = Config.DEFAULT_TOP_COUNT * pageNumber; i < info.length; i++) {
			MyInformation myInfo = info[i];
			Map<String, Object> mMap = new HashMap<String, Object>();
			mMap.put("RSSTitle", myInfo.getRSSTitle());
			mMap.put("RSSPic", myInfo.getRSSPic());
			mMap.put("RSSIntro", myInfo.getRSSIntro());
			mMap.put("CreateTime", myInfo.getCreateTime());
			mMap.put("ShowTextURL", myInfo.getShowTextURL());
			mMap.put("RSSTypeName", getRssTypeName());
			mMap.put("RSSID", myInfo.getRSSId());
			mList.add(mMap);
		}
	}

	private void showFirstLayout() {
		// The header shows item 0's picture and title; a click opens InformationActivity with that
		// item's fields, with CreateTime passed as milliseconds.
		if (info != null && info.length > 0) {
			final MyInformation firstInfo = info[0];
			firstLayout.setVisibility(View.VISIBLE);
			ImageLoaderUtils.loaderImage(imageView, firstInfo.getRSSPic());
			titleTxt.setTextColor(Color.WHITE);
			// Alpha 100 out of 255 makes the title background translucent over the image, behind
			// the white text.
			titleTxt.getBackground().setAlpha(100);
			titleTxt.setText(firstInfo.getRSSTitle());
			firstLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Bundle extras = new Bundle();
					extras.putString("RSSTypeName", getRssTypeName());
					extras.putLong("CreateTime", firstInfo.getCreateTime().getTime());
					extras.putString("RSSIntro", firstInfo.getRSSIntro());
					extras.putString("RSSPic", firstInfo.getRSSPic());
					extras.putString("RSSTitle", firstInfo.getRSSTitle());
					extras.putString("ShowTextURL", firstInfo.getShowTextURL());
					Intent intent = new Intent(mActivity, InformationActivity.class);
					intent.putExtras(extras);
					mActivity.startActivity(intent);
				}
			});

			// A first page shorter than DEFAULT_TOP_COUNT means this type is exhausted, so the
			// index moves on to the next type, none of which is shown yet.
			if (info.length < Config.DEFAULT_TOP_COUNT) {
				infoTypeIndex++;
				pageNumber = 0;
			}
		} else {
			firstLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 获取订阅名字
	 */
	private String getRssTypeName() {
		// Returns the empty string unless infoTypeIndex lies inside infoTypes.
		return infoTypes != null && infoTypes.length > infoTypeIndex && infoTypeIndex >= 0 ? infoTypes[infoTypeIndex].getRSSTypeName() : "";
	}

	/**
	 * 获取订阅列表里面的里面Id
	 */
	private String getRSSTypeID(int index) {
		// The argument only chooses between infoTypes[0] (when it is -9) and the type at
		// infoTypeIndex. Both paths return the empty string when infoTypeIndex is out of range.
		return infoTypes != null && infoTypes.length > infoTypeIndex && infoTypeIndex >= 0 ? (index == -9 ? infoTypes[0].getRSSTypeID() : infoTypes[infoTypeIndex].getRSSTypeID()) : "";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked, so any request code returning 20 reloads the types and
		// the feed.
		if (resultCode == 20) { // 订阅页面有更新
			loadInformation();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
