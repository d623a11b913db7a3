/*
 * Inner list adapter for one rule type: each row shows a rule's name, its completed count over its
 * total, its base reward and its multiplier. getView binds a JSON rule object to four TextViews
 * cached as keyed view tags. For an incomplete rule the count text becomes clickable. A tap on one
 * fixed ruleId opens a share of fixed text with the cached login's personal id appended, and a tap
 * on any other rule passes its ruleId to IntegralManagerService.toActivity.
 */
package cn.alrino.ggs.integral.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.integral.service.IntegralManagerService;
import cn.alrino.ggs.model.LoginModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的积分规则类型列表项适配器
 *
 */
@SuppressLint("InflateParams")
public class ItemTypeAdapter extends BaseAdapter {

	public Activity activity;
	/**
	 * Stored but never read in this adapter.
	 */
	public JSONArray integralArray;
	public JSONArray array;
	
	
	
	public ItemTypeAdapter(Activity activity, JSONArray integralArray, JSONArray array) {
		this.activity = activity;
		this.integralArray=integralArray;
		this.array = array;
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
			convertView = activity.getLayoutInflater().inflate(R.layout.item_type_list_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.ruleSum = (TextView) convertView.findViewById(R.id.rule_sum);
			holder.baseNum = (TextView) convertView.findViewById(R.id.base_num);
			holder.multiple = (TextView) convertView.findViewById(R.id.multiple);
			convertView.setTag(R.id.name, holder.name);
			convertView.setTag(R.id.rule_sum, holder.ruleSum);
			convertView.setTag(R.id.base_num, holder.baseNum);
			convertView.setTag(R.id.multiple, holder.multiple);
		} else {
			holder = new ViewHolder();
			holder.name = (TextView)convertView.getTag(R.id.name);
			holder.ruleSum = (TextView)convertView.getTag(R.id.rule_sum);
			holder.baseNum = (TextView)convertView.getTag(R.id.base_num);
			holder.multiple = (TextView)convertView.getTag(R.id.multiple);
		}
		
		try {
			final JSONObject obj = (JSONObject)getItem(position);
			String value = obj.getString("offRuleName");
			
			// Names longer than 10 characters are cut to their first 8 plus an ellipsis; a
			// 12-character name shows as 8 characters then ..., 11 in all.
			if(value.length() > 10)
			{
				value = value.substring(0, 8) + "...";
			}
			
			holder.name.setText(value);
			
			// The count text, icon and click listener are set on every bind, so a reused view
			// shows the rule it is bound to now.
			int num = obj.getInt("offCount");
			int sum = obj.getInt("ruleSum");
			holder.ruleSum.setText(num + "/" + sum);
			// Equal counts mean the rule is done: the count gets the complete icon and stops
			// reacting to taps.
			if(num==sum){
				Resources res = activity.getResources();
				Drawable img_off = res.getDrawable(R.drawable.complete);
				// setCompoundDrawables draws with the drawable's own bounds, so they are set to
				// its minimum size first.
				img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
				holder.ruleSum.setCompoundDrawables(null, null, img_off, null);
				holder.ruleSum.setOnClickListener(null);
				holder.ruleSum.setClickable(false);
			}else{
				// Clears a complete icon left by an earlier bind of this recycled view.
				holder.ruleSum.setCompoundDrawables(null, null, null, null);
				//未完成时点击去完成任务
				holder.ruleSum.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							// This one ruleId shares instead of navigating, which requires the
							// activity to be a BaseActivity for shareT.
							if(obj.getString("ruleId").equals("55d99620-cb4a-42a3-b021-e5fb09222e74"))
							{
								// The login model is read from Cache only when the count is
								// tapped.
								LoginModel model = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class);
								((BaseActivity)activity).shareT("我刚到乐学园上报道了，专门用它发布作业哦，大家都来注册吧！　http://app.appserver.example:9090/RegistAsk/doLogin?p=" + model.getPersonalModel().getPersonalID());
							}else{
								// Every other ruleId goes to IntegralManagerService, which picks
								// the screen to open.
								IntegralManagerService.toActivity(activity, obj.getString("ruleId"));
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
			// integralBase and multiple are shown as raw strings; values 5 and 2 show as +5元 and
			// ×2.
			holder.baseNum.setText("+" + obj.getString("integralBase") + "元");
			
			
			holder.multiple.setText("×" + obj.getString("multiple"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}

	static class ViewHolder {
		private TextView name;
		private TextView ruleSum;
		private TextView baseNum;
		private TextView multiple;
	}
}
