/*
 * Binds a JSON array of redeemed-goods records to list rows and, when a row is tapped, fetches
 * that record's shipping address and shows it in a popup. getView reuses row views by caching the
 * four child views as keyed tags, fills them from the record at that position, and attaches a
 * click listener that captures that record. The click sends the cached access token and the
 * record's "logisticsInfoId" to the user-logistics endpoint through HttpUtils.getState. The
 * callback builds the popup only when the reply's "success" flag is true.
 */
package cn.alrino.ggs.integral.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.util.Global;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.IDataListener;
import cn.alrino.ggs.util.ImageLoaderUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class MyGoodsAdapter extends BaseAdapter{
	
	/**
	 * Backing data: each element is a JSONObject read by getItem, and the array's length is the
	 * row count.
	 */
	public JSONArray array;

	public Activity activity;
	
	public MyGoodsAdapter(Activity activity, JSONArray array){
		this.activity = activity;
		this.array = array;
	}
	
	@Override
	public int getCount() {
		return array.length();
	}

	@Override
	public Object getItem(int positon) {
		JSONObject obj = null;
		try {
			obj = array.getJSONObject(positon);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("SimpleDateFormat")
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView icon;
		TextView name;
		TextView time;
		TextView type;
		
		// A new row is inflated once, and its child views are stored as tags keyed by their own
		// ids. Later binds of a recycled row read them back instead of searching the layout again.
		if(convertView == null){
			convertView = activity.getLayoutInflater().inflate(R.layout.my_goods_list, null);
			
			icon = (ImageView)convertView.findViewById(R.id.item_icon);
			name = (TextView)convertView.findViewById(R.id.item_name);
			time = (TextView)convertView.findViewById(R.id.item_time);
			type = (TextView)convertView.findViewById(R.id.item_order_type);
			
			convertView.setTag(R.id.item_icon,icon);
			convertView.setTag(R.id.item_name,name);
			convertView.setTag(R.id.item_time,time);
			convertView.setTag(R.id.item_order_type,type);
		}else{
			icon = (ImageView)convertView.getTag(R.id.item_icon);
			name = (TextView)convertView.getTag(R.id.item_name);
			time = (TextView)convertView.getTag(R.id.item_time);
			type = (TextView)convertView.getTag(R.id.item_order_type);
		}
		
		final JSONObject obj = (JSONObject) getItem(position);
		try {
			// Any failure while choosing the picture, such as a missing "goodUrl" key, falls back
			// to the placeholder image, so the rest of the row is still filled.
			try {
				// An empty "goodUrl" shows the placeholder; otherwise the value is appended to the
				// goods image host and loaded from there.
				if(obj.getString("goodUrl").equals("")){
					icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_large_no_image));
				}
				else{
					ImageLoaderUtils.loaderImage(icon, "http://goods.example/" + obj.getString("goodUrl"));
				}
			} catch (Exception e) {
				icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_large_no_image));
			}
			
			String value = obj.getString("expendGoodName");
			// Names longer than 20 characters are cut to 15 plus "...". A 25-character name
			// becomes 18 characters, while a name of exactly 20 stays whole.
			if(value.length() > 20)
				value = value.substring(0, 15) + "...";
			name.setText(value);
			
			// expendDate comes as /Date(millis+0800)/
			String milliseconds = obj.getString("expendDate").replace("/", "").replace("Date(", "").replace("+0800)", "");
			// Example: "/Date(1400000000000+0800)/" loses its slashes, then "Date(", then
			// "+0800)", leaving "1400000000000". That is parsed as epoch milliseconds and
			// formatted as year-month-day.
			time.setText(Global.getDate(new Date(Long.parseLong(milliseconds)), "yyyy-MM-dd"));
			String typeValue = obj.getString("orderType");
			// An "orderType" of "0" shows the awaiting-shipment label in blue and "1" the shipped
			// label in green; any other value shows the received label.
			if(typeValue.equals("0")){
				type.setText("待发货");
				type.setTextColor(Color.parseColor("#3498db"));
			}
			else if(typeValue.equals("1")){
				type.setText("已发货");
				type.setTextColor(Color.parseColor("#1abc9c"));
			}
			else{
				type.setText("已签收");
			}
				
		} catch (JSONException e) {
			// A missing key stops filling at that point and leaves the remaining views with their
			// earlier content.
			e.printStackTrace();
		}
		
		// A new listener is set on every bind, so a recycled row always acts on the record it
		// currently shows, captured as obj.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final View parentView = v;
				
				try {
					
					Map<String,String> params = new HashMap<String,String>();
					params.put("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
					params.put("logisticsInfoId", obj.getString("logisticsInfoId"));
					
					HttpUtils.getState(new Handler(), Config.API_URL + "/GgsInfomation/OpenApiIntegral/GetUserLogisticsInfoById", 
							params, new IDataListener() {
								
								@Override
								public void onCompleted(String data) {
									try {
										JSONObject obj = new JSONObject(data);
										// Nothing is shown when "success" is false. The "result"
										// field holds the address as a JSON string that is parsed
										// a second time.
										if(obj.getBoolean("success")){
											
											View v = activity.getLayoutInflater().inflate(R.layout.popup_address_info, null);  
											// The final true makes the popup focusable. It is
											// shown centered over the tapped row's window, and the
											// close view dismisses it.
											PopupWindow popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);  
											
											popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);  
											
											TextView close = (TextView) v.findViewById(R.id.close);  
											close.setOnClickListener(new View.OnClickListener() {  
												
												@Override  
												public void onClick(View v) {  
													popupWindow.dismiss();
												}  
											});
											
											JSONObject address = new JSONObject(obj.getString("result"));
											
											TextView info = (TextView)v.findViewById(R.id.info);
											// The text is the consignee and phone separated by a
											// full-width space, followed by the detailed address
											// on a new line.
											info.setText(address.getString("consignee")
													+ "　"
													+ address.getString("phone")
													+ "\r\n"
													+ address.getString("detailedAddress"));
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
					});
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});

		return convertView;
	}

}
