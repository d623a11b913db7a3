/*
 * Loads the rule types for the points screen, then each type's rules, and shows them as a list of
 * types with a nested list of rules under each. onCreate sends one request for the type list. Its
 * callback sends one request per type, and each of those callbacks builds an ItemTypeAdapter for
 * that type's slot in adapterList. adapterList is shared by all callbacks, and the outer
 * IntegralRuleTypeAdapter is attached by whichever callback fills the last empty slot.
 */
package cn.alrino.ggs.integral.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.integral.adapter.IntegralRuleTypeAdapter;
import cn.alrino.ggs.integral.adapter.ItemTypeAdapter;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.IDataListener;
import cn.alrino.ggs.widget.ActionBar;
import cn.alrino.ggs.widget.AutoScrollViewPager;
import cn.alrino.ggs.widget.FullScreenListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的积分规则
 *
 */
public class MyIntegralRuleActivity extends BaseActivity {

	public AutoScrollViewPager heardPager;
	public LinearLayout pagerFoot;
	public FullScreenListView listView;
	
	/**
	 * Handed to every ItemTypeAdapter, but nothing in this class adds to it, so it stays empty
	 * here.
	 */
	public JSONArray integralArray = new JSONArray();
	
	/**
	 * One adapter per rule type, indexed like the type array; IntegralRuleTypeAdapter reads it by
	 * position to give each type row its nested list.
	 */
	public List<BaseAdapter> adapterList = new ArrayList<BaseAdapter>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_integral_rule);
		
		ActionBar actionBar = (ActionBar)findViewById(R.id.actionBar);
		actionBar.setTitle("做任务赚奖金");
		actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back opens IntegralManagerActivity as a new start rather than finishing this
				// screen.
				startActivity(new Intent(MyIntegralRuleActivity.this, IntegralManagerActivity.class));
			}
		});
		
		actionBar.hideRightActionButton();
		
		listView = (FullScreenListView)findViewById(R.id.integral_type_list);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		// The response is parsed as a JSON object with a boolean success and a result field
		// holding the type array as a string.
		HttpUtils.getState(new Handler(), Config.API_URL + "GgsInfomation/OpenApiIntegral/GetIntegralRuleTypeList", params, new IDataListener() {
			@Override
			public void onCompleted(String result) {
				try {
					JSONObject resultObj = new JSONObject(result);
					if (resultObj.getBoolean("success")) {
						// Final because every per-type callback hands this same array to the outer
						// adapter.
						final JSONArray array = new JSONArray(resultObj.getString("result"));
						
						for (int i = 0; i < array.length(); i++) {
							// Copy of i that the anonymous listener can capture, so each reply
							// knows which slot to fill.
							final int index = i;
							// Reserve the slot before the request goes out; with three types the
							// list becomes [null, null, null] and the outer adapter is attached
							// only when the third reply fills the last null.
							adapterList.add(null);
							Map<String, String> params = new HashMap<String, String>();
							params.put("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
							// If a type lacks IntegralRuleTypeId, getString throws after its slot
							// was reserved, the outer catch ends the loop, and that null slot
							// keeps the outer list unset.
							params.put("integralRuleTypeId", array.getJSONObject(i).getString("IntegralRuleTypeId"));
							HttpUtils.getState(new Handler(), Config.API_URL + "GgsInfomation/OpenApiIntegral/GetIntegralRuleListByType", params, new IDataListener() {
								@Override
								public void onCompleted(String result) {
									try {
										JSONObject resultObj = new JSONObject(result);
										if (resultObj.getBoolean("success")) {
											JSONArray array2 = new JSONArray(resultObj.getString("result"));
											
											ItemTypeAdapter adapter = new ItemTypeAdapter(MyIntegralRuleActivity.this,integralArray,array2);
											// Each adapter takes its type's place, whatever order
											// the responses arrive in.
											adapterList.set(index, adapter);
											// The outer list is attached only once every type has
											// its adapter. If any type request fails to parse or
											// returns success false, the list stays unset. An empty
											// type list also leaves it unset.
											if (!adapterList.contains(null)) {
												listView.setAdapter(new IntegralRuleTypeAdapter(MyIntegralRuleActivity.this, array, adapterList));
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
						}
					}
				} catch (Exception e) {
					// Catches every exception, so a malformed type response is only logged and the
					// screen shows no list.
					e.printStackTrace();
				}
			}
		});
	}
}
