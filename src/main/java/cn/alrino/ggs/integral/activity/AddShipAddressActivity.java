/*
 * Screen for entering a new shipping address and sending it to the integral API. The name, phone
 * and area fields clear themselves when their right-hand icon is tapped. A tap elsewhere on the
 * area field opens a ChoseArea picker, whose selected codes and names the submit handler reads
 * later. Submit validates the fields in a fixed order, builds a JSON record and posts it with the
 * cached access token. When the reply arrives, the screen toasts its msg and returns to
 * ShipAddressActivity, forwarding the backData extra it was started with.
 */
package cn.alrino.ggs.integral.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.util.ChoseArea;
import cn.alrino.ggs.util.Global;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.IDataListener;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are handled through setOnTouchListener without performClick, which raises this lint
 * check; the annotation suppresses it.
 */
@SuppressLint("ClickableViewAccessibility")
public class AddShipAddressActivity extends BaseActivity {
	
	public EditText nameEditText;
	public EditText phoneEditText; 
	public TextView areaView;
	public EditText addressEditText;
	public Button addBtu;
	/**
	 * Stays null until the area field is tapped outside its clear icon. Each such tap replaces it.
	 * The submit handler reads its province, city, region and street codes and names.
	 */
	public ChoseArea chose;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_ship_address);
		final ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar);
		actionBar.setTitle("添加收货地址");
		actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back starts ShipAddressActivity again rather than finishing, and passes backData
				// through unchanged so that screen keeps its context.
				Intent intent = new Intent(AddShipAddressActivity.this,ShipAddressActivity.class);
				intent.putExtra("backData", getIntent().getStringExtra("backData"));
				startActivity(intent);
			}
		});
		actionBar.hideRightActionButton();
		nameEditText = (EditText) findViewById(R.id.consignee_name);
		nameEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Index 2 of getCompoundDrawables is the right drawable, so the layout must
					// give this field one. A tap counts as a hit on the icon when x plus icon
					// width plus right padding reaches the view width. For example, with width
					// 600, padding 20 and icon 40, any x of 540 or more clears the text.
					Drawable drawRight = nameEditText.getCompoundDrawables()[2];
					Rect bounds = drawRight.getBounds();
					if (event.getX() + bounds.width() + nameEditText.getPaddingRight() >= nameEditText.getWidth()) {
						nameEditText.setText("");
					}
				}
				// Returning false leaves the event to the EditText, so focus and cursor placement
				// still happen after a clear.
				return false;
			}
		});
		phoneEditText = (EditText) findViewById(R.id.consignee_phone);
		phoneEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The same right-icon hit test as the name field, applied to the phone field.
					Drawable drawRight = phoneEditText.getCompoundDrawables()[2];
					Rect bounds = drawRight.getBounds();
					if (event.getX() + bounds.width() + phoneEditText.getPaddingRight() >= phoneEditText.getWidth()) {
						phoneEditText.setText("");
					}
				}
				return false;
			}
		});
		areaView = (TextView) findViewById(R.id.consignee_area);
		areaView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v,MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Drawable drawRight = areaView.getCompoundDrawables()[2];
					Rect bounds = drawRight.getBounds();
					if (event.getX() + bounds.width() + areaView.getPaddingRight() >= areaView.getWidth()) {
						areaView.setText("");
					} else {
						// The TextView is passed to the picker as well, so the chosen area can be
						// shown in it.
						chose = new ChoseArea(AddShipAddressActivity.this, v,(TextView) v, Gravity.BOTTOM, R.style.popupshow);
						chose.showAddressWin();
					}
				}
				return false;
			}
		});
		addressEditText = (EditText) findViewById(R.id.consignee_detail_address);
		addBtu = (Button) findViewById(R.id.add_address_submit);
		addBtu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameEditText.getText().toString().trim();
				String phone = phoneEditText.getText().toString().trim();
				String area = areaView.getText().toString().trim();
				String address = addressEditText.getText().toString().trim();
				// Only the first failing check shows a toast, and nothing is sent until every
				// check passes.
				if ("".equals(name)) {
					UIUtils.toast("请输入收货人姓名！");
				}else if("".equals(phone)) {
					UIUtils.toast("请输入收货人电话！");
				}else if (!Global.isMobileNO(phone)) {
					UIUtils.toast("输入的收货人电话格式有误！");
				} else if("".equals(area)) {
					UIUtils.toast("请输入收货人所在省市区！");
				}else if ("".equals(address)) {
					UIUtils.toast("请输入收货人详细地址！");
				}else{
					try {
						JSONObject jsonObject = new JSONObject();
						// A fresh random UUID serves as the record id on every submit.
						jsonObject.put("LogisticsInfoId", UUID.randomUUID().toString());
						// The OpenId comes from the eopenId key of the cached user-model JSON. If
						// that parse or lookup throws, the catch below only logs it and no request
						// is sent.
						jsonObject.put("OpenId", new JSONObject(Cache.get(Cache.Key.USER_MODEL)).getString("eopenId"));
						jsonObject.put("ProvinceId", chose.provinceCode);
						jsonObject.put("Cityid", chose.cityCode);
						jsonObject.put("RegionId",chose.regionCode);
						jsonObject.put("AreaId", chose.streetCode);
						jsonObject.put("Consignee",name);
						// The creation time is sent as local time in the format yyyy-MM-dd
						// HH:mm:ss.
						jsonObject.put("LogInfoCDate", Global.getDate(new Date(),"yyyy-MM-dd HH:mm:ss"));
						jsonObject.put("Phone",phone);
						// The province, city and region names are joined with spaces, followed by
						// a newline and the typed address. The street code goes out as AreaId, but
						// the street name is not part of this text.
						jsonObject.put("DetailedAddress",chose.provinceName+" "+chose.cityName+" "+chose.regionName+"\n"+address);
						jsonObject.put("IsDelete",0);
						Map<String, String> map = new HashMap<String, String>();
						map.put("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
						// The whole record travels as one JSON string in the jsonUserLogisticsInfo
						// form field, next to the access token.
						map.put("jsonUserLogisticsInfo",jsonObject.toString());

						HttpUtils.getState(new Handler(),Config.API_URL+ "GgsInfomation/OpenApiIntegral/AddUserLogisticsInfo", map,new IDataListener() {
							@Override
							public void onCompleted(String data){
								try {
									// Whatever msg the server returns is toasted, and navigation
									// follows without checking a success flag. Only a reply
									// without msg, or one that is not JSON, stops here.
									UIUtils.toast(new JSONObject(data).getString("msg"));
									Intent intent = new Intent(AddShipAddressActivity.this,ShipAddressActivity.class);
									intent.putExtra("backData", getIntent().getStringExtra("backData"));
									startActivity(intent);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}
