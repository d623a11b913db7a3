/*
 * Renders a list of article rows, each a string-keyed map holding "RSSTitle", "RSSPic",
 * "RSSIntro", "CreateTime", "ShowTextURL" and "RSSID", into inflated item views. getView reuses
 * recycled views through a ViewHolder kept as the view's tag, fills in title, relative time, image
 * and intro, and attaches two listeners per row. A tap opens InformationActivity with the row's
 * URL and type name when the URL is non-empty. A long press shows a confirmation dialog whose
 * confirm button sends a collect request for the row's RSSID through the host activity's exec and
 * toasts the outcome.
 */
package cn.alrino.ggs.info.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.dialog.ConfirmDialog;
import cn.alrino.ggs.info.activity.InformationActivity;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.util.DateUtils;
import cn.alrino.ggs.util.ImageLoaderUtils;
import cn.alrino.ggs.util.UIUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class InfoPaperAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	/**
	 * The caller's list is stored, not copied, so rows the caller appends appear after
	 * notifyDataSetChanged.
	 */
	private List<Map<String, Object>> data = null;
	private BaseActivity mActivity;

	public InfoPaperAdapter(BaseActivity activity,
			List<Map<String, Object>> list) {
		mInflater = LayoutInflater.from(activity);
		data = list;
		mActivity = activity;
	}

	/**
	 * Reads the RSSID of the final row, the same value InfoPaperFragment.loadMoreData takes from
	 * its own list; an empty list throws IndexOutOfBoundsException, and a missing key throws
	 * NullPointerException when unboxed.
	 */
	public int getLast() {
		return (Integer) data.get(data.size() - 1).get("RSSID");
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the list view can bind before data arrives.
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they are not stable across inserts.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Inflation and the findViewById lookups happen only for a fresh view; recycled views
		// reuse the cached holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.information_paper_item,
					parent, false);
			holder.paper_title = (TextView) convertView
					.findViewById(R.id.paper_title);
			holder.paper_time = (TextView) convertView
					.findViewById(R.id.paper_time);
			holder.paper_image = (ImageView) convertView
					.findViewById(R.id.paper_image);
			holder.paper_detail = (TextView) convertView
					.findViewById(R.id.paper_detail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The row must hold a Date under "CreateTime"; any other type fails the cast here.
		String date = DateUtils.PrettyDateFormat.AGO.format((Date) data.get(position).get("CreateTime"));
		holder.paper_title.setText((String) data.get(position).get("RSSTitle"));
		holder.paper_time.setText(date);
		ImageLoaderUtils.loaderImage(holder.paper_image, (String) data.get(
				position).get("RSSPic"));
		holder.paper_detail.setText((String) data.get(position).get("RSSIntro"));

		// Listeners are replaced on every bind so a recycled view always acts on its current
		// position, not the one it was first built for.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Map<?, ?> map = (Map<?, ?>) getItem(position);
				Bundle extras = new Bundle();
				extras.putString("ShowTextURL", (String) map.get("ShowTextURL"));
				extras.putString("RSSTypeName", (String) map.get("RSSTypeName"));
				// Rows with an empty URL still build the extras but open nothing.
				if (map.get("ShowTextURL").toString().length() != 0) {
					Intent intent = new Intent(mActivity,
							InformationActivity.class);
					intent.putExtras(extras);
					mActivity.startActivity(intent);
				}
			}
		});

		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				new ConfirmDialog("收藏资讯", new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The row is re-read at confirm time by position, so it reflects the list
						// as it is when the dialog is accepted.
						Map<?, ?> map = (Map<?, ?>) getItem(position);
						Bundle args = new Bundle();
						args.putString("accesstoken",
								Cache.get(Cache.Key.ACCESS_TOKEN));
						// Assumes RSSID was stored as an Integer; a missing value fails on
						// unboxing.
						args.putInt("RSSID", (Integer) map.get("RSSID"));
						mActivity.exec(new SoapTask(
								WSDLs.RSSInfo.RSSInfoCollect.class, args, false) {

							@Override
							protected void onResult(TipsModel modelResult) {
								super.onResult(modelResult);

								// On success a fixed toast is shown; otherwise the server's
								// message is shown instead.
								if (modelResult.getBoo()) {
									UIUtils.toast("收藏成功");
								} else {
									UIUtils.toast(modelResult.getMess());
								}
							}
						});
					}
				}, null).show(mActivity.getSupportFragmentManager(), "dialog");
				// Returning true consumes the long press, so the tap listener does not also fire
				// and open the article.
				return true;
			}
		});

		return convertView;
	}

	static class ViewHolder {
		private TextView paper_title;
		private TextView paper_time;
		private ImageView paper_image;
		private TextView paper_detail;
	}
}
