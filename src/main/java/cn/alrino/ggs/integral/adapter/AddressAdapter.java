package cn.alrino.ggs.integral.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.alrino.ggs.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收货地址列表适配器: one row per address of GetUserLogisticsInfoList. A tap on a row chooses
 * that address; getLogisticsInfoId gives the chosen one's id.
 */
@SuppressLint("InflateParams")
public class AddressAdapter extends BaseAdapter {

	public Activity activity;
	public JSONArray array;
	/** Screen width in pixels; every row is at least as wide. */
	public int screenWidth;
	/** Position of the chosen address, -1 while none is chosen. */
	private int chosen = -1;

	public AddressAdapter(Activity activity, int screenWidth, JSONArray array) {
		this.activity = activity;
		this.screenWidth = screenWidth;
		this.array = array;
	}

	@Override
	public int getCount() {
		return array != null ? array.length() : 0;
	}

	@Override
	public Object getItem(int position) {
		JSONObject obj = null;
		try {
			obj = array.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 选中的收货地址的Id, null while no address is chosen.
	 */
	public String getLogisticsInfoId() {
		JSONObject obj = chosen >= 0 ? (JSONObject) getItem(chosen) : null;
		return obj != null ? obj.optString("LogisticsInfoId", null) : null;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.item_ship_address, null);
			convertView.setMinimumWidth(screenWidth);
			holder = new ViewHolder();
			holder.check = (RadioButton) convertView.findViewById(R.id.address_check);
			holder.consignee = (TextView) convertView.findViewById(R.id.address_consignee);
			holder.detail = (TextView) convertView.findViewById(R.id.address_detail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JSONObject obj = (JSONObject) getItem(position);
		if (obj != null) {
			holder.consignee.setText(obj.optString("Consignee") + "　" + obj.optString("Phone"));
			holder.detail.setText(obj.optString("DetailedAddress"));
		}
		holder.check.setChecked(position == chosen);

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chosen = position;
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	static class ViewHolder {
		RadioButton check;
		TextView consignee;
		TextView detail;
	}
}
