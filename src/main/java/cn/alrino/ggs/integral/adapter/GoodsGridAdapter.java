/*
 * Grid adapter for the points shop: each cell shows one good's image, name and price from a
 * JSONArray of goods. Tapping a cell opens GoodDetailActivity with that good's JSON. getView wraps
 * each element in a Good model to read its fields, and reuses cells through a ViewHolder kept as
 * the view's tag.
 */
package cn.alrino.ggs.integral.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.alrino.ggs.Options;
import cn.alrino.ggs.R;
import cn.alrino.ggs.integral.activity.GoodDetailActivity;
import cn.alrino.ggs.integral.model.Good;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分中心 : 积分商城中商品 gridView适配器
 *
 */
@SuppressLint("InflateParams")
public class GoodsGridAdapter extends BaseAdapter {

	private DisplayImageOptions options;
	/**
	 * Shared loader instance; display options come from Options.getListOptions() in the
	 * constructor.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	public Activity activity;
	public JSONArray array;
	
	public GoodsGridAdapter(Activity activity, JSONArray array) {
		this.activity = activity;
		this.array = array;
		options = Options.getListOptions();
	}
	
	@Override
	public int getCount() {
		// A null array gives an empty grid instead of an exception.
		return array != null ? array.length() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null when the position is out of range or the element is not an object; the
		// exception is swallowed silently.
		JSONObject obj = null;
		try {
			obj = array.getJSONObject(position);
		} catch (JSONException e) {}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView  = activity.getLayoutInflater().inflate(R.layout.items_goods_grid, null);
			holder.goodImage = (ImageView) convertView.findViewById(R.id.good_image);
			holder.goodsName = (TextView) convertView.findViewById(R.id.goods_name);
			holder.goodPrice = (TextView) convertView.findViewById(R.id.good_price);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		final JSONObject obj = (JSONObject)getItem(position);
		Good good = new Good(obj);
		// An empty image path shows the no-image placeholder; otherwise the path is appended to a
		// fixed server base and loaded asynchronously.
		if (good.getGoodImageUrl().equals("")) {
			holder.goodImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_large_no_image));
		} else {
			imageLoader.displayImage("http://bdp.appserver.example/" + good.getGoodImageUrl(), holder.goodImage, options);
		}
		holder.goodsName.setText(good.getGoodName());
		// The price string is shown as is with a currency suffix, so 120 shows as 120元.
		holder.goodPrice.setText(good.getGoodPrice() + "元");
		
		// A new listener is set on every bind, so a recycled cell opens the good it shows now.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, GoodDetailActivity.class);
				// The whole good goes over as a JSON string under the key data.
				intent.putExtra("data", obj.toString());
				activity.startActivity(intent);
			}
		});
		
		return convertView;
	}

	static class ViewHolder {
		ImageView goodImage;
		TextView goodsName;
		TextView goodPrice;
	}
}
