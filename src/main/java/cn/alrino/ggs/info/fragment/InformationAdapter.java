/*
 * Binds article summary rows, each a string-keyed map, to item views showing icon, title, optional
 * subtitle and relative creation time. The subtitle is hidden when the row has no "NewTitle".
 * Tapping a row opens InformationActivity with the access token, type id and name, creation time
 * in epoch milliseconds, intro, picture, title and URL. finishReFresh looks up a CustomListView
 * with id title_list in the host activity and calls onRefreshComplete on it, so that activity's
 * layout must contain one.
 */
package cn.alrino.ggs.info.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.info.activity.InformationActivity;
import cn.alrino.ggs.util.DateUtils;
import cn.alrino.ggs.util.ImageLoaderUtils;
import cn.alrino.ggs.widget.CustomListView;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class InformationAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private List<Map<String, Object>> data = null;
	/**
	 * A FragmentActivity rather than a plain context, because the adapter starts activities and
	 * looks up views through it.
	 */
	private FragmentActivity mActivity;

	public InformationAdapter(FragmentActivity activity,
			List<Map<String, Object>> list) {
		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
		data = list;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// The row is fetched once for binding; the tap listener re-reads it by position when
		// clicked.
		Map<?, ?> map = data.get(position);
		ViewHolder holder;
		// Inflation and view lookups happen only for a fresh view; recycled views reuse the holder
		// stored in the tag.
		if (convertView == null) {
			convertView = mInflater
					.inflate(R.layout.information_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.title_icon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.title_sub = (TextView) convertView
					.findViewById(R.id.title_sub);
			holder.new_count = (Button) convertView
					.findViewById(R.id.new_count_label);
			holder.createTime = (TextView) convertView
					.findViewById(R.id.createTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ImageLoaderUtils.loaderImage(holder.icon,
				(String) map.get("RSSPic"));
		holder.title.setText((String) map.get("RSSTitle"));

		Object title = map.get("NewTitle");
		// The visibility is set both ways because a recycled view may arrive with its subtitle
		// hidden from an earlier row.
		if (title == null) {
			holder.title_sub.setVisibility(View.GONE);
		} else {
			holder.title_sub.setVisibility(View.VISIBLE);
			holder.title_sub.setText(map.get("NewTitle").toString());
		}

		// The row must hold a Date under "CreateTime", or the cast fails.
		String date = DateUtils.PrettyDateFormat.AGO.format((Date) map.get("CreateTime"));
		holder.createTime.setText(date);

		// The listener is replaced on each bind so a recycled view opens its current row.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Map<?, ?> map = (Map<?, ?>) getItem(position);

				Bundle extras = new Bundle();
				extras.putString("accesstoken",
						Cache.get(Cache.Key.ACCESS_TOKEN));
				extras.putString("RSSTypeID", (String) map.get("RSSTypeID"));
				extras.putString("RSSTypeName", (String) map.get("RSSTypeName"));
				// The Date is passed as its millisecond value because the extras carry it as a
				// long; a missing time throws here.
				extras.putLong("CreateTime", ((Date) map.get("CreateTime"))
						.getTime());
				extras.putString("RSSIntro", (String) map.get("RSSIntro"));
				extras.putString("RSSPic", (String) map.get("RSSPic"));
				extras.putString("RSSTitle", (String) map.get("RSSTitle"));
				extras.putString("ShowTextURL",
						(String) map.get("ShowTextURL"));

				Intent intent = new Intent(mActivity,
						InformationActivity.class);
				intent.putExtras(extras);
				mActivity.startActivity(intent);
			}
		});
		return convertView;
	}

	public void finishReFresh() {

		// Resolved from the activity on each call rather than held, so it finds whatever list that
		// layout currently shows.
		CustomListView mList = (CustomListView) mActivity
				.findViewById(R.id.title_list);
		mList.onRefreshComplete();
	}

	static class ViewHolder {

		private ImageView icon;
		private TextView title;
		private TextView title_sub;
		private Button new_count;
		private TextView createTime;
	}
}
