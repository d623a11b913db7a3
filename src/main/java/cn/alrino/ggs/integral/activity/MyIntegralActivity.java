/*
 * Shows the points income history as a list. onCreate requests the income list with the cached
 * access token. On success it wraps the returned JSON array in an inline adapter whose rows show
 * date, rule name and amount. Rows keep their child views as keyed tags on the recycled row view,
 * so no separate holder class is needed.
 */
package cn.alrino.ggs.integral.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.Cache.Key;
import cn.alrino.ggs.util.Global;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.IDataListener;
import cn.alrino.ggs.widget.ActionBar;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分收入
 *
 */
@SuppressLint("InflateParams")
public class MyIntegralActivity extends BaseActivity
{
	
	/**收入明细*/
	public ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_integral);
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar);
		actionBar.setTitle("收入明细");
		actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Back opens IntegralManagerActivity with a new intent rather than finishing this
				// screen.
				startActivity(new Intent(MyIntegralActivity.this, IntegralManagerActivity.class));
			}
		});
		actionBar.hideRightActionButton();
		
		listView = (ListView) findViewById(R.id.my_integral_list);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("accesstoken", Cache.get(Key.ACCESS_TOKEN));
		HttpUtils.getState(new Handler(), Config.API_URL + "GgsInfomation/OpenApiIntegral/GetintegralInComeList", params, new IDataListener()
		{
			@Override
			public void onCompleted(String context)
			{
				try
				{
					JSONObject object = new JSONObject(context);
					if (object.getBoolean("success"))
					{
						// The array is final so the anonymous adapter can read it. The adapter
						// keeps this one array for its whole life, so the rows only change through
						// a new request.
						final JSONArray array = new JSONArray(object.getString("result"));
						listView.setAdapter(new BaseAdapter()
						{
							@Override
							public int getCount()
							{
								return array.length();
							}

							@Override
							public Object getItem(int position)
							{
								// Stays null, and is returned as null, when the element at
								// position is not a JSON object.
								JSONObject jsonObject = null;
								try
								{
									jsonObject = array.getJSONObject(position);
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
								return jsonObject;
							}

							@Override
							public long getItemId(int position)
							{
								// Row ids are simply positions, since the rows carry no ids of
								// their own.
								return position;
							}

							@Override
							public View getView(int position, View convertView, ViewGroup parent)
							{
								TextView timeView;
								TextView nameView;
								TextView sumView;

								// A fresh row is inflated and its three text views are stored as
								// tags keyed by their own ids. A recycled row gets them back from
								// those tags, which skips findViewById.
								if (convertView == null)
								{
									// The row is inflated with a null parent, which is why the
									// class suppresses the InflateParams lint warning.
									convertView = getLayoutInflater().inflate(R.layout.my_integral_list, null);

									timeView = (TextView) convertView.findViewById(R.id.item_time);
									nameView = (TextView) convertView.findViewById(R.id.item_name);
									sumView = (TextView) convertView.findViewById(R.id.item_sum);

									convertView.setTag(R.id.item_time, timeView);
									convertView.setTag(R.id.item_name, nameView);
									convertView.setTag(R.id.item_sum, sumView);
								}
								else
								{
									timeView = (TextView) convertView.getTag(R.id.item_time);
									nameView = (TextView) convertView.getTag(R.id.item_name);
									sumView = (TextView) convertView.getTag(R.id.item_sum);
								}

								JSONObject object = (JSONObject) getItem(position);
								try
								{
									// Removes "/", "Date(" and "+0800)" to leave the millisecond
									// count. For example, "/Date(1400000000000+0800)/" becomes
									// "1400000000000", which is parsed as a long and formatted as
									// yyyy-MM-dd.
									String timeStr = object.getString("offDate").replace("/", "").replace("Date(", "").replace("+0800)", "");
									timeView.setText(Global.getDate(new Date(Long.parseLong(timeStr)), "yyyy-MM-dd"));
									String name = object.getString("offTheRuleName");
									// Names longer than five characters are cut to their first
									// five plus "...". A seven-character name shows five
									// characters and the dots; names of five or fewer show whole.
									nameView.setText(name.length() > 5 ? name.substring(0, 5) + "..." : name);
									// Income amounts are shown with a leading plus sign and the 元
									// suffix.
									sumView.setText("+" + object.getString("integraCount") + "元");
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}

								return convertView;
							}
						});
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
	}

}
