/*
 * Detail screen for one exchangeable good, built from the JSON passed in the data extra. It shows
 * the name, image, price and HTML summary next to the cached usable balance. When the balance
 * covers the price, the exchange button opens ShipAddressActivity and forwards the good's JSON as
 * backData. Otherwise the button is relabelled and restyled, and no click handler is attached.
 */
package cn.alrino.ggs.integral.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.alrino.ggs.Options;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.integral.model.Good;
import cn.alrino.ggs.integral.model.Integral;
import cn.alrino.ggs.widget.ActionBar;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodDetailActivity extends BaseActivity {
	public TextView goodNameView;
	public ImageView detailGoodImg;
	public TextView goodIntegral;
	public TextView usableIntegral;
	public WebView goodInfo;
	public Button exchangeButton;
	public Good good;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_good_detail);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar);
		actionBar.setTitle("商品信息");
		actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GoodDetailActivity.this,IntegralManagerActivity.class);
				startActivity(intent);
			}
		});
		actionBar.hideRightActionButton();
		try {
			String data = getIntent().getStringExtra("data");
			// If the data extra is not valid JSON, the catch below logs it and the remaining views
			// stay unpopulated.
			good = new Good(new JSONObject(data));
			goodNameView = (TextView) findViewById(R.id.detail_good_name);
			goodNameView.setText(good.getGoodName());
			detailGoodImg = (ImageView) findViewById(R.id.detail_good_img);
			// The stored image URL is relative and gets this fixed host prefix.
			ImageLoader.getInstance().displayImage("http://images.example/"+good.getGoodImageUrl(),detailGoodImg,Options.getListOptions());
			goodIntegral = (TextView) findViewById(R.id.good_integral);
			goodIntegral.setText("商品金额 "+good.getGoodPrice()+"元");
			// The balance comes from the cached Integral model rather than the good, so it
			// reflects whatever was last cached.
			Integral in = Cache.get(Cache.Key.INTEGRAL, Integral.class);
			String integral = in.getIntegralSum();
			usableIntegral = (TextView) findViewById(R.id.usable_integral);
			usableIntegral.setText("可用余额 "+integral+"元");
			goodInfo = (WebView) findViewById(R.id.detail_good_info);
			goodInfo.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			goodInfo.getSettings().setJavaScriptEnabled(true);
			// The summary is an HTML fragment, loaded with an empty base URL and JavaScript
			// enabled.
			goodInfo.loadDataWithBaseURL("",good.getGoodSummary(), "text/html", "UTF-8","");
			exchangeButton = (Button) findViewById(R.id.detail_exchange);
			// Both values are strings and are compared as doubles. For example, a balance of
			// "120.5" against a price of "100" enables the exchange.
			if(Double.parseDouble(integral) >= Double.parseDouble(good.getGoodPrice())){
				
				exchangeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(GoodDetailActivity.this,ShipAddressActivity.class);
						// The good's JSON travels on as backData, which AddShipAddressActivity
						// passes back to ShipAddressActivity.
						intent.putExtra("backData", getIntent().getStringExtra("data"));
						startActivity(intent);
					}
				});
			}else{
				exchangeButton.setText("余额不足");
				exchangeButton.setBackgroundResource(R.drawable.button4);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	
	
}
