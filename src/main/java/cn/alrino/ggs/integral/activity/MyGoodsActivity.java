/*
 * Lists the goods the user has obtained with points. onCreate sets up the action bar, requests the
 * expenditure list with the cached access token, and fills the list with a MyGoodsAdapter built
 * from the reply.
 */
package cn.alrino.ggs.integral.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.Cache.Key;
import cn.alrino.ggs.integral.adapter.MyGoodsAdapter;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.IDataListener;
import cn.alrino.ggs.widget.ActionBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的物品
 *
 */
public class MyGoodsActivity extends BaseActivity
{
	
	/**物品列表*/
	public ListView listView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_goods);
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar);
		actionBar.setTitle("我的物品");
		actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Back opens IntegralManagerActivity with a new intent instead of finishing this
				// screen.
				startActivity(new Intent(MyGoodsActivity.this, IntegralManagerActivity.class));
			}
		});
		// The right-hand text button opens InFormActivity.
		actionBar.setRightTextActionButton("收货须知", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(MyGoodsActivity.this, InFormActivity.class));
			}
		});
		
		listView = (ListView) findViewById(R.id.my_goods_list);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("accesstoken", Cache.get(Key.ACCESS_TOKEN));
		// This is the same endpoint MyIntegralPayActivity calls. Here the "result" string is
		// parsed as a JSON array and handed whole to MyGoodsAdapter.
		HttpUtils.getState(new Handler(), Config.API_URL + "GgsInfomation/OpenApiIntegral/GetIntegralExpendList", params, new IDataListener()
		{
			@Override
			public void onCompleted(String context)
			{
				try
				{
					JSONObject object = new JSONObject(context);
					// A reply with success false shows a toast saying no goods have been bought,
					// and the list stays empty. A parse error is only printed.
					if (object.getBoolean("success"))
					{
						listView.setAdapter(new MyGoodsAdapter(MyGoodsActivity.this, new JSONArray(object.getString("result"))));
					}
					else
						Toast.makeText(getApplicationContext(), "您还没有购买商品！", 10).show();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
}
