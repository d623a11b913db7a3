/*
 * List adapter over maps read by the keys RSSTypePic, RSSTypeName, NewTitle, IsSelect and
 * RSSTypeID. Each row shows an icon, a name, a subtitle and a button whose label and background
 * depend on IsSelect. Tapping a row opens InformationActivity without "ShowTextURL", so that
 * activity shows its fragment. Tapping the button calls addOrDelRss, which sends a delete or add
 * SOAP request. When the result arrives it removes the row, refreshes this adapter and the pager
 * adapter, sets a preference flag, and marks MyInfomationActivity as changed when "from" is
 * non-empty.
 */
package cn.alrino.ggs.info.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.BaseTask;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.info.fragment.OrderPagerAdapter;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.util.ImageLoaderUtils;
import cn.alrino.ggs.util.PrefUtils;

import java.util.List;
import java.util.Map;

public class MyInformationAdapter extends BaseAdapter
{
	private LayoutInflater mInflater = null;
	private List<Map<String, Object>> data = null;
	/**
	 * Shared across rows and reassigned on every getView call, so it refers to the most recently
	 * bound row.
	 */
	private ViewHolder holder = null;
	/**
	 * Preference flag set to true after any add or remove so other screens can tell the
	 * subscriptions changed.
	 */
	public static final String PREF_KEY_ORDERED_INFORMATION_CHANGED = "orderedInformationChanged";
	private BaseActivity mActivity;
	/**
	 * Must be set through setOrderAdapter before a request completes, because both onResult
	 * callbacks call notifyDataSetChanged on it.
	 */
	private OrderPagerAdapter orderAdapter;
	/**
	 * Only the three-argument constructor sets this; with the other one it stays null, so isChange
	 * is never set.
	 */
	private String from;
	static class ViewHolder
	{
		private ImageView icon;
		private TextView title;
		private TextView title_sub;
		private Button orderState;
	}
	public MyInformationAdapter(BaseActivity activity,List<Map<String, Object>> list)
	{
		this.mActivity = activity;
		this.mInflater = LayoutInflater.from(activity);
		this.data = list;
	}
	public MyInformationAdapter(BaseActivity activity,List<Map<String, Object>> list,String from)
	{
		this.mActivity = activity;
		this.mInflater = LayoutInflater.from(activity);
		this.data = list;
		this.from=from;
	}
	public OrderPagerAdapter getOrderAdapter() {
		return orderAdapter;
	}
	public void setOrderAdapter(OrderPagerAdapter orderAdapter) {
		this.orderAdapter = orderAdapter;
	}
	public int getCount()
	{
		// A null list counts as empty.
		return this.data == null ? 0 : this.data.size();
	}
	public Object getItem(int position)
	{
		return this.data.get(position);
	}
	public long getItemId(int position)
	{
		return position;
	}
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.my_information_item, parent, false);
			holder.icon = (ImageView)convertView.findViewById(R.id.title_icon);
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.title_sub = (TextView) convertView.findViewById(R.id.title_sub);
			holder.orderState = (Button) convertView.findViewById(R.id.btn_is_order);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		// Values are cast to String, and IsSelect is cast to boolean, so that entry must be a
		// Boolean; a missing one fails when unboxed.
		ImageLoaderUtils.loaderImage(holder.icon, (String)this.data.get(position).get("RSSTypePic"));
		holder.title.setText((String)this.data.get(position).get("RSSTypeName"));
		holder.title_sub.setText((String)this.data.get(position).get("NewTitle"));
		String strState;
		int i;
		// A selected entry gets the "退订" label with btn_order_n; an unselected one gets "订阅" with
		// btn_order_y.
		if((boolean)this.data.get(position).get("IsSelect")){
			strState = "退订";
		}
		else
			strState = "订阅";

		if((boolean)this.data.get(position).get("IsSelect")){
			i = R.drawable.btn_order_n;
		}
		else{
			i = R.drawable.btn_order_y;
		}
		holder.orderState.setText(strState);
		holder.orderState.setBackgroundResource(i);
		// Listeners are attached again on each bind so that a recycled view acts on its current
		// position.
		convertView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {

				Map<?, ?> map = (Map<?, ?>) getItem(position);
				Bundle b = new Bundle();
				b.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
				b.putString("RSSTypeID", (String) map.get("RSSTypeID"));
				b.putString("RSSTypeName", (String)map.get("RSSTypeName"));
				b.putInt("RSSID", 0);

				// RSSID 0 and topCount 9 are fixed, and no "ShowTextURL" is passed, so
				// InformationActivity opens its fragment.
				b.putInt("topCount", 9);
				Intent intent = new Intent(mActivity,InformationActivity.class);
				intent.putExtras(b);
				mActivity.startActivity(intent);
			}
		});
		holder.orderState.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addOrDelRss(position,holder);
			}
		});
		return convertView;
	}
	@SuppressWarnings("unchecked") 
	public void addOrDelRss(final int position,ViewHolder holder)
	{
		BaseTask bt;
		// Picks the delete or add service by the row's current IsSelect value; both send the
		// access token and RSSTypeID.
		final Map<?, ?> mMap = (Map<?, ?>) getItem(position);
		String rssTypeId = (String) mMap.get("RSSTypeID");
		Bundle args = new Bundle();
		args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		args.putString("RSSTypeID", rssTypeId);
		if((boolean)mMap.get("IsSelect"))
		{
			bt = new SoapTask(WSDLs.RSSInfo.DetetePersonalRSSType.class,args,false)
			{
				@Override
				protected void onResult(TipsModel modelResult)
				{
					// The row is removed by identity from the shared list, so it disappears from
					// this list once the request completes.
					data.remove(mMap);
					MyInformationAdapter.this.notifyDataSetChanged();
					orderAdapter.notifyDataSetChanged();
					// commit writes the flag synchronously before continuing.
					PrefUtils.varsPrefs().edit().putBoolean(MyInformationAdapter.PREF_KEY_ORDERED_INFORMATION_CHANGED, true).commit();
					// With a non-empty "from", the hosting activity must be a MyInfomationActivity
					// or this cast fails.
					if(from!=null && !("".equals(from))){
						((MyInfomationActivity)mActivity).isChange=true;
					}
				}
			};
		}
		else
		{
			bt = new SoapTask(WSDLs.RSSInfo.AddPersonalRSSType.class,args,false)
			{
				@Override
				protected void onResult(TipsModel modelResult)
				{
					// Like the delete branch, a successful add also takes the row out of this
					// list.
					data.remove(mMap);
					MyInformationAdapter.this.notifyDataSetChanged();
					orderAdapter.notifyDataSetChanged();
					PrefUtils.varsPrefs().edit().putBoolean(MyInformationAdapter.PREF_KEY_ORDERED_INFORMATION_CHANGED, true).commit();
					if(from!=null && !("".equals(from))){
						((MyInfomationActivity)mActivity).isChange=true;
					}

				}
			};
		}
		// The activity runs the task, and the onResult override above is invoked when it finishes.
		this.mActivity.exec(bt);
	}
}
