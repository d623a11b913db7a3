/*
 * Outer list adapter for the points rules screen: one row per rule type, showing the type name and
 * a nested FullScreenListView. Each nested list takes the prebuilt adapter at the same position in
 * adapterList. Rows and adapters are matched only by position, so array and adapterList must have
 * the same length and order.
 */
package cn.alrino.ggs.integral.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.widget.FullScreenListView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的积分规则类型listView 
 *
 */
@SuppressLint("InflateParams")
public class IntegralRuleTypeAdapter extends BaseAdapter {

	public Activity activity;
	public JSONArray array;
	/**
	 * Needs a non-null adapter at every position of array; MyIntegralRuleActivity creates this
	 * adapter only after every slot is filled.
	 */
	List<BaseAdapter> adapterList;

	public IntegralRuleTypeAdapter(Activity activity, JSONArray array, List<BaseAdapter> adapterList) {
		this.activity = activity;
		this.array = array;
		this.adapterList = adapterList;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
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
	public int getCount() {
		return array.length();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.item_integral_type_layout, null);
			holder = new ViewHolder();
			holder.typeName = (TextView)convertView.findViewById(R.id.integral_type_item);
			holder.itemList = (FullScreenListView)convertView.findViewById(R.id.item_type_list);
			
			// The two views are cached as separate keyed tags rather than as a holder object; the
			// else branch rebuilds a holder from those tags.
			convertView.setTag(R.id.integral_type_item, holder.typeName);
			convertView.setTag(R.id.item_type_list, holder.itemList);
		} else {
			holder = new ViewHolder();
			holder.typeName = (TextView)convertView.getTag(R.id.integral_type_item);
			holder.itemList = (FullScreenListView)convertView.getTag(R.id.item_type_list);
		}
		
		try {
			JSONObject obj = (JSONObject)getItem(position);
			// If a type lacks IntegralRuleTypeName, the exception is logged and the nested adapter
			// is not set during that bind.
			holder.typeName.setText(obj.getString("IntegralRuleTypeName"));
			
			// Setting the nested adapter on every bind makes a recycled row show the rules of its
			// current type.
			holder.itemList.setAdapter(adapterList.get(position));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	static class ViewHolder{
		private TextView typeName;
		private FullScreenListView itemList;
	}
}
