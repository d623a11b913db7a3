/*
 * Turns a list of maps, one per collected item, into rows for a list view, reusing row views
 * through a ViewHolder kept in each view's tag. Each row shows an avatar, a name, a relative time,
 * text passed through EmotionHandler, and the first picture with a picture-count badge. A tap
 * first marks the list with id title_list as done refreshing, then opens MyCollectDetailActivity
 * with the row's fields in a Bundle. A long press asks for confirmation and calls the
 * DeleteCollect SOAP service; on success the row is removed from the list the caller passed in,
 * which the adapter changes in place.
 */
package cn.alrino.ggs.news.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.dialog.ConfirmDialog;
import cn.alrino.ggs.dialog.EmotionHandler;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.util.DateUtils;
import cn.alrino.ggs.util.ImageLoaderUtils;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.CustomListView;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class MyCollectAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	/**
	 * Held by reference, so a deletion here also changes the caller's list; every map is read by
	 * the keys used in getView.
	 */
	private List<Map<String, Object>> data = null;
	private BaseActivity mActivity;

	public MyCollectAdapter(BaseActivity activity, List<Map<String, Object>> atList) {
		mActivity=activity;
		mInflater = LayoutInflater.from(activity);
		data = atList;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view asks for no rows.
		return data == null ? 0 : this.data.size();
	}

	@Override
	public Object getItem(int position) {
		return this.data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		View v = view;
		ViewHolder holder;

		// A new row is inflated and its child views looked up once; a recycled row brings its
		// holder back through the tag.
		if(v == null) {
			holder = new ViewHolder();
			v = mInflater.inflate(R.layout.my_collect_item, arg2, false);

			holder.personPic=(ImageView)v.findViewById(R.id.iv_person_pic);
			holder.personName=(TextView)v.findViewById(R.id.tv_person_name);
			holder.personTime=(TextView)v.findViewById(R.id.tv_person_time);
			holder.collectPic=(ImageView) v.findViewById(R.id.iv_collect_pic);
			holder.collectContent=(TextView) v.findViewById(R.id.tv_collect_content);
			holder.img_relativelayout=(RelativeLayout)v.findViewById(R.id.img_relativelayout);
			holder.img_count=(TextView)v.findViewById(R.id.img_count);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// Alpha runs from 0 to 255, so 50 leaves the badge background mostly see-through.
		holder.img_count.getBackground().setAlpha(50);
		// Hidden on every bind because a recycled row may still show the badge from an earlier
		// item; only an item with pictures turns it back on.
		holder.img_relativelayout.setVisibility(View.GONE);

		final Map<?, ?> map=(Map<?, ?>) getItem(position);

		// CreateTime must hold a Date or be absent, or the cast throws.
		Date date=this.data.get(position).get("CreateTime") == null ? null : (Date) this.data.get(position).get("CreateTime");
		final String time = DateUtils.PrettyDateFormat.AGO.format(date);

		ImageLoaderUtils.loaderImage(holder.personPic,map.get("ShowPic").toString());

		// CollectPic holds picture URLs separated by commas; an empty string means the item has no
		// picture.
		String url=map.get("CollectPic").toString();

		if(url.length()!=0){
			if(url.contains(",")){
				// For example, "a.jpg,b.jpg,c.jpg" splits into 3 parts and shows 共 3 张图片; split
				// drops trailing empty parts, so "a.jpg," counts 1.
				holder.img_count.setText("共 "+url.split(",").length+" 张图片");
			}else{
				holder.img_count.setText("共  1 张图片");
			}

			holder.img_relativelayout.setVisibility(View.VISIBLE);

			// several pictures: show only the first one
			if(map.get("CollectPic").toString().contains(",")){

				String[] pictureL = url.split(",");
				url=pictureL[0];
			}
		}
		if(url.length()!=0){
			mActivity.getResources().getDrawable(R.drawable.collect_img);
		}
		// With no pictures the empty string is passed, so the loader gets an empty URL for this
		// row.
		ImageLoaderUtils.loaderImage(holder.collectPic,url);

		holder.personName.setText(map.get("ShowName").toString());
		holder.collectContent.setText(EmotionHandler.parse(holder.collectContent,map.get("CollectText").toString()));
		holder.personTime.setText(time);

		// A collected article hands on its CollectUrl, and the detail screen shows that page; a
		// post shows these fields. Each value must be a String or null, or the cast throws.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finishReFresh();
				Bundle bundle = new Bundle();
				bundle.putString("personName", (String) map.get("ShowName"));
				bundle.putString("collectContent", (String)map.get("CollectText"));
				bundle.putString("personTime", time);
				bundle.putString("CollectPic", (String)map.get("CollectPic"));
				bundle.putString("ShowPic", (String)map.get("ShowPic"));
				// A missing CollectUrl is not equal to "" either, so it is still put, as null; the
				// detail screen reads null in both cases and shows the post layout.
				if (!"".equals(map.get("CollectUrl")))
					bundle.putString("CollectUrl", (String)map.get("CollectUrl"));
				Intent intent = new Intent(mActivity, MyCollectDetailActivity.class);
				intent.putExtras(bundle);
				mActivity.startActivity(intent);
			}
		});
		
		// Returning true consumes the long press so the click listener does not also open the
		// detail screen.
		v.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				new ConfirmDialog("删除收藏", new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Bundle bundle=new Bundle();
						bundle.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
						// collectID must be an Integer; a missing key fails when unboxed.
						bundle.putInt("collectID", (Integer) map.get("collectID"));
						mActivity.exec(new SoapTask(WSDLs.PersonalCollect.DeleteCollect.class, bundle, false){
							@Override
							protected void onResult(TipsModel modelResult) {
								super.onResult(modelResult);
								// The row is removed only when the service reports success, using
								// the position captured when this row was bound.
								if(modelResult.getBoo()){
									data.remove(position);
									// Makes the list view ask for the count again and rebind the
									// rows that remain.
									notifyDataSetChanged();
									UIUtils.toast("删除成功");
								}
							}
						});
					}
				}, null).show(mActivity.getSupportFragmentManager(), "dialog");
				return true;
			}
		});
		
		
		return v;
	}

	/**
	 * Looks up title_list in the hosting activity's layout and ends its refresh state; the
	 * activity must contain a CustomListView with that id.
	 */
	public void finishReFresh() {
		CustomListView titleList = (CustomListView)mActivity.findViewById(R.id.title_list);
		titleList.onRefreshComplete();
	}
	
	/**
	 * Caches the child views of one row so scrolling does not repeat findViewById.
	 */
	static class ViewHolder {
		private ImageView personPic;
		private TextView personName;
		private TextView personTime;
		private ImageView collectPic;
		private TextView collectContent;
		private RelativeLayout img_relativelayout;
		private TextView img_count;
	}
}
