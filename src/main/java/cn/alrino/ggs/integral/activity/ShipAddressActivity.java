/*
 * Lists the user's shipping addresses and submits a points purchase, to the selected address, of
 * the good passed in through the backData extra. onCreate loads the addresses into an
 * AddressAdapter, which also holds the chosen address id. The submit button reads that id and
 * sends the purchase. On success it lowers the cached points total by the good's price and opens
 * IntegralManagerActivity. backData, a JSON string of the good, is forwarded unchanged to the back
 * target and to AddShipAddressActivity.
 */
package cn.alrino.ggs.integral.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.integral.adapter.AddressAdapter;
import cn.alrino.ggs.integral.model.Good;
import cn.alrino.ggs.integral.model.Integral;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.IDataListener;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收货地址页面
 *
 */
@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class ShipAddressActivity extends BaseActivity {

	public TextView addAddressView;
	public ListView addressList;
	// Null until the address request succeeds.
	public AddressAdapter addressAdapter;
	public Button submitBtu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ship_address);
		
		ActionBar actionBar = (ActionBar)findViewById(R.id.actionBar);
		actionBar.setTitle("收货地址");
		actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShipAddressActivity.this, GoodDetailActivity.class);
				// GoodDetailActivity gets the good back under the key data, the same key
				// GoodsGridAdapter uses when it first opens that screen.
				intent.putExtra("data", getIntent().getStringExtra("backData"));
				startActivity(intent);
			}
		});
		
		actionBar.hideRightActionButton();
		
		addressList = (ListView)findViewById(R.id.ship_address_list);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		HttpUtils.getState(new Handler(), Config.API_URL + "GgsInfomation/OpenApiIntegral/GetUserLogisticsInfoList", params, new IDataListener() {
			
			@Override
			public void onCompleted(String result) {
				try {
					JSONObject resultObj = new JSONObject(result);
					if (resultObj.getBoolean("success")) {
						JSONArray array = new JSONArray(resultObj.getString("result"));
						// The screen width in pixels is passed to AddressAdapter together with the
						// address array.
						DisplayMetrics metrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(metrics);
						
						addressAdapter = new AddressAdapter(ShipAddressActivity.this, metrics.widthPixels, array);
						addressList.setAdapter(addressAdapter);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		addAddressView = (TextView) findViewById(R.id.add_ship_address);
		addAddressView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShipAddressActivity.this, AddShipAddressActivity.class);
				// Forward backData so the good is still available after an address is added.
				intent.putExtra("backData", getIntent().getStringExtra("backData"));
				startActivity(intent);
			}
		});
		
		submitBtu = (Button)findViewById(R.id.ship_submit);
		submitBtu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// the address list may not have loaded yet
				String logisticsInfoId = addressAdapter != null ? addressAdapter.getLogisticsInfoId() : null;
				// An empty id is treated the same as null, as no address chosen.
				if (logisticsInfoId != null && !"".equals(logisticsInfoId)) {
					String backData = getIntent().getStringExtra("backData");
					try {
						// backData must be a JSON object with goodsId; if it is missing or not
						// valid JSON, the exception is logged and no request is sent.
						JSONObject mObject = new JSONObject(backData);
						// The purchase is described by a JSON object of goodsId and
						// logisticsInfoId, sent as a string in the jsonIntegralExpend parameter.
						final JSONObject intgralExpends = new JSONObject();
						intgralExpends.put("goodsId", mObject.getString("goodsId"));
						intgralExpends.put("logisticsInfoId", logisticsInfoId);
						
						Map<String, String> params = new HashMap<String, String>();
						params.put("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
						params.put("jsonIntegralExpend", intgralExpends.toString());
						HttpUtils.getState(new Handler(), Config.API_URL + "GgsInfomation/OpenApiIntegral/AddIntegralExpend", params, new IDataListener() {
							
							@Override
							public void onCompleted(String result) {
								try {
									JSONObject resultJson = new JSONObject(result);
									if (resultJson.getBoolean("success")) {
										UIUtils.toast("购买成功!");
										Integral integral = Cache.get(Cache.Key.INTEGRAL, Integral.class);
										Good good = new Good(new JSONObject(getIntent().getStringExtra("backData")));
										// The cached total and the price are both strings, parsed
										// to doubles; for example a total of 500 and a price of
										// 120 leave the string 380.0, since Double.toString always
										// adds a decimal.
										double integralSum = Double.parseDouble(integral.getIntegralSum()) - Double.parseDouble(good.getGoodPrice());
										integral.setIntegralSum(Double.toString(integralSum));
										// Stores the changed Integral back under the same cache
										// key, so the new total is kept without another request.
										Cache.put(Cache.Key.INTEGRAL, integral);
										startActivity(new Intent(ShipAddressActivity.this, IntegralManagerActivity.class));
									} else {
										// A reply with success false only shows a toast and stays
										// on this screen.
										UIUtils.toast("购买失败!");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					UIUtils.toast("请选择收货地址！");
				}
			}
		});
	}
}
