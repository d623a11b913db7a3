/*
 * Shows a popup of NumberPicker columns for choosing a province, city and region, with either a
 * school column (area popup) or a street name (address popup) added to the chosen label.
 * showAreaWin and showAddressWin each inflate a layout, wire the OK and cancel buttons, show the
 * popup and start loading at level 0 with the province picker. initAreaData and initAddressData
 * fetch one level per request. On success they fill that level's picker, take its first entry as
 * the current choice, start the next level's load where there is one, and install a change
 * listener that records a new choice and reloads the level below. The name and code fields are the
 * selection state these callbacks write and the OK handlers read to build nameView's text.
 */
package cn.alrino.ggs.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.Cache.Key;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both popups inflate their layout with a null parent, which is what this lint warning concerns.
 */
@SuppressLint("InflateParams")
public class ChoseArea implements Serializable{

	private static final long serialVersionUID = -3497426252254979848L;
	/**
	 * Public fields double as the popup's configuration and its result: the caller supplies the
	 * views and placement, and the chosen names and codes stay readable on the object after OK.
	 */
	public Activity activity;
	public PopupWindow popupWindow;
	public View parentView;
	public TextView nameView;
	public int gravity;
	public int style;
	/**
	 * Each name/code pair is the current choice for one level; a finished load sets it to the
	 * level's first entry, a picker change overwrites it, and clearLevel nulls it when the level
	 * comes back empty.
	 */
	public String cityName;
	public String cityCode;
	public String provinceName;
	public String provinceCode;
	public String regionName;
	public String regionCode;
	/**
	 * Root view of the most recently shown popup; callbacks look up the city, region and school
	 * pickers through it, so it is assigned before the first load starts.
	 */
	public View editView;
	/**
	 * Left false by the five-argument constructor, which hides the school column and stops the
	 * loading chain after the region level.
	 */
	public boolean showSchool;
	public String schoolCode;
	public String schoolName;
	public String streetName;
	public String streetCode;

	/**
	 * @param activity
	 *            上下文
	 * @param parentView
	 *            显示到的Layout
	 * @param nameView
	 *            显示在的Text
	 * @param gravity
	 *            位置属性
	 * @param style
	 *            动画出现风格
	 * @param showSchool
	 *            是否显示学校
	 */
	public ChoseArea(Activity activity, View parentView, TextView nameView,
			int gravity, int style, boolean showSchool) {
		this.activity = activity;
		this.parentView = parentView;
		this.nameView = nameView;
		this.gravity = gravity;
		this.style = style;
		this.showSchool = showSchool;
	}
	
	/**
	 * Same as the other constructor except that showSchool keeps its default false.
	 */
	public ChoseArea(Activity activity, View parentView, TextView nameView,
			int gravity, int style) {
		this.activity = activity;
		this.parentView = parentView;
		this.nameView = nameView;
		this.gravity = gravity;
		this.style = style;
	}
	
	/**
	 * 城市选择框
	 */
	public void showAreaWin() {
		// Kept unclickable until the popup is dismissed, so a second tap cannot open another popup
		// over this one.
		nameView.setClickable(false);
		closeKeyBoard();
		editView = activity.getLayoutInflater().inflate(
				R.layout.popup_chose_area, null);
		popupWindow = new PopupWindow(editView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		// Restores clickability however the popup closes, including dismissals that bypass the OK
		// and cancel handlers.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				nameView.setClickable(true);
			}
		});
		popupWindow.setAnimationStyle(style);
		popupWindow.showAtLocation(parentView, gravity, 0, 0);
		TextView cancelView = (TextView) editView.findViewById(R.id.canel);
		cancelView.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel clears the stored codes and names listed here and closes without touching
				// nameView's text.
				provinceCode = null;
				cityName = null;
				cityCode = null;
				regionName = null;
				regionCode = null;
				schoolName = null;
				schoolCode = null;
				popupWindow.dismiss();
				nameView.setClickable(true);
			}
		});
		TextView okView = (TextView) editView.findViewById(R.id.ok);
		okView.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the label from whichever names are non-null and non-empty, putting "/"
				// before each one after the province; e.g. province "A", city "B", region null and
				// school "D" give "A/B/D".
				String name = "";
				if(!"".equals(provinceName) && provinceName != null){
					name += provinceName;
				}
				if (!"".equals(cityName) && cityName != null) {
					name += "/" + cityName;
				}
				if (!"".equals(regionName) && regionName != null) {
					name += "/" + regionName;
				}
				if (!"".equals(schoolName) && schoolName != null) {
					name += "/" + schoolName;
				}
        		nameView.setText(name);
				popupWindow.dismiss();
				nameView.setClickable(true);
			}
		});
		// Without schools the column is hidden, and no school request is made either, since level
		// 3 is loaded only when showSchool is true.
		if (!showSchool) {
			LinearLayout school_layout = (LinearLayout) editView
					.findViewById(R.id.school_layout);
			school_layout.setVisibility(View.GONE);
		}
		final String url = Config.API_URL_HTTP+"GetProvince";
		Map<String, String> params = new HashMap<String, String>();
		params.put("PrentCode", "0");
		NumberPicker picker = (NumberPicker) editView
				.findViewById(R.id.province);
		// This one call fills every column: each level's completion requests the level below,
		// using the first entry's code, down to region or, when enabled, school.
		initAreaData(params, url, picker, 0);
	}


	/**
	 * 省市区数据初始化
	 */
	public void initAreaData(final Map<String, String> params,
			String url, final NumberPicker picker, final int level) {
		// The listener parses the result string, and everything below happens in that callback.
		HttpUtils.getState(new Handler(), url, params, new IDataListener() {
			@Override
			public void onCompleted(String result) {
				try {
					// The response must hold an object "result" with an array "Models"; if either
					// is missing the JSONException is caught below and the picker keeps its
					// previous contents, since nothing has been changed yet.
					JSONArray array = new JSONObject(result)
							.getJSONObject("result").getJSONArray("Models");
					// Old labels are cleared before the range changes, so an array sized for the
					// previous list is not checked against the new range.
					picker.setDisplayedValues(null);
					if(array.length() > 0){
						String[] data = new String[array.length()];
						// The first entry becomes the default choice because the picker is reset
						// to value 0 below.
						if(level == 0){
							provinceName = array.getJSONObject(0).getString("areaName");
							provinceCode = array.getJSONObject(0).getString("areaCode");
							for (int i = 0; i < array.length(); i++) {
								data[i] = array.getJSONObject(i)
										.getString("areaName");
							}
						}else if(level == 1){
							cityName = array.getJSONObject(0).getString("areaName");
							cityCode = array.getJSONObject(0).getString("areaCode");
							for (int i = 0; i < array.length(); i++) {
								data[i] = array.getJSONObject(i)
										.getString("areaName");
							}
							
						}else if(level == 2){
							regionName = array.getJSONObject(0).getString("areaName");
							regionCode = array.getJSONObject(0).getString("areaCode");
							for (int i = 0; i < array.length(); i++) {
								data[i] = array.getJSONObject(i)
										.getString("areaName");
							}
						}
						else if(level == 3 && showSchool){
							schoolName = array.getJSONObject(0).getString("schoolName");
							// optString lets the first school lack a code, giving "". The change
							// listener below does the same.
							schoolCode = array.getJSONObject(0).optString("schoolCode");
							for (int i = 0; i < array.length(); i++) {
								data[i] = array.getJSONObject(i)
										.getString("schoolName");
							}
						}
						// A list of n entries maps to values 0 to n-1; for 5 entries the range is
						// 0..4 and the labels are data[0]..data[4].
						picker.setMaxValue(data.length - 1);
						picker.setMinValue(0);
						picker.setValue(0);
						picker.setDisplayedValues(data);
					}else{
						// With no entries the picker shows a single placeholder, and this level's
						// name and code are cleared.
						clearLevel(level);
						picker.setMaxValue(0);
						picker.setMinValue(0);
						picker.setValue(0);
						picker.setDisplayedValues(new String[]{"没有下级区域"});
					}
					// After provinces load, cities are requested for the default provinceCode, and
					// that load in turn requests regions, and so on down the chain.
					if(level == 0){
						final String url = Config.API_URL_HTTP +"GetCity";
						final Map<String, String> params = new HashMap<String, String>();
						params.put("PrentCode", provinceCode);
						initAreaData(params, url,
								(NumberPicker) editView.findViewById(R.id.city), 1);
						// The listener captures this response's array so newVal indexes the same
						// list the picker displays; a later reload installs a fresh listener with
						// its own array.
						final JSONArray array1 = array;

						picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
							@Override
							public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
								try {
									JSONObject obj = array1.getJSONObject(newVal);
									provinceName = obj.getString("areaName");
									provinceCode = obj.getString("areaCode");
									// The captured params map is updated in place and reused for
									// every reload triggered from this listener.
									params.put("PrentCode", obj.getString("areaCode"));
									NumberPicker picker2 = (NumberPicker) editView.findViewById(R.id.city);
									// Reloading the city column resets the city choice to its
									// first entry and cascades to region and school, since each
									// completed level starts the next.
									initAreaData(params, url, picker2, 1);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}else if(level == 1){
						// Regions are requested by the chosen city's code under the same PrentCode
						// key.
						final String url = Config.API_URL_HTTP +"GetCityAllArea";
						final Map<String, String> params2 = new HashMap<String, String>();
						params2.put("PrentCode", cityCode);
						NumberPicker picker2 = (NumberPicker) editView.findViewById(R.id.region);
						initAreaData(params2, url,
								picker2, 2);
						final JSONArray array2 = array;

						picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
							@Override
							public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
								try {
									JSONObject obj = array2.getJSONObject(newVal);
									cityName = obj.getString("areaName");
									cityCode = obj.getString("areaCode");
									params2.put("PrentCode", obj.getString("areaCode"));
									NumberPicker picker2 = (NumberPicker) editView.findViewById(R.id.region);
									initAreaData(params2, url, picker2, 2);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
					else if(level == 2){
						final String url = Config.API_URL_HTTP +"GetAreaSchools";
						final Map<String, String> params3 = new HashMap<String, String>();
						// The school request takes the region code under the key AreaCode rather
						// than PrentCode.
						params3.put("AreaCode", regionCode);
						NumberPicker picker2 = (NumberPicker) editView.findViewById(R.id.school);
						if(showSchool){
							initAreaData(params3, url,
									picker2, 3);
						}
						// The region listener still records the new region when schools are off;
						// only the school reload depends on showSchool.
						final JSONArray array3 = array;
						picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
							@Override
							public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
								try {
									JSONObject obj = array3.getJSONObject(newVal);
									regionName = obj.getString("areaName");
									regionCode = obj.getString("areaCode");
									if(showSchool){
										params3.put("AreaCode", obj.getString("areaCode"));
										NumberPicker picker2 = (NumberPicker) editView.findViewById(R.id.school);
										initAreaData(params3, url, picker2, 3);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
					else if(level == 3 && showSchool){
						// Schools are the last level, so this listener only records the choice and
						// starts no request.
						final JSONArray array3 = array;
						picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
							@Override
							public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
								try {
									JSONObject obj = array3.getJSONObject(newVal);
									schoolName = obj.getString("schoolName");
									schoolCode = obj.optString("schoolCode");
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
				} catch (JSONException e) {
					// A JSONException skips the rest of this callback, including the request for
					// the level below.
					e.printStackTrace();
				}

			}
		});
	}
	
	/**
	 * Forgets the name and code chosen on this level, which has no entries: 0 province, 1 city,
	 * 2 region, and 3 the school of an area or the street of an address.
	 */
	private void clearLevel(int level) {
		if(level == 0){
			provinceName = null;
			provinceCode = null;
		}else if(level == 1){
			cityName = null;
			cityCode = null;
		}else if(level == 2){
			regionName = null;
			regionCode = null;
		}else if(level == 3){
			schoolName = null;
			schoolCode = null;
			streetName = null;
			streetCode = null;
		}
	}

	/**
	 * 地址选择框
	 */
	public void showAddressWin() {
		nameView.setClickable(false);
		closeKeyBoard();
		editView = activity.getLayoutInflater().inflate(
				R.layout.popup_chose_address, null);
		popupWindow = new PopupWindow(editView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				nameView.setClickable(true);
			}
		});
		popupWindow.setAnimationStyle(style);
		popupWindow.showAtLocation(parentView, gravity, 0, 0);
		TextView cancelView = (TextView) editView.findViewById(R.id.canel);
		cancelView.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the area popup's cancel, this one also empties nameView.
				nameView.setText("");
				provinceCode = null;
				cityName = null;
				cityCode = null;
				regionName = null;
				regionCode = null;
				streetName = null;
				streetCode = null;
				popupWindow.dismiss();
				nameView.setClickable(true);
			}
		});
		TextView okView = (TextView) editView.findViewById(R.id.ok);
		okView.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Joins province, city and region with "/" and puts the street on its own line
				// after CR LF; e.g. "A", "B", "C" and street "D" give "A/B/C\r\nD".
				String name = "";
				if(!"".equals(provinceName) && provinceName != null){
					name += provinceName;
				}
				if (!"".equals(cityName) && cityName != null) {
					name += "/" + cityName;
				}
				if (!"".equals(regionName) && regionName != null) {
					name += "/" + regionName;
				}
				if (!"".equals(streetName) && streetName != null) {
					name += "\r\n" + streetName;
				}
        		nameView.setText(name);
				popupWindow.dismiss();
				nameView.setClickable(true);
			}
		});
		// Each address request carries the cached access token; parent ids are added per level
		// below.
		final String url = Config.API_URL+"GgsInfomation/OpenApiIntegral/GetProvince";
		Map<String, String> params = new HashMap<String, String>();
		params.put("accesstoken", Cache.get(Key.ACCESS_TOKEN));;
		NumberPicker picker = (NumberPicker) editView
				.findViewById(R.id.province);
		initAddressData(params, url, picker, 0);
	}
	
	/**
	 * 地区选择初始化
	 */
	public void initAddressData(final Map<String, String> params,String url,final NumberPicker picker, final int level) {
		HttpUtils.getState(new Handler(), url, params, new IDataListener() {
			@Override
			public void onCompleted(String result) {
				try {
					picker.setDisplayedValues(null);
					// The response is an object with a boolean "success" and a "result" string
					// that itself holds a JSON array, hence the second parse.
					JSONObject obj = new JSONObject(result);
					if(obj.getBoolean("success")){
						JSONArray array = new JSONArray(obj.getString("result"));
						if(array.length() > 0){
							String[] data = new String[array.length()];
							// Each level reads its own key pair: ProvinceName/ProvinceId,
							// CityName/Cityid, RegionName/RegionId, and AreaName/AreaId for level
							// 3.
							if(level == 0){
								provinceName = array.getJSONObject(0).getString("ProvinceName");
								provinceCode = array.getJSONObject(0).getString("ProvinceId");
								for (int i = 0; i < array.length(); i++) {
									data[i] = array.getJSONObject(i).getString("ProvinceName");
								}
								picker.setMaxValue(data.length - 1);
								picker.setMinValue(0);
								picker.setValue(0);
								picker.setDisplayedValues(data);
								// The city request is built fresh with the token and the default
								// province id; the listener below keeps reusing this map and url.
								String url = Config.API_URL+"GgsInfomation/OpenApiIntegral/GetCityByProvince";
								Map<String, String> params = new HashMap<String, String>();
								params.put("accesstoken", Cache.get(Key.ACCESS_TOKEN));
								params.put("provinceId", provinceCode);
								initAddressData(params, url, (NumberPicker) editView
										.findViewById(R.id.city), 1);
								picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
									
									@Override
									public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
										try {
											JSONObject obj = array.getJSONObject(newVal);
											provinceName = obj.getString("ProvinceName");
											provinceCode = obj.getString("ProvinceId");
											params.put("provinceId", provinceCode);
											initAddressData(params, url, (NumberPicker) editView
													.findViewById(R.id.city), 1);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
							if(level == 1){
								cityName = array.getJSONObject(0).getString("CityName");
								cityCode = array.getJSONObject(0).getString("Cityid");
								for (int i = 0; i < array.length(); i++) {
									data[i] = array.getJSONObject(i).getString("CityName");
								}
								picker.setMaxValue(data.length - 1);
								picker.setMinValue(0);
								picker.setValue(0);
								picker.setDisplayedValues(data);
								String url = Config.API_URL+"GgsInfomation/OpenApiIntegral/GetRegionByCityId";
								Map<String, String> params = new HashMap<String, String>();
								params.put("accesstoken", Cache.get(Key.ACCESS_TOKEN));
								params.put("cityId", cityCode);
								initAddressData(params, url, (NumberPicker) editView
										.findViewById(R.id.region), 2);
								picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
									
									@Override
									public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
										try {
											JSONObject obj = array.getJSONObject(newVal);
											cityName = obj.getString("CityName");
											cityCode = obj.getString("Cityid");
											params.put("cityId", cityCode);
											initAddressData(params, url, (NumberPicker) editView
													.findViewById(R.id.region), 2);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
							// The region level starts no further request, so the automatic chain
							// ends here.
							if(level == 2){
								regionName = array.getJSONObject(0).getString("RegionName");
								regionCode = array.getJSONObject(0).getString("RegionId");
								for (int i = 0; i < array.length(); i++) {
									data[i] = array.getJSONObject(i).getString("RegionName");
								}
								picker.setMaxValue(data.length - 1);
								picker.setMinValue(0);
								picker.setValue(0);
								picker.setDisplayedValues(data);
								picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
									
									@Override
									public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
										try {
											JSONObject obj = array.getJSONObject(newVal);
											regionName = obj.getString("RegionName");
											regionCode = obj.getString("RegionId");
										} catch (Exception e) {
											e.printStackTrace();
										}
										
									}
								});
							}
							// Level 3 reads street entries and, like the region level, only
							// records the choice.
							if(level == 3){
								streetName = array.getJSONObject(0).getString("AreaName");
								streetCode = array.getJSONObject(0).getString("AreaId");
								for (int i = 0; i < array.length(); i++) {
									data[i] = array.getJSONObject(i).getString("AreaName");
								}
								picker.setMaxValue(data.length - 1);
								picker.setMinValue(0);
								picker.setValue(0);
								picker.setDisplayedValues(data);
								picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
									
									@Override
									public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
										try {
											JSONObject obj = array.getJSONObject(newVal);
											streetName = obj.getString("AreaName");
											streetCode = obj.getString("AreaId");
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						}else{
							// An empty list clears this level's choice and shows one blank entry.
							clearLevel(level);
							picker.setMaxValue(0);
							picker.setMinValue(0);
							picker.setValue(0);
							picker.setDisplayedValues(new String[]{" "});
						}
					}else{
						// When success is false the picker gets one blank entry, but the stored
						// choice for this level is left as it was.
						picker.setMaxValue(0);
						picker.setMinValue(0);
						picker.setValue(0);
						picker.setDisplayedValues(new String[]{" "});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 对话框显示同时关闭输入法
	 */
	private void closeKeyBoard() {
		// peekDecorView returns null before the window's decor exists, and then nothing is hidden.
		View view = activity.getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Flag 0 hides the keyboard however it was shown, not only when it was opened
			// implicitly.
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
